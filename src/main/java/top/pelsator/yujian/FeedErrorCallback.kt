/*
 * Turns a feed-load failure into a call to MainActivity.handleFeedLoadError, passing the captured
 * list views, paging values and request data, with the Throwable last. Only the Ref fields can
 * carry changes back to the code that built this callback. The Int, Long, Boolean, String and map
 * fields stay as they were when the instance was created.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

class FeedErrorCallback(
    val loadedFlag: Ref.BooleanRef,
    val refreshFlag: Ref.BooleanRef,
    val retry: Boolean,
    val errorFlag: Ref.BooleanRef,
    val loadingSpace: LoadingSpace,
    val emptySpace: LoadingSpace,
    val hint: TextView,
    val doneFlag: Ref.BooleanRef,
    val reverse: Boolean,
    val activity: MainActivity,
    val cursor: Ref.ObjectRef<*>,
    val footerSpace: LoadingSpace,
    val page: Int,
    val query: String,
    val since: Long,
    val headers: Map<*, *>,
    val hasMore: Boolean,
    val busyFlag: Ref.BooleanRef,
    val extras: Map<*, *>,
    val list: LinearLayout,
    val items: List<*>,
    val refresher: RefreshScrollView
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        MainActivity.handleFeedLoadError(loadedFlag,refreshFlag,retry,errorFlag,loadingSpace,emptySpace,hint,doneFlag,reverse,activity,cursor,footerSpace,page,query,since,headers,hasMore,busyFlag,extras,list,items,refresher,error
        )
    }
}
