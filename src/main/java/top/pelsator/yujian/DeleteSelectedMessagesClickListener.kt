/*
 * Forwards a click to a static MainActivity method with a large captured context: a TreeMap, a
 * selected set, list and action layouts, title and subtitle views, a scroll view, four date
 * formats and a Regex. The two BooleanRef fields and the ObjectRef box are shared mutable state,
 * so results the target writes there persist for the next click and for other holders of the same
 * boxes.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

/**
 * id and key are copied in at construction, and pattern is a Regex object kept here and reused on
 * every click rather than built per call.
 */
class DeleteSelectedMessagesClickListener(val id: Long, val sorted: TreeMap<*, *>, val selected: Set<*>, val activity: MainActivity, val anchor: View, val listLayout: LinearLayout, val key: String, val actionLayout: LinearLayout, val titleView: TextView, val scrollView: ScrollView, val dateFormat: SimpleDateFormat, val lastRef: Ref.ObjectRef<*>, val flagRef: Ref.BooleanRef, val otherFlagRef: Ref.BooleanRef, val timeFormat: SimpleDateFormat, val dayFormat: SimpleDateFormat, val fullFormat: SimpleDateFormat, val pattern: Regex, val subtitleView: TextView) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.deleteSelectedMessages(id, sorted, selected, activity, anchor, listLayout, key, actionLayout, titleView, scrollView, dateFormat, lastRef, flagRef, otherFlagRef, timeFormat, dayFormat, fullFormat, pattern, subtitleView, p1)
  }
}
