/*
 * Turns eleven stored values into a click listener: each click forwards them in constructor order,
 * plus the clicked view, to MainActivity's removeFailedMedia. Any result is
 * discarded because onClick returns nothing.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * pendingImages is a LinkedHashMap, which keeps insertion order. Four other fields share the
 * Map<*, *> type, so their positions must stay aligned with the callee's parameters.
 */
class RemoveFailedMediaClickListener(
    val pending: PendingMedia?,
    val currentBytes: Map<*, *>?,
    val currentPath: Ref.ObjectRef<*>?,
    val activity: MainActivity?,
    val role: Map<*, *>?,
    val pendingImages: LinkedHashMap<*, *>?,
    val referenceImages: String?,
    val referenceFiles: Map<*, *>?,
    val persisted: Map<*, *>?,
    val strip: LinearLayout?,
    val roleTag: Ref.ObjectRef<*>?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.removeFailedMedia(
            pending,
            currentBytes,
            currentPath,
            activity,
            role,
            pendingImages,
            referenceImages,
            referenceFiles,
            persisted,
            strip,
            roleTag,
            view
        )
    }
}
