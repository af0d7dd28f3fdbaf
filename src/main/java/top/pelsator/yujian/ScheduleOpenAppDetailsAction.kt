/*
 * Adapts activity.openAppDetails into a () -> Unit callback, run on each invoke.
 */
package top.pelsator.yujian

internal class ScheduleOpenAppDetailsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openAppDetails()
}
