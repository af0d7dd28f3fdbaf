/*
 * Packages everything showChatFail needs for one pending media item into a (String) -> Unit
 * callback, so a failed upload reports only its message. The maps, deque and Ref holders are the
 * chat screen's shared upload state, held by reference, so changes made through showChatFail are
 * visible to everything else holding the same objects.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import java.util.ArrayDeque
import kotlin.jvm.internal.Ref

internal class ChatMediaFailAction(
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
    private val waiting: ArrayDeque<PendingMedia>,
) : (String) -> Unit {
    override fun invoke(failure: String) {
        // Captured values go in constructor order, and the failure message goes last.
        showChatFail(item, pending, active, activity, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext, waiting, failure)
    }
}
