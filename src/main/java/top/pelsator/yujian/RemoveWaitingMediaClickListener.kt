/*
 * Click listener that passes its captured queue, media, maps, row and selection box, together with
 * the clicked view, to MainActivity.removeWaitingMedia on every click. The Ref boxes let the body share
 * mutable state with their other holders.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class RemoveWaitingMediaClickListener(
    val queue: ArrayDeque<*>,
    val media: PendingMedia,
    val sent: Map<*, *>,
    val current: Ref.ObjectRef<*>,
    val activity: MainActivity,
    val labels: Map<*, *>,
    val tabs: LinkedHashMap<*, *>,
    val path: String,
    val sizes: Map<*, *>,
    val metadata: Map<*, *>,
    val row: LinearLayout,
    val selection: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.removeWaitingMedia(queue, media, sent, current, activity, labels, tabs, path, sizes, metadata, row, selection, view)
    }
}
