package top.pelsator.yujian

/**
 * Leaves the support view by calling activity.showAccount to show the account screen.
 */
internal class ShowAccountSupportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAccount()
}
