/*
 * A callback with no arguments that calls showHome on its MainActivity.
 */
package top.pelsator.yujian

internal class ShowHomeCallback(
    private val receiver: top.pelsator.yujian.MainActivity
) : Function0<Unit> {
    override fun invoke() {
        receiver.showHome()
    }
}
