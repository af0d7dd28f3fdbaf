/*
 * Adapts a one-argument callback into a call to a static MainActivity method, passing the argument
 * together with the captured views, date formats, maps, key set and key.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The captured Ref.LongRef is a shared mutable box, so any change the target makes to its value
 * lasts across calls and is seen by other holders of the box.
 */
class ReplaceConversationCallback(val ref: Ref.LongRef, val activity: MainActivity, val row: ConversationListState, val map: Map<*, *>, val otherMap: Map<*, *>, val layout: LinearLayout, val textView: TextView, val dateFormat: SimpleDateFormat, val timeFormat: SimpleDateFormat, val dayFormat: SimpleDateFormat, val keys: Set<*>, val key: String) : Function1<Any?, Any?> {
  /**
   * The argument is cast to JSONObject before the call. Any other type fails the cast, and so does
   * null, because the cast is non-nullable.
   */
  override fun invoke(p1: Any?): Any? = MainActivity.replaceConversation(ref, activity, row, map, otherMap, layout, textView, dateFormat, timeFormat, dayFormat, keys, key, p1 as JSONObject)
}
