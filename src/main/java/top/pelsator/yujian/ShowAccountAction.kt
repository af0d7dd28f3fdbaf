package top.pelsator.yujian

/**
 * Adapts activity.showAccount into a () -> Unit callback, run on each invoke.
 */
private class ShowAccountAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showAccount()
}
