/*
 * Forwards a click to MainActivity.onToggleClick with a shared flag, two shared object boxes, five
 * labels, and the tag and time captured at construction, followed by the clicked view.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ToggleClickListener(
    val flag: Ref.BooleanRef,
    val first: Ref.ObjectRef<*>,
    val second: Ref.ObjectRef<*>,
    val labelA: TextView,
    val activity: MainActivity,
    val labelB: TextView,
    val labelC: TextView,
    val labelD: TextView,
    val labelE: TextView,
    val tag: String,
    val time: Long
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onToggleClick(flag,first,second,labelA,activity,labelB,labelC,labelD,labelE,tag,time,view
        )
    }
}
