/*
 * Adapts activity.openNotificationSettings into a () -> Unit callback, run on each invoke.
 */
package top.pelsator.yujian

internal class ScheduleOpenNotificationSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openNotificationSettings()
}
