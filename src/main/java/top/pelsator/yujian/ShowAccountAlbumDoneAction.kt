package top.pelsator.yujian

/**
 * Finishes the album flow by calling activity.showAccount to show the account screen.
 */
internal class ShowAccountAlbumDoneAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAccount()
}
