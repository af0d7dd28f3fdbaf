/*
 * Bundles the state of a paged list load and hands it, with the clicked view, to a static
 * MainActivity method. That state is shared Boolean flags, the list box, cached maps, query text,
 * offset and first-page flag.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * refreshing, query, offset and isFirstPage are plain values fixed at construction, while the
 * BooleanRef and ObjectRef fields are boxes the target may update. Each click therefore reuses the
 * same query and offset but reads the current flag values.
 */
class LoadNextFeedPageClickListener(val loadingRef: Ref.BooleanRef, val refreshing: Boolean, val refreshedRef: Ref.BooleanRef, val activity: MainActivity, val listRef: Ref.ObjectRef<*>, val hasMoreRef: Ref.BooleanRef, val busyRef: Ref.BooleanRef, val emptyView: TextView, val loadingSpace: LoadingSpace, val footerSpace: LoadingSpace, val cache: Map<*, *>, val query: String, val offset: Long, val isFirstPage: Boolean, val doneRef: Ref.BooleanRef, val otherCache: Map<*, *>, val container: LinearLayout, val items: List<*>, val scrollView: RefreshScrollView) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.loadNextFeedPage(loadingRef, refreshing, refreshedRef, activity, listRef, hasMoreRef, busyRef, emptyView, loadingSpace, footerSpace, cache, query, offset, isFirstPage, doneRef, otherCache, container, items, scrollView, p1)
  }
}
