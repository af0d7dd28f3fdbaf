/*
 * Turns seven stored values into a click listener: each click calls MainActivity's
 * runToolCallInBackground with those values in constructor order and the clicked
 * view last.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RunToolCallClickListener(
    val sentToolsThisLoop: Ref.BooleanRef?,
    val activity: MainActivity?,
    val calls: Ref.ObjectRef<*>?,
    val i: Int,
    val statusView: TextView?,
    val requestText: String?,
    val toolResults: Ref.ObjectRef<*>?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The Ref boxes are passed by reference, so state the callee changes in them persists
        // across later clicks on the same listener.
        MainActivity.runToolCallInBackground(
            sentToolsThisLoop,
            activity,
            calls,
            i,
            statusView,
            requestText,
            toolResults,
            view
        )
    }
}
