/*
 * Adapts MainActivity.openPublishEntry into a no-argument function calling it on the captured
 * activity.
 */
package top.pelsator.yujian

import kotlin.Unit

internal class OpenPublishEntry(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        return activity.openPublishEntry()
    }
}
