/*
 * Bundles captured values into a one-argument function object. Its invoke passes them, plus its
 * argument cast to Throwable, to MainActivity.failHistorySearch and returns whatever that call
 * returns. Plain values such as the millisecond bounds, query, limit and deadline are fixed when
 * the object is built. The Ref boxes are shared mutable cells, so a change made through them by
 * any other holder is visible whenever invoke runs.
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

class HistorySearchFailureCallback(
    val activity: MainActivity,
    val startMillis: Long,
    val endMillis: Long,
    val sortedMap: TreeMap<*, *>,
    val seen: Set<*>,
    val messagesById: Map<*, *>,
    val pending: Map<*, *>,
    val cache: Map<*, *>,
    val lastTime: Ref.LongRef,
    val lastItem: Ref.ObjectRef<*>,
    val title: String,
    val done: Ref.BooleanRef,
    val contacts: Map<*, *>,
    val avatars: Map<*, *>,
    val container: LinearLayout,
    val hasMore: Ref.BooleanRef,
    val query: String,
    val loading: Ref.BooleanRef,
    val failed: Ref.BooleanRef,
    val scroll: ScrollView,
    val atBottom: Ref.BooleanRef,
    val stickToBottom: Ref.BooleanRef,
    val lastId: Long,
    val knownIds: Set<*>,
    val drafts: Map<*, *>,
    val history: LinkedHashMap<*, *>,
    val pattern: Regex,
    val limit: Int,
    val chat: MainActivity.ManagedChat,
    val text: String,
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
    val fullFormat: SimpleDateFormat
) : Function1<Any?, Any?> {
    /**
     * A null or non-Throwable argument makes the cast throw before the body is reached. Arguments
     * are positional, so their order here must match failHistorySearch's parameter list exactly.
     */
    override fun invoke(throwable: Any?): Any? {
        return MainActivity.failHistorySearch(activity, startMillis, endMillis, sortedMap, seen, messagesById, pending, cache, lastTime, lastItem, title, done, contacts, avatars, container, hasMore, query, loading, failed, scroll, atBottom, stickToBottom, lastId, knownIds, drafts, history, pattern, limit, chat, text, chatId, onDone, force, deadline, index, selected, pendingItem, currentItem, timeFormat, order, dayFormat, monthFormat, yearFormat, fullFormat, (throwable as Throwable))
    }
}
