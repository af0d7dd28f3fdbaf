/*
 * Stores seven values as a no-argument function; each invoke call forwards them in constructor
 * order to MainActivity's runToolCall and returns its result.
 */
package top.pelsator.yujian

import android.widget.TextView
import kotlin.jvm.internal.Ref

class RunToolCallAction(
    val sentToolsThisLoop: Ref.BooleanRef?,
    val calls: Ref.ObjectRef<*>?,
    val i: Int,
    val activity: MainActivity?,
    val statusView: TextView?,
    val requestText: String?,
    val toolResults: Ref.ObjectRef<*>?
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The Ref fields are shared mutable boxes, so the callee reads their current contents and
        // its writes are seen by other holders of the same box, while i keeps its constructor
        // value.
        return MainActivity.runToolCall(
            sentToolsThisLoop,
            calls,
            i,
            activity,
            statusView,
            requestText,
            toolResults
        )
    }
}
