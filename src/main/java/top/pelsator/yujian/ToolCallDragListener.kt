/*
 * Adapts seven stored values into a drag listener: each drag event is forwarded to MainActivity's
 * dropOnToolCall, with the view and then the event appended after the
 * values.
 */
package top.pelsator.yujian

import android.view.DragEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ToolCallDragListener(
    val sentToolsThisLoop: Ref.BooleanRef?,
    val calls: Ref.ObjectRef<*>?,
    val i: Int,
    val statusView: TextView?,
    val activity: MainActivity?,
    val requestText: String?,
    val toolResults: Ref.ObjectRef<*>?
) : View.OnDragListener {
    override fun onDrag(view: View?, dragEvent: DragEvent?): Boolean {
        // The callee's Boolean is returned as is; under Android's drag contract, answering false
        // to the drag-started event means this view gets no further events for that drag.
        return MainActivity.dropOnToolCall(
            sentToolsThisLoop,
            calls,
            i,
            statusView,
            activity,
            requestText,
            toolResults,
            view,
            dragEvent
        )
    }
}
