/*
 * Routes a view click to a static MainActivity method with the title and text views, date formats,
 * maps, key set and conversation key captured when the listener was built.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/**
 * The fields are fixed at construction. Only state reached through them, such as the LongRef value
 * or the text the views show, can differ between clicks.
 */
class RetryConversationsLoadClickListener(val textView: TextView, val activity: MainActivity, val key: String, val ref: Ref.LongRef, val row: ConversationListState, val map: Map<*, *>, val otherMap: Map<*, *>, val layout: LinearLayout, val titleView: TextView, val dateFormat: SimpleDateFormat, val timeFormat: SimpleDateFormat, val dayFormat: SimpleDateFormat, val keys: Set<*>) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.retryConversationsLoad(textView, activity, key, ref, row, map, otherMap, layout, titleView, dateFormat, timeFormat, dayFormat, keys, p1)
  }
}
