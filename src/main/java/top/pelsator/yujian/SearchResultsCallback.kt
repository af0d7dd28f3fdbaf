/*
 * One-argument function object that hands its captured views, date formats, collections and Ref
 * flags to MainActivity.showSearchResults and returns the body's result.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

class SearchResultsCallback(
    val label: TextView,
    val items: List<*>,
    val activity: MainActivity,
    val seen: Set<*>,
    val sortedMap: TreeMap<*, *>,
    val scroll: ScrollView,
    val container: LinearLayout,
    val timeFormat: SimpleDateFormat,
    val lastItem: Ref.ObjectRef<*>,
    val finished: Ref.BooleanRef,
    val cancelled: Ref.BooleanRef,
    val emptyView: TextView,
    val dayFormat: SimpleDateFormat,
    val monthFormat: SimpleDateFormat,
    val yearFormat: SimpleDateFormat,
    val pattern: Regex,
    val query: String,
    val hasMore: Ref.BooleanRef,
    val atBottom: Ref.BooleanRef
) : Function1<Any?, Any?> {
    /**
     * Unlike the neighbouring callbacks, the argument is passed on uncast, so any value, null
     * included, reaches the body, which must handle its type itself. The finished, cancelled,
     * hasMore and atBottom boxes are live and are read at call time.
     */
    override fun invoke(value: Any?): Any? {
        return MainActivity.showSearchResults(label, items, activity, seen, sortedMap, scroll, container, timeFormat, lastItem, finished, cancelled, emptyView, dayFormat, monthFormat, yearFormat, pattern, query, hasMore, atBottom, value)
    }
}
