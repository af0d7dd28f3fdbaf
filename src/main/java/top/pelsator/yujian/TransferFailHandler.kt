/*
 * Turns one failed media transfer into a callback that takes the error text. Invoking it passes
 * that text and the item, with the captured chat views, maps, order data, upload hook and waiting
 * queue, to showChatFail. The maps, deque and Ref holders are stored as references, so
 * showChatFail works on the live shared state.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

// Forwards a failed media transfer, with its error text, to the chat's failure handling.
internal class TransferFailHandler(
    private val item: PendingMedia,
    private val pending: MutableMap<String, PendingMedia>,
    private val active: Ref.ObjectRef<PendingMedia?>,
    private val activity: MainActivity,
    private val pendingViews: MutableMap<String, View>,
    private val mediaOrder: LinkedHashMap<String, ChatRowOrder>,
    private val mediaOrderKey: String,
    private val avatarViews: MutableMap<View, ChatFace>,
    private val viewOrder: MutableMap<View, ChatRowOrder>,
    private val messages: LinearLayout,
    private val uploadNext: Ref.ObjectRef<(() -> Unit)?>,
    private val waiting: ArrayDeque<PendingMedia>
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        // The error message goes last, after all the state captured at construction.
        showChatFail(item, pending, active, activity, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext, waiting, message)
    }
}
