/*
 * A callback with no arguments that calls showConversations on its MainActivity.
 */
package top.pelsator.yujian

internal class ShowConversationsCallback(
    private val receiver: top.pelsator.yujian.MainActivity
) : Function0<Unit> {
    override fun invoke() {
        receiver.showConversations()
    }
}
