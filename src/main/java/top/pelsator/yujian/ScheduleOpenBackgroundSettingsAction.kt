/*
 * Adapts activity.openBackgroundSettings into a () -> Unit callback, run on each invoke.
 */
package top.pelsator.yujian

internal class ScheduleOpenBackgroundSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openBackgroundSettings()
}
