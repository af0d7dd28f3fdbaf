/*
 * The Home tab: the post feed with its filter and toggle, paging on scroll, pull to refresh and
 * load errors with retry, and the static entry points that the feed's listener files call.
 */
package top.pelsator.yujian

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The state one feed screen shares between its loads.
 */
private class Feed(
    val loading: Ref.BooleanRef,
    val hasMore: Ref.BooleanRef,
    val failed: Ref.BooleanRef,
    val page: Ref.ObjectRef<*>,
    val list: LinearLayout,
    val items: List<*>,
    val scroll: RefreshScrollView,
    val top: LoadingSpace,
    val footer: LoadingSpace,
    val hint: TextView,
    val query: String,
)

/**
 * Page size sent as the limit parameter of every feed request. Later pages start at items.size, so
 * each full page moves the next offset on by 20, for example from 20 to 40.
 */
private const val FEED_PAGE = 20

/**
 * Private preferences file whose "query" entry holds the saved feed filter. The filter dialog and
 * the today toggle write it, and showHomeFeed reads it.
 */
private fun MainActivity.feedFilter() = getSharedPreferences("feed", Context.MODE_PRIVATE)

/**
 * Builds the feed screen and its shared state, wires the refresh, toggle, filter and scroll
 * listeners, then starts the first load. The query is read once here and stays fixed for this
 * screen; a new saved query only applies when the screen is built again.
 */
internal fun MainActivity.showHomeFeed() {
    val query = feedFilter().getString("query", "").orEmpty()
    val loading = Ref.BooleanRef()
    // hasMore starts true so that scroll paging is allowed once the first page has filled items.
    val hasMore = Ref.BooleanRef().apply { element = true }
    val failed = Ref.BooleanRef()
    val page = Ref.ObjectRef<Any?>()
    val items = mutableListOf<JSONObject>()
    val hint = text("", 14f, MUTED_COLOR)
    val top = LoadingSpace(this)
    val footer = LoadingSpace(this)
    val list = column().apply { setPadding(0, 0, 0, 0) }
    val holder = Ref.ObjectRef<RefreshScrollView>()
    // Each refresh builds a new Feed over the same boxes, list and items. The loading guard in
    // loadFeed therefore also blocks a refresh while a page load is running.
    val scroll = RefreshScrollView(this) { loadFeed(Feed(loading, hasMore, failed, page, list, items, holder.element, top, footer, hint, query), 0, true) }
    holder.element = scroll
    // A saved query such as "gender=male&today=1" turns the toggle on, and its label gets the
    // check mark and accent color.
    val onlyToday = Ref.BooleanRef().apply { element = query.contains("today=1") }
    val toggle = text(if (onlyToday.element) "今日 ✓" else "今日", 14f, if (onlyToday.element) MainActivity.ACCENT else MUTED_COLOR)
    val filter = text("筛选", 14f, MainActivity.ACCENT).apply { setPadding(dp(12), 0, dp(4), 0) }
    val body = screen("遇见", null, scroll, toggle, filter)
    listOf<View>(top, hint, list, footer).forEach(body::addView)
    toggle.setOnClickListener(ToggleClickListener(onlyToday, Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), toggle, this, hint, hint, hint, hint, query, System.currentTimeMillis()))
    filter.setOnClickListener { showFeedFilter() }
    val feed = Feed(loading, hasMore, failed, page, list, items, scroll, top, footer, hint, query)
    // The arguments follow handleOverlayScroll's parameter order. loading, hasMore and failed
    // arrive as its first, second and fourth flags, and page arrives as holder, so scroll loads
    // share the state of the first load.
    scroll.setOnScrollChangeListener(OverlayScrollChangeListener(this, FEED_PAGE, loading, list, scroll, hasMore, Ref.BooleanRef(), failed, page, Ref.BooleanRef(), hint, top, footer, emptyMap<Any, Any>(), query, 0L, false, emptyMap<Any, Any>(), list, items))
    // Offset 0 with refresh false shows "正在加载…" in the top space, not the refreshing text.
    loadFeed(feed, 0, false)
}

private val MUTED_COLOR = MainActivity.MUTED

private fun MainActivity.loadFeed(feed: Feed, offset: Long, refresh: Boolean) {
    // Returns while a load is running, so repeated scroll events cannot start duplicate requests.
    // appendFeedPage and handleFeedLoadError are where loading goes back to false.
    if (feed.loading.element) return
    feed.loading.element = true
    feed.failed.element = false
    // The first page shows progress at the top, and later pages show it in the footer.
    if (offset == 0L) feed.top.loading(if (refresh) "正在刷新…" else "正在加载…") else feed.footer.loading("正在加载更多…")
    // Turns the saved query into request parameters. For example, "gender=male&today=1" at offset
    // 40 gives {gender=male, today=1, offset=40, limit=20}. Pieces without '=' are dropped, so an
    // empty query adds nothing. Because the right-hand map wins in a plus, any saved offset or
    // limit key is overridden.
    val params = feed.query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') } + mapOf("offset" to "$offset", "limit" to "$FEED_PAGE")
    // The arguments follow handleFeedLoadError's order: failed is errorFlag, top is loadingSpace,
    // loading is both doneFlag and busyFlag, and offset becomes since. hasMore is passed as its
    // current Boolean value, not as the box.
    val onError = FeedErrorCallback(Ref.BooleanRef(), Ref.BooleanRef(), refresh, feed.failed, feed.top, feed.footer, feed.hint, feed.loading, false, this, feed.page, feed.footer, FEED_PAGE, feed.query, offset, emptyMap<Any, Any>(), feed.hasMore.element, feed.loading, emptyMap<Any, Any>(), feed.list, feed.items, feed.scroll)
    request(background = { Api.get("/api/posts", params, token, fresh = refresh) as JSONObject }, onError = onError) { result ->
        @Suppress("UNCHECKED_CAST")
        (feed.page as Ref.ObjectRef<Any?>).element = result
        // For the first page, finishInitialListLoad clears the list and items before appending, so
        // a refresh replaces the posts instead of adding to them.
        if (offset == 0L) {
            FinishInitialListLoadAction(feed.top, this, feed.loading, feed.hasMore, Ref.BooleanRef(), feed.failed, feed.page, feed.hint, feed.footer, emptyMap<Any, Any>(), feed.query, offset, refresh, Ref.BooleanRef(), emptyMap<Any, Any>(), feed.list, feed.items, feed.scroll).invoke()
        } else {
            // finishMoreMessages builds its Feed from firstLabel as the hint and fifthFlag as
            // failed, which is why those positions hold feed.hint and feed.failed.
            FinishMoreMessagesAction(feed.hint, this, feed.loading, feed.hasMore, Ref.BooleanRef(), feed.top, feed.hint, feed.page, feed.list, Ref.BooleanRef(), feed.failed, refresh, Ref.BooleanRef(), emptyMap<Any, Any>(), feed.items, emptyMap<Any, Any>(), feed.scroll, feed.footer, feed.query, offset).invoke()
        }
    }
}

/**
 * Adds the posts of the page held in feed.page to the list and records whether more follow.
 */
private fun MainActivity.appendFeedPage(feed: Feed) {
    // The as? cast yields null for a missing page or a value that is not a JSONObject, and the
    // method then returns without changing anything.
    val page = feed.page.element as? JSONObject ?: return
    val posts = page.optJSONArray("items").objects()
    @Suppress("UNCHECKED_CAST")
    val items = feed.items as MutableList<JSONObject>
    posts.forEach { post ->
        items += post
        feed.list.addView(postCard(post))
    }
    // More pages exist only if next_offset is present and not JSON null and this page had posts.
    // For example, 20 posts with next_offset 40 gives true, and an empty page gives false even
    // when next_offset is set.
    feed.hasMore.element = !page.isNull("next_offset") && posts.isNotEmpty()
    feed.loading.element = false
    feed.top.hide()
    // With more pages the footer is hidden. At the end it reads "没有更多了" if any posts were shown;
    // with no posts at all it is hidden and the hint shows instead.
    if (feed.hasMore.element) feed.footer.hide() else if (items.isNotEmpty()) feed.footer.idle("没有更多了") else feed.footer.hide()
    feed.hint.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    feed.hint.setTextColor(MainActivity.MUTED)
    feed.hint.text = "暂无动态"
    // Removes any retry listener that handleFeedLoadError put on the hint, and resets its text and
    // color.
    feed.hint.setOnClickListener(null)
}

internal fun MainActivity.postCard(post: JSONObject): LinearLayout = card().apply {
    // A post without an author gets an empty object, so the name shows as "" and the profile id as
    // 0.
    val author = post.optJSONObject("author") ?: JSONObject()
    addView(row(text(author.optString("nickname"), 15f, MainActivity.ACCENT), text("  ${post.optString("city_name")}", 12f, MainActivity.MUTED)).apply {
        setOnClickListener { showProfile(author.optLong("id")) }
    })
    addView(text(post.optString("content"), 15f))
    addView(text(time(post.optLong("created_at")), 12f, MainActivity.MUTED))
    setOnClickListener { showPost(post.optLong("id")) }
}

private fun MainActivity.showFeedFilter() {
    val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
    // Each button's id is its index plus 1 and its tag is the query value, so checking id 1
    // selects "不限", whose value is empty.
    listOf("" to "不限", "male" to "男", "female" to "女").forEachIndexed { index, (value, label) ->
        group.addView(RadioButton(this).apply { id = index + 1; text = label; tag = value; setTextColor(MainActivity.MUTED) })
    }
    group.check(1)
    val input = input("城市")
    val summary = text("城市：不限", 13f, MainActivity.MUTED)
    val choices = LinkedHashMap<String, String>()
    val confirmed = Ref.BooleanRef()
    val preview = text("", 13f, MainActivity.MUTED)
    val results = column()
    // The picker clears choices before adding, so at most one city is kept, and onFilterApplyClick
    // reads the first key as the city code.
    val pick = action("选择城市") {
        pickCity { city ->
            choices.clear()
            choices[city.code] = city.name
            summary.text = "城市：${city.name}"
        }
    }
    val apply = action("确定") {}
    val dialog = AlertDialog.Builder(this).setTitle("筛选")
        .setView(column().apply { listOf<View>(group, summary, pick, preview, results, apply).forEach(::addView) })
        .setNegativeButton("取消", null).create()
    apply.setOnClickListener(FilterApplyClickListener(group, input, summary, choices, confirmed, preview, this, results, 0L, 0L))
    // The dialog is stored in the button's tag so the click handler can dismiss it through
    // view.tag.
    apply.tag = dialog
    dialog.show()
}

fun MainActivity.Companion.onFilterApplyClick(group: RadioGroup, input: EditText, summary: TextView, choices: LinkedHashMap<*, *>, confirmed: Ref.BooleanRef, preview: TextView, activity: MainActivity, container: LinearLayout, start: Long, end: Long, view: View) {
    // A missing checked button or a tag that is not a String gives an empty gender.
    val gender = group.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag as? String ?: ""
    val city = choices.keys.firstOrNull()?.toString().orEmpty()
    // Empty values are left out. Male with city code C gives "gender=male&city=C", and both empty
    // gives "". The saved query then holds only these two keys, so any earlier today=1 is
    // replaced.
    val query = listOf("gender" to gender, "city" to city).filter { it.second.isNotEmpty() }.joinToString("&") { "${it.first}=${it.second}" }
    confirmed.element = true
    activity.feedFilter().edit().putString("query", query).apply()
    (view.tag as? Dialog)?.dismiss()
    activity.showHome()
}

/**
 * The feed header's "today" toggle: flips the flag, keeps it in the saved query and reloads.
 */
fun MainActivity.Companion.onToggleClick(flag: Ref.BooleanRef, first: Ref.ObjectRef<*>, second: Ref.ObjectRef<*>, labelA: TextView, activity: MainActivity, labelB: TextView, labelC: TextView, labelD: TextView, labelE: TextView, tag: String, time: Long, view: View) {
    flag.element = !flag.element
    // Removes empty pieces and every today= piece, and adds today=1 only when the flag is now on.
    // For example, "gender=male&today=1" switched off becomes "gender=male".
    val rest = tag.split('&').filter { it.isNotEmpty() && !it.startsWith("today=") }
    val query = (rest + if (flag.element) listOf("today=1") else emptyList()).joinToString("&")
    activity.feedFilter().edit().putString("query", query).apply()
    // Only the text of labelA changes here, not its color.
    labelA.text = if (flag.element) "今日 ✓" else "今日"
    activity.showHome()
}

fun MainActivity.Companion.finishInitialListLoad(firstSpace: LoadingSpace, activity: MainActivity, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, thirdFlag: Ref.BooleanRef, fourthFlag: Ref.BooleanRef, holder: Ref.ObjectRef<*>, label: TextView, secondSpace: LoadingSpace, firstMap: Map<*, *>, text: String, time: Long, option: Boolean, fifthFlag: Ref.BooleanRef, secondMap: Map<*, *>, container: LinearLayout, items: List<*>, scrollView: RefreshScrollView): Any? {
    // Clears the views and the backing items together, so the list and items stay in step before
    // the first page is appended.
    container.removeAllViews()
    (items as MutableList<*>).clear()
    // Feed gets firstFlag as loading, secondFlag as hasMore, fourthFlag as failed, holder as page,
    // and text as the query.
    return activity.appendFeedPage(Feed(firstFlag, secondFlag, fourthFlag, holder, container, items, scrollView, firstSpace, secondSpace, label, text))
}

fun MainActivity.Companion.finishMoreMessages(firstLabel: TextView, activity: MainActivity, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, thirdFlag: Ref.BooleanRef, firstSpace: LoadingSpace, secondLabel: TextView, holder: Ref.ObjectRef<*>, container: LinearLayout, fourthFlag: Ref.BooleanRef, fifthFlag: Ref.BooleanRef, option: Boolean, sixthFlag: Ref.BooleanRef, firstMap: Map<*, *>, items: List<*>, secondMap: Map<*, *>, scrollView: RefreshScrollView, secondSpace: LoadingSpace, text: String, time: Long): Any? =
    activity.appendFeedPage(Feed(firstFlag, secondFlag, fifthFlag, holder, container, items, scrollView, firstSpace, secondSpace, firstLabel, text))

/**
 * Loads the next page once the feed is scrolled to within a screen of its end.
 */
fun MainActivity.Companion.handleOverlayScroll(activity: MainActivity, count: Int, firstFlag: Ref.BooleanRef, firstContainer: LinearLayout, scrollView: RefreshScrollView, secondFlag: Ref.BooleanRef, thirdFlag: Ref.BooleanRef, fourthFlag: Ref.BooleanRef, holder: Ref.ObjectRef<*>, fifthFlag: Ref.BooleanRef, label: TextView, firstSpace: LoadingSpace, secondSpace: LoadingSpace, firstMap: Map<*, *>, text: String, time: Long, option: Boolean, secondMap: Map<*, *>, secondContainer: LinearLayout, items: List<*>, view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    val child = scrollView.getChildAt(0) ?: return
    // True within one viewport of the bottom. With a height of 800 and a child of 3000, it fires
    // once scrollY reaches 1400.
    val nearEnd = scrollY + scrollView.height >= child.height - scrollView.height
    // Paging needs no running load, more pages, no recorded failure, and at least one loaded post,
    // since the first page comes from showHomeFeed.
    if (nearEnd && !firstFlag.element && secondFlag.element && !fourthFlag.element && items.isNotEmpty()) {
        // The next offset is the number of posts already held. With 40 items, it requests offset
        // 40.
        activity.loadFeed(Feed(firstFlag, secondFlag, fourthFlag, holder, firstContainer, items, scrollView, firstSpace, secondSpace, label, text), items.size.toLong(), false)
    }
}

fun MainActivity.Companion.handleFeedLoadError(loadedFlag: Ref.BooleanRef, refreshFlag: Ref.BooleanRef, retry: Boolean, errorFlag: Ref.BooleanRef, loadingSpace: LoadingSpace, emptySpace: LoadingSpace, hint: TextView, doneFlag: Ref.BooleanRef, reverse: Boolean, activity: MainActivity, cursor: Ref.ObjectRef<*>, footerSpace: LoadingSpace, page: Int, query: String, since: Long, headers: Map<*, *>, hasMore: Boolean, busyFlag: Ref.BooleanRef, extras: Map<*, *>, list: LinearLayout, items: List<*>, refresher: RefreshScrollView, error: Throwable) {
    // Clearing busyFlag lets the retry pass loadFeed's guard, and setting errorFlag stops scroll
    // paging.
    busyFlag.element = false
    errorFlag.element = true
    loadingSpace.hide()
    footerSpace.hide()
    activity.showFailure(hint, error)
    // Adds the retry prompt after whatever text showFailure put in the hint.
    hint.text = "${hint.text}，点击重试"
    // The arguments follow loadNextFeedPage's order. busyFlag becomes the loading box and since
    // the offset, and a since of 0 marks the retry as a first page. hasMore goes into a new box.
    hint.setOnClickListener(LoadNextFeedPageClickListener(busyFlag, retry, refreshFlag, activity, cursor, Ref.BooleanRef().apply { element = hasMore }, busyFlag, hint, loadingSpace, footerSpace, headers, query, since, since == 0L, doneFlag, extras, list, items, refresher))
}

fun MainActivity.Companion.loadNextFeedPage(loadingRef: Ref.BooleanRef, refreshing: Boolean, refreshedRef: Ref.BooleanRef, activity: MainActivity, listRef: Ref.ObjectRef<*>, hasMoreRef: Ref.BooleanRef, busyRef: Ref.BooleanRef, emptyView: TextView, loadingSpace: LoadingSpace, footerSpace: LoadingSpace, cache: Map<*, *>, query: String, offset: Long, isFirstPage: Boolean, doneRef: Ref.BooleanRef, otherCache: Map<*, *>, container: LinearLayout, items: List<*>, scrollView: RefreshScrollView, view: View) {
    // Hides the hint, then requests the same offset that failed, or offset 0 when it was the first
    // page. The Feed built here gets a new box for failed.
    emptyView.visibility = View.GONE
    activity.loadFeed(Feed(busyRef, hasMoreRef, Ref.BooleanRef(), listRef, container, items, scrollView, loadingSpace, footerSpace, emptyView, query), if (isFirstPage) 0 else offset, refreshing)
}
