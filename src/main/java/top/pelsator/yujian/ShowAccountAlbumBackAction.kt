package top.pelsator.yujian

/**
 * Returns from the album to the account screen by calling activity.showAccount.
 */
internal class ShowAccountAlbumBackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAccount()
}
