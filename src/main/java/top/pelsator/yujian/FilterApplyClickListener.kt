/*
 * Routes a click to MainActivity.onFilterApplyClick, passing the radio group, text input, preview
 * views, choice map and captured start and end values, with the clicked view last.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

/**
 * confirmed is a shared Ref box, so whatever the handler writes to it is visible to the code that
 * built this listener.
 */
class FilterApplyClickListener(
    val group: RadioGroup,
    val input: EditText,
    val summary: TextView,
    val choices: LinkedHashMap<*, *>,
    val confirmed: Ref.BooleanRef,
    val preview: TextView,
    val activity: MainActivity,
    val container: LinearLayout,
    val start: Long,
    val end: Long
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onFilterApplyClick(group,input,summary,choices,confirmed,preview,activity,container,start,end,view
        )
    }
}
