package top.pelsator.yujian

/**
 * Adapts activity.showHome into a () -> Unit callback, run on each invoke.
 */
private class ShowHomeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showHome()
}
