/*
 * Packages one batch of history work as a Runnable. run passes the JSONArray and every other
 * captured value to MainActivity.processHistoryBatch in field order, and nothing is computed here.
 * The maps, sets, formats and Ref boxes are stored by reference, so the handler sees their
 * contents at the moment run executes, not as they were at construction.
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

import org.json.JSONArray

/**
 * doneFlag, cancelFlag and the other BooleanRef fields are shared boxes. A value set elsewhere
 * after this task is created is still seen when run executes.
 */
class HistoryBatchTask(
    val array: JSONArray,
    val activity: MainActivity,
    val start: Long,
    val end: Long,
    val count: Int,
    val doneFlag: Ref.BooleanRef,
    val cancelFlag: Ref.BooleanRef,
    val keyword: String,
    val title: String,
    val sortedItems: TreeMap<*, *>,
    val seenIds: Set<*>,
    val byDay: Map<*, *>,
    val byWeek: Map<*, *>,
    val byMonth: Map<*, *>,
    val sum: Ref.LongRef,
    val current: Ref.ObjectRef<*>,
    val drafts: Map<*, *>,
    val reactions: Map<*, *>,
    val list: LinearLayout,
    val loadingFlag: Ref.BooleanRef,
    val emptyFlag: Ref.BooleanRef,
    val scroll: ScrollView,
    val resumeFlag: Ref.BooleanRef,
    val pausedFlag: Ref.BooleanRef,
    val lastSeen: Long,
    val pinned: Set<*>,
    val unread: Map<*, *>,
    val ordered: LinkedHashMap<*, *>,
    val pattern: Regex,
    val chat: MainActivity.ManagedChat,
    val chatId: String,
    val deadline: Long,
    val onFinish: () -> Unit,
    val forced: Boolean,
    val elapsed: Long,
    val meta: Map<*, *>,
    val blocked: Set<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val retryRef: Ref.ObjectRef<*>,
    val timeFormat: SimpleDateFormat,
    val comparator: Comparator<*>,
    val dateFormat: SimpleDateFormat,
    val dayFormat: SimpleDateFormat,
    val monthFormat: SimpleDateFormat,
    val yearFormat: SimpleDateFormat
) : Runnable {
    /**
     * SimpleDateFormat is not thread-safe, so the four format instances passed here must not be
     * used from another thread while this call is in progress.
     */
    override fun run() {
        MainActivity.processHistoryBatch(array,activity,start,end,count,doneFlag,cancelFlag,keyword,title,sortedItems,seenIds,byDay,byWeek,byMonth,sum,current,drafts,reactions,list,loadingFlag,emptyFlag,scroll,resumeFlag,pausedFlag,lastSeen,pinned,unread,ordered,pattern,chat,chatId,deadline,onFinish,forced,elapsed,meta,blocked,pendingRef,retryRef,timeFormat,comparator,dateFormat,dayFormat,monthFormat,yearFormat
        )
    }
}
