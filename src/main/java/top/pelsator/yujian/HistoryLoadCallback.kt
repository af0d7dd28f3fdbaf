/*
 * Adapts a two-argument callback, taking a list and a Boolean, into a call to a static
 * MainActivity method that also receives the captured maps, deque, comparator, layout, scroll view
 * and keys. The ObjectRef, LongRef and BooleanRef fields are mutable boxes, so values the target
 * stores in them stay visible to every other holder of the same box.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.ArrayDeque
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref

class HistoryLoadCallback(val key: String, val ref: Ref.ObjectRef<*>, val activity: MainActivity, val treeMap: TreeMap<*, *>, val linkedMap: LinkedHashMap<*, *>, val countRef: Ref.LongRef, val mapA: Map<*, *>, val mapB: Map<*, *>, val deque: ArrayDeque<*>, val layout: LinearLayout, val mapC: Map<*, *>, val comparator: Comparator<*>, val otherRef: Ref.ObjectRef<*>, val secondKey: String, val mapD: Map<*, *>, val flagRef: Ref.BooleanRef, val otherFlagRef: Ref.BooleanRef, val scrollView: ScrollView) : Function2<Any?, Any?, Any?> {
  /**
   * The first argument must be a List and the second a Boolean. A wrong type fails its cast before
   * the target runs, and the non-nullable Boolean cast also rejects null.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? = MainActivity.finishHistoryLoad(key, ref, activity, treeMap, linkedMap, countRef, mapA, mapB, deque, layout, mapC, comparator, otherRef, secondKey, mapD, flagRef, otherFlagRef, scrollView, p1 as List<*>, p2 as Boolean)
}
