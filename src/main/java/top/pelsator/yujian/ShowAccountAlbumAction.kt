package top.pelsator.yujian

/**
 * Adapts activity.showAccountAlbum into a () -> Unit callback, run on each invoke.
 */
internal class ShowAccountAlbumAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAccountAlbum()
}
