/*
 * Binds one pending media item and the chat screen's shared state into a (Uri, File?, Long?) ->
 * Unit callback that forwards to showChatTransfer. The caller supplies only the source Uri plus an
 * optional temporary file and its expiry. All screen, user, peer and post ids are fixed when the
 * action is built. Mutable collections and Ref holders are stored by reference, not copied, so
 * updates made by showChatTransfer are seen by other actions built over the same objects.
 */
package top.pelsator.yujian

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.ArrayDeque
import kotlin.jvm.internal.Ref

internal class ChatMediaTransferAction(
    private val active: Ref.ObjectRef<PendingMedia?>,
    private val item: PendingMedia,
    private val activity: MainActivity,
    private val managedPath: String?,
    private val work: TextView,
    private val id: Long,
    private val pending: MutableMap<String, PendingMedia>,
    private val pendingViews: MutableMap<String, View>,
    private val mediaOrder: LinkedHashMap<String, ChatRowOrder>,
    private val mediaOrderKey: String,
    private val avatarViews: MutableMap<View, ChatFace>,
    private val viewOrder: MutableMap<View, ChatRowOrder>,
    private val messages: LinearLayout,
    private val uploadNext: Ref.ObjectRef<(() -> Unit)?>,
    private val waiting: ArrayDeque<PendingMedia>,
    private val currentScreen: Int,
    private val viewer: Long,
    private val currentUser: Long,
    private val peer: Long,
    private val managedAccount: Long,
    private val sourcePostId: Long,
) : (Uri, File?, Long?) -> Unit {
    override fun invoke(source: Uri, temporaryFile: File?, temporaryExpires: Long?) {
        // The three call-time arguments go after the captured values, which keep constructor
        // order; a null temporaryFile or temporaryExpires is passed on unchanged.
        showChatTransfer(active, item, activity, managedPath, work, id, pending, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext, waiting, currentScreen, viewer, currentUser, peer, managedAccount, sourcePostId, source, temporaryFile, temporaryExpires)
    }
}
