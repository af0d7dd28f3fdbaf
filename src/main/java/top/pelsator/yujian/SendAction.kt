/*
 * Wraps a chat's send step as a callback with no arguments. Invoking it passes the text input,
 * chat and account ids, status view, managed chat, return action, scroll flags, scroll view and
 * message list to showChatSendText.
 */
package top.pelsator.yujian

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SendAction(
    private val input: EditText,
    private val activity: MainActivity,
    private val id: Long,
    private val peer: Long,
    private val managedAccount: Long,
    private val sourcePostId: Long,
    private val status: TextView,
    private val name: String,
    private val managed: MainActivity.ManagedChat?,
    private val returnTo: () -> Unit,
    private val officialSupport: Boolean,
    private val followLatest: Ref.BooleanRef,
    private val bottomPositionPending: Ref.BooleanRef,
    private val scroll: ScrollView,
    private val messages: LinearLayout
) : Function0<Unit> {
    override fun invoke() {
        // followLatest and bottomPositionPending are Ref.BooleanRef holders, so any change
        // showChatSendText makes to them is seen by other code holding the same holders.
        showChatSendText(input, activity, id, peer, managedAccount, sourcePostId, status, name, managed, returnTo, officialSupport, followLatest, bottomPositionPending, scroll, messages)
    }
}
