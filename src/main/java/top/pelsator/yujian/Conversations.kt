/*
 * The Messages tab: the conversation list loaded through Api.conversations with its ETag, pinned
 * rows first, unread badges, swipe actions to pin and delete, a reload on each realtime message,
 * and the static entry points that the list's listener files call.
 */
package top.pelsator.yujian

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The list's ETag between loads; a 304 keeps the rows already shown.
 */
class ConversationListState(var etag: String? = null)

/**
 * Builds the screen and the state that every reload shares: the generation counter, ETag holder,
 * conversations by id, row views, pinned ids and three date formats. The same objects go to every
 * load, retry, replace and render, so all of them act on one list.
 */
internal fun MainActivity.showConversationList() {
    val status = text("正在加载…", 14f, MainActivity.MUTED)
    val list = column().apply { setPadding(0, 0, 0, 0) }
    val notifications = text("通知", 14f, MainActivity.ACCENT).apply {
        setPadding(dp(12), 0, dp(4), 0)
        setOnClickListener { ShowNotificationsRef(this@showConversationList).invoke() }
    }
    val body = screen("消息", null, ScrollView(this), notifications)
    body.addView(status)
    body.addView(list)
    /**
     * Each load bumps this counter, and a result is applied only while it still equals that load's
     * number.
     */
    val generation = Ref.LongRef()
    val row = ConversationListState()
    /**
     * Keyed by conversation id. Insertion order does not matter, because every render sorts the
     * values again.
     */
    val byId = LinkedHashMap<Long, JSONObject>()
    val views = HashMap<Long, View>()
    val pinned = HashSet<Long>()
    val day = SimpleDateFormat("HH:mm", Locale.CHINA)
    val week = SimpleDateFormat("MM-dd", Locale.CHINA)
    val year = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val key = "conversations.$userId"
    loadConversations(generation, row, byId, views, list, status, day, week, year, pinned, key)
    /**
     * This replaces the activity's single realtimeListener. Each message.created or
     * conversation.updated event starts a full reload that sends the stored ETag.
     */
    realtimeListener = { type, _ ->
        if (type == "message.created" || type == "conversation.updated") loadConversations(generation, row, byId, views, list, status, day, week, year, pinned, key)
    }
}

private fun MainActivity.loadConversations(generation: Ref.LongRef, row: ConversationListState, byId: Map<*, *>, views: Map<*, *>, list: LinearLayout, status: TextView, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat, pinned: Set<*>, key: String) {
    val callback = ConversationsLoadCallback(this, generation, row, byId, views, list, status, day, week, year, pinned, key)
    // Increments before the request starts, so current is this load's own number. If loads 1 and 2
    // are both in flight, only 2's result passes the check, and a slower reply to 1 is dropped.
    val current = ++generation.element
    // The token is read on the calling thread before the background lambda runs, which uses only
    // this copy.
    val sent = token
    // Errors and responses go through the same callback, and finishConversationsLoad tells them
    // apart by the result's type.
    request(background = { Api.conversations(sent, null, row.etag) }, onError = { if (generation.element == current) callback(it) }) {
        if (generation.element == current) callback(it)
    }
}

/**
 * The result of one list load: a failure shows a retry, a response replaces the rows.
 */
fun MainActivity.Companion.finishConversationsLoad(activity: MainActivity, generation: Ref.LongRef, row: ConversationListState, byId: Map<*, *>, views: Map<*, *>, list: LinearLayout, status: TextView, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat, pinned: Set<*>, key: String, result: Any?): Any? {
    when (result) {
        is Throwable -> {
            activity.showFailure(status, result)
            // showFailure writes the message first, and the retry hint is appended to that text.
            status.text = "${status.text}，点击重试"
            // The status view is passed twice, once as the view to reset and once as the list's
            // status line.
            status.setOnClickListener(RetryConversationsLoadClickListener(status, activity, key, generation, row, byId, views, list, status, day, week, year, pinned))
        }
        is Api.ConversationResponse -> {
            // The retry listener is removed, so tapping the status line after a good load does
            // nothing.
            status.setOnClickListener(null)
            // A response without items returns here before the ETag or the rows change. The empty
            // hint is set only if nothing was ever loaded.
            val items = result.items ?: return Unit.also { if (byId.isEmpty()) status.text = "暂无消息" }
            // The ETag is stored only together with a fresh item list.
            row.etag = result.etag
            @Suppress("UNCHECKED_CAST")
            (byId as MutableMap<Long, JSONObject>).clear()
            // Each item goes through replaceConversation, which redraws the whole list, so n items
            // cause n redraws and the last one shows the full list.
            items.forEach { ReplaceConversationCallback(generation, activity, row, byId, views, list, status, day, week, year, pinned, key).invoke(it) }
            // An empty list triggers no replace, so one direct render clears the old rows and
            // shows the empty hint.
            if (items.isEmpty()) activity.renderConversations(byId, views, list, status, day, week, year, pinned, key)
        }
    }
    return Unit
}

/**
 * Replaces one conversation in the list and draws the list again.
 */
fun MainActivity.Companion.replaceConversation(generation: Ref.LongRef, activity: MainActivity, row: ConversationListState, byId: Map<*, *>, views: Map<*, *>, list: LinearLayout, status: TextView, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat, pinned: Set<*>, key: String, conversation: JSONObject): Any? {
    @Suppress("UNCHECKED_CAST")
    (byId as MutableMap<Long, JSONObject>)[conversation.optLong("id")] = conversation
    @Suppress("UNCHECKED_CAST")
    (pinned as MutableSet<Long>).apply { if (conversation.optBoolean("pinned")) add(conversation.optLong("id")) else remove(conversation.optLong("id")) }
    activity.renderConversations(byId, views, list, status, day, week, year, pinned, key)
    return Unit
}

/**
 * The status line's retry after a failed load.
 */
fun MainActivity.Companion.retryConversationsLoad(status: TextView, activity: MainActivity, key: String, generation: Ref.LongRef, row: ConversationListState, byId: Map<*, *>, views: Map<*, *>, list: LinearLayout, title: TextView, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat, pinned: Set<*>, view: View) {
    status.setTextColor(MainActivity.MUTED)
    status.text = "正在加载…"
    activity.loadConversations(generation, row, byId, views, list, status, day, week, year, pinned, key)
}

private fun conversationTime(millis: Long, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat): String {
    // A missing timestamp (optLong's default 0) or a negative one shows no time.
    if (millis <= 0) return ""
    val now = System.currentTimeMillis()
    // Same calendar year gives HH:mm, otherwise less than 365 days ago gives MM-dd, and anything
    // older gives the full date. For example, a message from last December read in January shows
    // MM-dd. The years are compared as formatted strings.
    val format = when {
        year.format(Date(millis)) == year.format(Date(now)) -> day
        // The L suffix keeps 365 days (31,536,000,000 ms) in Long arithmetic, which would overflow
        // Int.
        now - millis < 365L * 24 * 3600 * 1000 -> week
        else -> year
    }
    return format.format(Date(millis))
}

/**
 * The result is null only when message is null, because optString returns an empty string for a
 * missing key. A message without message_type therefore falls to else and shows its content.
 */
internal fun messagePreview(message: JSONObject?): String = when (message?.optString("message_type")) {
    null -> ""
    "image" -> "[图片]"
    "video" -> "[视频]"
    else -> message.optString("content")
}

/**
 * Every call rebuilds from scratch: all row views are dropped, the id-to-view map is emptied, and
 * both are filled again from byId.
 */
private fun MainActivity.renderConversations(byId: Map<*, *>, views: Map<*, *>, list: LinearLayout, status: TextView, day: SimpleDateFormat, week: SimpleDateFormat, year: SimpleDateFormat, pinned: Set<*>, key: String) {
    @Suppress("UNCHECKED_CAST")
    val rows = views as MutableMap<Long, View>
    list.removeAllViews()
    rows.clear()
    // Pinned rows come first, then newer updated_at. For example, pinned A (updated 100) comes
    // before unpinned B (updated 200).
    val sorted = byId.values.filterIsInstance<JSONObject>().sortedWith(compareByDescending<JSONObject> { it.optLong("id") in pinned }.thenByDescending { it.optLong("updated_at") })
    status.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
    status.setTextColor(MainActivity.MUTED)
    // The status text is reset to the empty hint on each render, and the line above makes it
    // visible only when there are no rows.
    status.text = "暂无消息"
    sorted.forEach { conversation ->
        val id = conversation.optLong("id")
        val peer = conversation.optJSONObject("peer") ?: JSONObject()
        val last = conversation.optJSONObject("last_message")
        val isPinned = id in pinned
        val updated = conversation.optLong("updated_at")
        val swipe = ConversationSwipeRow(this)
        val avatar = ImageView(this).apply { setImageResource(R.drawable.nav_user) }
        val name = text(peer.optString("nickname") + if (isPinned) "  [置顶]" else "", 16f)
        val preview = text(messagePreview(last), 13f, MainActivity.MUTED).apply { maxLines = 1 }
        // Uses the last message's created_at and falls back to the conversation's updated_at when
        // there is no last message.
        val time = text(conversationTime(last?.optLong("created_at") ?: updated, day, week, year), 12f, MainActivity.MUTED)
        val unread = conversation.optInt("unread_count")
        // 150 unread shows 99+, and 0 hides the badge.
        val badge = text(if (unread > 99) "99+" else "$unread", 12f, MainActivity.BACKGROUND).apply {
            setBackgroundColor(MainActivity.ACCENT)
            setPadding(dp(6), 0, dp(6), 0)
            visibility = if (unread > 0) View.VISIBLE else View.GONE
        }
        val online = text(if (peer.optBoolean("online")) "在线" else "", 11f, MainActivity.ACCENT)
        loadImage(peer.optString("avatar"), avatar)
        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(row(name, online))
            addView(preview)
        }
        swipe.front.setPadding(dp(4), dp(10), dp(4), dp(10))
        swipe.front.addView(avatar, LinearLayout.LayoutParams(dp(44), dp(44)).apply { setMargins(0, 0, dp(10), 0) })
        swipe.front.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        swipe.front.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(time); addView(badge) })
        // A fresh BooleanRef per row lets a row open the chat only once. A redraw builds new rows
        // with new flags.
        swipe.front.setOnClickListener(OpenConversationRowClickListener(name, this, preview, Ref.BooleanRef(), time, status, Ref.ObjectRef<Any?>().apply { element = conversation }, badge, Ref.ObjectRef<Any?>().apply { element = peer }, avatar, name, "$id", updated))
        // The action lambda is empty, and the listener set right after it does the work.
        swipe.actions.addView(action(if (isPinned) "取消置顶" else "置顶") {}.apply { setOnClickListener(TogglePinnedConversationClickListener(this@renderConversations, id, conversation, updated, isPinned)) })
        swipe.actions.addView(action("删除") {}.apply { setOnClickListener(DeleteConversationClickListener(pinned, id, swipe, updated, key, conversation, this@renderConversations, peer.optString("nickname"), isPinned)) })
        rows[id] = swipe
        list.addView(swipe)
    }
}

/**
 * Opening a row: its badge goes and the chat with the row's peer opens.
 */
fun MainActivity.Companion.openConversationRow(name: TextView, activity: MainActivity, preview: TextView, opened: Ref.BooleanRef, time: TextView, status: TextView, conversation: Ref.ObjectRef<*>, badge: TextView, peer: Ref.ObjectRef<*>, avatar: ImageView, nameView: TextView, conversationId: String, updated: Long, view: View) {
    // Any later tap on this same row view returns here until the list is drawn again.
    if (opened.element) return
    opened.element = true
    badge.visibility = View.GONE
    val other = peer.element as? JSONObject ?: JSONObject()
    // A peer without an id gives 0. The conversation id travels as a string and is parsed back
    // here.
    activity.showChat(conversationId.toLong(), other.optLong("id"), other.optString("nickname"), ShowConversations(activity))
}

/**
 * The pin action: flips the conversation's pinned flag on the server and reloads the list.
 */
fun MainActivity.Companion.togglePinnedConversation(activity: MainActivity, conversationId: Long, conversation: JSONObject, updated: Long, pinned: Boolean, view: View) {
    val sent = activity.token
    // Sends the opposite of the flag the row had when it was drawn. On success the whole screen is
    // rebuilt with new state and a new realtime listener.
    activity.request(background = { Api.request("PATCH", "/api/conversations/$conversationId", JSONObject().put("pinned", !pinned), token = sent) }) {
        activity.showConversationList()
    }
}

/**
 * The delete action: after a confirmation the conversation goes on the server, from the list and
 * from the local history.
 */
fun MainActivity.Companion.deleteConversation(pinned: Set<*>, conversationId: Long, row: ConversationSwipeRow, updated: Long, key: String, conversation: JSONObject, activity: MainActivity, title: String, wasPinned: Boolean, view: View) {
    activity.confirm("删除与 $title 的会话？") {
        val sent = activity.token
        activity.request(background = { Api.request("DELETE", "/api/conversations/$conversationId", token = sent) }) {
            // The parent is looked up when the reply arrives, so a row that a redraw has already
            // detached gives null, and nothing is removed.
            val list = row.parent as? ViewGroup
            list?.removeView(row)
            // The last one gone, the list loads again and shows its empty hint.
            if (list?.childCount == 0) activity.showConversationList()
            @Suppress("UNCHECKED_CAST")
            (pinned as MutableSet<Long>).remove(conversationId)
            // The history is read before the next line removes it, so the media cache still
            // receives this conversation's messages.
            ChatMediaCache.forgetConversation(activity, activity.userId, activity.userId, conversationId, activity.chatHistory.read(activity.userId, conversationId))
            activity.chatHistory.remove(activity.userId, conversationId)
        }
    }
}

/**
 * Opens, creating when needed, the conversation with userId and shows its chat.
 */
internal fun MainActivity.openChatWith(userId: Long, name: String, back: () -> Unit = ShowConversations(this)) = signedIn {
    val sent = token
    // The reply is cast to JSONObject in the background, so any other reply type throws there. The
    // tab is switched before the chat is shown.
    request(background = { Api.request("POST", "/api/conversations", JSONObject().put("user_id", userId), token = sent) as JSONObject }) { conversation ->
        selectTab("消息")
        showChat(conversation.optLong("id"), userId, name, back)
    }
}
