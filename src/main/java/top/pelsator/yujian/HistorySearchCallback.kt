/*
 * Holds captured values and, when invoked with one argument, passes them along with that argument
 * cast to List to MainActivity.finishHistorySearch, returning the body's result. It shares most field
 * names with the Throwable-taking callback, but adds cancelled and finished boxes and orders its
 * fields differently. The Ref boxes are held by reference, so flags such as cancelled, loading or
 * failed reflect any update made after construction.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

class HistorySearchCallback(
    val sortedMap: TreeMap<*, *>,
    val seen: Set<*>,
    val activity: MainActivity,
    val startMillis: Long,
    val endMillis: Long,
    val cancelled: Ref.BooleanRef,
    val finished: Ref.BooleanRef,
    val lastTime: Ref.LongRef,
    val lastItem: Ref.ObjectRef<*>,
    val scroll: ScrollView,
    val loading: Ref.BooleanRef,
    val failed: Ref.BooleanRef,
    val container: LinearLayout,
    val messagesById: Map<*, *>,
    val pending: Map<*, *>,
    val cache: Map<*, *>,
    val contacts: Map<*, *>,
    val avatars: Map<*, *>,
    val lastId: Long,
    val knownIds: Set<*>,
    val title: String,
    val drafts: Map<*, *>,
    val history: LinkedHashMap<*, *>,
    val pattern: Regex,
    val limit: Int,
    val chat: MainActivity.ManagedChat,
    val query: String,
    val chatId: Long,
    val onDone: Function0<*>,
    val force: Boolean,
    val deadline: Long,
    val index: Map<*, *>,
    val selected: Set<*>,
    val pendingItem: Ref.ObjectRef<*>,
    val currentItem: Ref.ObjectRef<*>,
    val timeFormat: SimpleDateFormat,
    val order: Comparator<*>,
    val dayFormat: SimpleDateFormat,
    val monthFormat: SimpleDateFormat,
    val yearFormat: SimpleDateFormat,
    val fullFormat: SimpleDateFormat,
    val text: String,
    val hasMore: Ref.BooleanRef,
    val atBottom: Ref.BooleanRef
) : Function1<Any?, Any?> {
    /**
     * The cast checks only that the argument is a List, not its element type; null or any other
     * type throws here. The argument order must follow finishHistorySearch's parameters exactly.
     */
    override fun invoke(list: Any?): Any? {
        return MainActivity.finishHistorySearch(sortedMap, seen, activity, startMillis, endMillis, cancelled, finished, lastTime, lastItem, scroll, loading, failed, container, messagesById, pending, cache, contacts, avatars, lastId, knownIds, title, drafts, history, pattern, limit, chat, query, chatId, onDone, force, deadline, index, selected, pendingItem, currentItem, timeFormat, order, dayFormat, monthFormat, yearFormat, fullFormat, text, hasMore, atBottom, (list as List<*>))
    }
}
