/*
 * One conversation: its history from the cache and /api/conversations/{id}/messages, earlier
 * messages on request, new messages from the realtime inbox, sending text, and pictures or videos
 * uploaded one at a time with progress, failure and retry. Burn-after-read media shows once.
 */
package top.pelsator.yujian

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal const val MEDIA_REQUEST = 41

/**
 * Lets the user choose up to limit pictures (or videos) from the gallery, or from the system
 * picker, and hands the chosen URIs on.
 */
internal fun MainActivity.pickMedia(video: Boolean, limit: Int, selected: (List<Uri>) -> Unit) {
    if (limit <= 0) return toast("已达到数量上限")
    val gallery = MediaGallery(this, io, video, limit)
    request(background = { gallery.scan() }, onError = { browseMedia(video, limit, selected) }) { items ->
        gallery.show(items, { browseMedia(video, limit, selected) }, selected)
    }
}

private fun MainActivity.browseMedia(video: Boolean, limit: Int, selected: (List<Uri>) -> Unit) {
    mediaResult = { uris -> selected(uris.take(limit)) }
    val intent = Intent(Intent.ACTION_GET_CONTENT).setType(if (video) "video/*" else "image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
    runCatching { startActivityForResult(intent, MEDIA_REQUEST) }.onFailure { toast("无法打开相册") }
}

/**
 * Searches a conversation's messages for a word and lists the matches.
 */
private fun MainActivity.showChatSearch(id: Long, peer: Long, name: String, back: () -> Unit) {
    val body = screen("查找聊天记录", { showChat(id, peer, name, back) })
    val query = input("关键词")
    val empty = text("", 13f, MainActivity.MUTED)
    val results = column()
    body.addView(query)
    body.addView(action("搜索") {
        val word = query.text.toString().trim()
        val show = SearchResultsCallback(empty, emptyList<Any>(), this, emptySet<Any>(), TreeMap<Any, Any>(), ScrollView(this), results, SimpleDateFormat("HH:mm", Locale.CHINA), Ref.ObjectRef<Any>(), Ref.BooleanRef(), Ref.BooleanRef(), empty,
            SimpleDateFormat("MM-dd", Locale.CHINA), SimpleDateFormat("yyyy-MM", Locale.CHINA), SimpleDateFormat("yyyy", Locale.CHINA), Regex(Regex.escape(word)), word, Ref.BooleanRef(), Ref.BooleanRef())
        results.removeAllViews()
        request(background = { (ReadMessagesBetweenAction(0L, System.currentTimeMillis(), "$id", emptySet<Any>(), this, "").invoke() as List<*>).filter { (it as JSONObject).optString("message_type") == "text" && word in it.optString("content") } }, onError = { showFailure(empty, it) }) { show(it) }
    })
    body.addView(empty)
    body.addView(results)
}

/**
 * The open chat's views, kept so that the static entry points can reach them.
 */
internal class ChatScreen(val id: Long, val peer: Long, val name: String, val messages: LinearLayout, val scroll: ScrollView, val status: TextView) {
    val shown = TreeMap<Long, View>()
    val selected = HashSet<Long>()
    var selection: View? = null
}

internal var openChat: ChatScreen? = null

internal fun MainActivity.showChat(id: Long, peer: Long, name: String, back: () -> Unit, managed: MainActivity.ManagedChat? = null) {
    val scroll = ScrollView(this)
    val messages = column()
    val status = text("正在加载…", 13f, MainActivity.MUTED)
    val input = input("说点什么…")
    val find = text("查找", 14f, MainActivity.ACCENT).apply { setOnClickListener { openChat = null; showChatSearch(id, peer, name, back) } }
    val clear = text("清空", 14f, MainActivity.ACCENT).apply { setPadding(dp(12), 0, 0, 0) }
    val deleteSelected = text("删除选中", 14f, MainActivity.ERROR)
    val selection = row(deleteSelected).apply { visibility = View.GONE; setPadding(0, 0, dp(12), 0) }
    val body = screen(name, { openChat = null; back() }, null, selection, find, clear)
    val more = text("查看更早的消息", 13f, MainActivity.ACCENT).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    scroll.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(more); addView(messages) })
    body.addView(status)
    body.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    val chat = ChatScreen(id, peer, name, messages, scroll, status)
    openChat = chat
    chat.selection = selection
    deleteSelected.setOnClickListener(DeleteSelectedMessagesClickListener(id, chat.shown, chat.selected, this, deleteSelected, messages, "chat.$id", selection, deleteSelected, scroll, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA), Ref.ObjectRef<Any>(), Ref.BooleanRef(), Ref.BooleanRef(),
        SimpleDateFormat("HH:mm", Locale.CHINA), SimpleDateFormat("MM-dd", Locale.CHINA), SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA), Regex(""), status))
    clear.setOnClickListener(ClearLocalHistoryClickListener(this, clear, 0L, System.currentTimeMillis(), { status.visibility = View.VISIBLE; status.text = "本地记录已清空" }))
    val followLatest = Ref.BooleanRef().apply { element = true }
    val bottomPending = Ref.BooleanRef()
    val send = SendAction(input, this, id, peer, managed?.account ?: 0L, 0L, status, name, managed, back, false, followLatest, bottomPending, scroll, messages)
    val pending = HashMap<String, PendingMedia>()
    val active = Ref.ObjectRef<PendingMedia?>()
    val pendingViews = HashMap<String, View>()
    val mediaOrder = LinkedHashMap<String, ChatRowOrder>()
    val avatarViews = HashMap<View, ChatFace>()
    val viewOrder = HashMap<View, ChatRowOrder>()
    val uploadNext = Ref.ObjectRef<(() -> Unit)?>()
    val waiting = ArrayDeque<PendingMedia>()
    val mediaOrderKey = "chat.$id.media"
    uploadNext.element = {
        if (active.element == null) waiting.pollFirst()?.let { item ->
            active.element = item
            ChatMediaTransferAction(active, item, this, null, item.state, id, pending, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext, waiting, 0, userId, userId, peer, managed?.account ?: 0L, 0L).invoke(item.uri, null, null)
        }
    }
    val burn = CheckBox(this).apply { text = "阅后即焚"; setTextColor(MainActivity.MUTED) }
    fun addMedia(video: Boolean) = pickMedia(video, if (video) 1 else 9) { uris ->
        uris.forEach { uri ->
            val state = text("等待发送…", 12f, MainActivity.MUTED)
            val error = text("", 12f, MainActivity.ERROR).apply { visibility = View.GONE }
            val cancel = text("取消", 12f, MainActivity.ACCENT).apply { visibility = View.GONE }
            val rowView = column().apply {
                gravity = Gravity.END
                addView(text(if (video) "[视频]" else "[图片]", 14f))
                addView(state); addView(error); addView(cancel)
            }
            val item = PendingMedia(uri, if (video) "video" else "image", UUID.randomUUID().toString(), rowView, state, error, cancel, burn.isChecked)
            pending[item.messageId] = item
            pendingViews[item.messageId] = rowView
            mediaOrder[item.messageId] = ChatRowOrder(chat.shown.keys.lastOrNull() ?: 0L, mediaOrder.size.toLong())
            messages.addView(rowView)
            waiting.addLast(item)
        }
        uploadNext.element?.invoke()
    }
    body.addView(row(input.apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }, action("发送") { send() }))
    body.addView(row(action("图片") { addMedia(false) }, action("视频") { addMedia(true) }, burn))
    chatHistory.read(userId, id).reversed().forEach { appendChatMessage(chat, it) }
    loadChatPage(chat, null, more)
    input.onFocusChangeListener = InputFocusChangeListener(this, input, Ref.BooleanRef(), getSystemService(InputMethodManager::class.java), Ref.ObjectRef<Any>(), "", status, messages, 0)
    // After a reconnect, the messages sent while the socket was down are fetched.
    val latest = AppendLatestMessagesAction(this, "", messages, 0, Ref.ObjectRef<Any>(), chat.shown, LinkedHashMap<Any, Any>(), Ref.LongRef(), pending, pendingViews, waiting, messages, viewOrder,
        compareBy<Long> { it }, Ref.ObjectRef<Any>(), "", avatarViews, followLatest, bottomPending, scroll)
    realtimeListener = { type, data ->
        if (type == "message.created" && data?.optLong("conversation_id") == id && openChat === chat) {
            appendChatMessage(chat, data)
            markChatRead(id)
        } else if (type == "ready" && openChat === chat) latest()
    }
}

private fun MainActivity.markChatRead(id: Long) {
    val sent = token
    request(background = { Api.request("POST", "/api/conversations/$id/read", token = sent) }, onError = {}) {}
}

/**
 * One page of a conversation's messages, newest first: {items, has_more}.
 */
internal fun chatPage(id: Long, token: String, query: Map<String, String> = emptyMap()): JSONObject =
    Api.request("GET", "/api/conversations/$id/messages", query = query, token = token) as JSONObject

/**
 * Sends one message into conversation id and returns it as the server stored it.
 */
internal fun sendChatMessage(id: Long, token: String, body: JSONObject): JSONObject =
    Api.request("POST", "/api/conversations/$id/messages", body, token = token) as JSONObject

/**
 * Loads one page of history, the newest when before is null, and shows it.
 */
private fun MainActivity.loadChatPage(chat: ChatScreen, before: Long?, more: TextView) {
    val sent = token
    val query = if (before == null) emptyMap() else mapOf("before" to "$before")
    request(background = { chatPage(chat.id, sent, query) }, onError = { showFailure(chat.status, it) }) { page ->
        val items = page.optJSONArray("items").objects()
        chat.status.visibility = View.GONE
        if (before == null) {
            chatHistory.write(userId, chat.id, items)
            items.reversed().forEach { appendChatMessage(chat, it) }
            if (items.isEmpty() && chat.shown.isEmpty()) { chat.status.visibility = View.VISIBLE; chat.status.text = "还没有消息，打个招呼吧" }
            markChatRead(chat.id)
        } else {
            items.forEach { appendChatMessage(chat, it) }
        }
        more.visibility = if (page.optBoolean("has_more")) View.VISIBLE else View.GONE
        more.setOnClickListener { loadChatPage(chat, chat.shown.firstKey(), more) }
    }
}

/**
 * Shows message in its place by id, once; a message already shown is replaced.
 */
internal fun MainActivity.appendChatMessage(chat: ChatScreen, message: JSONObject) {
    val id = message.optLong("id")
    chat.shown.remove(id)?.let { chat.messages.removeView(it) }
    chat.status.visibility = View.GONE
    val mine = message.optLong("sender_uid") == userId
    val bubble = card().apply { gravity = if (mine) Gravity.END else Gravity.START }
    bubble.addView(text(if (mine) "我" else chat.name, 12f, MainActivity.MUTED))
    val type = message.optString("message_type")
    // Parsed only for pictures and videos; a text message's content is not JSON.
    val media by lazy { chatMedia(message) }
    if (!message.optBoolean("burned")) ChatMediaCache.prefetchMessage(this, userId, token, message)
    when {
        message.optBoolean("burned") -> bubble.addView(text("[已焚毁]", 14f, MainActivity.MUTED))
        type == "text" -> bubble.addView(text(message.optString("content"), 15f))
        media.optBoolean("burn_after_read") && !mine -> bubble.addView(text("阅后即焚${messagePreview(message)}，点击查看", 14f, MainActivity.ACCENT).apply {
            setOnClickListener { openBurnMessage(chat, message) }
        })
        type == "image" -> bubble.addView(ImageView(this).apply { showChatBitmap(chat.id, message, this); setOnClickListener { showImageViewer(listOf(media.optString("url")), 0) } }, LinearLayout.LayoutParams(dp(160), dp(160)))
        else -> {
            bubble.addView(ImageView(this).apply { showChatBitmap(chat.id, message, this); setOnClickListener { playChatVideo(chat.id, message) } }, LinearLayout.LayoutParams(dp(160), dp(120)))
            bubble.addView(text("[视频] 点击播放", 14f, MainActivity.ACCENT).apply { setOnClickListener { playChatVideo(chat.id, message) } })
        }
    }
    bubble.addView(text(time(message.optLong("created_at")), 11f, MainActivity.MUTED))
    // A long press selects the message for deletion from the local history, or clears that choice.
    bubble.alpha = if (id in chat.selected) 0.5f else 1f
    bubble.setOnLongClickListener {
        if (!chat.selected.remove(id)) chat.selected += id
        bubble.alpha = if (id in chat.selected) 0.5f else 1f
        chat.selection?.visibility = if (chat.selected.isEmpty()) View.GONE else View.VISIBLE
        true
    }
    val index = chat.shown.headMap(id).size
    chat.shown[id] = bubble
    chat.messages.addView(bubble, index)
    chat.scroll.post { chat.scroll.fullScroll(View.FOCUS_DOWN) }
}

/**
 * A picture or video message's content: {"url": <uploaded path>, "burn_after_read": <flag>}.
 */
internal fun chatMedia(message: JSONObject): JSONObject = runCatching { JSONObject(message.optString("content")) }.getOrDefault(JSONObject())

/**
 * ChatMediaCache's key for message's picture or video; burn-after-read media stays in memory
 * under the "burn-" prefix. Null for a video whose url is not on the API host.
 */
internal fun MainActivity.chatMediaKey(conversation: Long, message: JSONObject): String? {
    val media = chatMedia(message)
    val url = media.optString("url")
    val resource = if (message.optString("message_type") == "image") "image:$url" else "video:${Api.mediaUrl(url) ?: return null}"
    val key = ChatMediaCache.key(userId, userId, conversation, resource)
    return if (media.optBoolean("burn_after_read")) "burn-$key" else key
}

/**
 * Hands find's answer to then once it has one, looking again every 100 ms for up to ten seconds
 * while ChatMediaCache's prefetch fetches and stores the media.
 */
private fun <T> MainActivity.awaitChatMedia(find: () -> T?, tries: Int = 100, then: (T?) -> Unit) {
    val found = find()
    if (found != null || tries == 0) then(found) else window.decorView.postDelayed({ awaitChatMedia(find, tries - 1, then) }, 100)
}

/**
 * Shows message's picture, or its video's first frame ("frame-" key; a burn video's frame sits
 * under its own key), from ChatMediaCache once the message's prefetch has stored it there.
 */
private fun MainActivity.showChatBitmap(conversation: Long, message: JSONObject, target: ImageView, shown: () -> Unit = {}) {
    val key = chatMediaKey(conversation, message) ?: return target.setImageResource(R.drawable.chat_broken_media)
    val bitmapKey = if (message.optString("message_type") == "video" && !key.startsWith("burn-")) "frame-$key" else key
    awaitChatMedia({ ChatMediaCache.inMemory(bitmapKey) }) { bitmap ->
        if (bitmap == null) return@awaitChatMedia target.setImageResource(R.drawable.chat_broken_media)
        target.setImageBitmap(bitmap)
        shown()
    }
}

/**
 * Plays a chat video in the app: through ChatMediaCache's video cache under the message's key,
 * with the token for the API host, or from bytes that a burn video holds in memory.
 */
private fun MainActivity.playChatVideo(conversation: Long, message: JSONObject, bytes: ByteArray? = null) {
    val remote = Api.mediaUrl(chatMedia(message).optString("url")) ?: return toast("视频地址无效")
    val upstream = DefaultHttpDataSource.Factory().setDefaultRequestProperties(Api.mediaHeaders(remote, token))
    val cache = ChatMediaCache.video(this)
    val source: DataSource.Factory = when {
        bytes != null -> DataSource.Factory { ByteArrayDataSource(bytes) }
        cache != null -> CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
        else -> upstream
    }
    val player = ExoPlayer.Builder(this).build()
    val surface = SurfaceView(this)
    player.setVideoSurfaceView(surface)
    player.setMediaSource(ProgressiveMediaSource.Factory(source).createMediaSource(MediaItem.Builder().setUri(remote).setCustomCacheKey(chatMediaKey(conversation, message)).build()))
    player.prepare()
    player.play()
    Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
        setContentView(surface)
        setOnDismissListener { player.release() }
        show()
    }
}

/**
 * Shows burn-after-read media from its burn key, then burns it; markBurned drops it from the cache.
 */
private fun MainActivity.openBurnMessage(chat: ChatScreen, message: JSONObject) {
    val id = message.optLong("id")
    val key = chatMediaKey(chat.id, message) ?: return toast("视频地址无效")
    val sent = token
    val burn = {
        request(background = { Api.request("POST", "/api/messages/$id/burn", token = sent) }, onError = {}) {
            chatHistory.markBurned(userId, chat.id, id)
            appendChatMessage(chat, JSONObject(message.toString()).put("burned", true))
        }
    }
    ChatMediaCache.prefetchMessage(this, userId, token, message)
    if (message.optString("message_type") == "video") return awaitChatMedia({ ChatMediaCache.privateVideo(key) }) { bytes ->
        if (bytes == null) return@awaitChatMedia toast("视频加载失败")
        playChatVideo(chat.id, message, bytes)
        burn()
    }
    val image = ImageView(this)
    Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
        setContentView(image)
        image.setOnClickListener { dismiss() }
        show()
    }
    showChatBitmap(chat.id, message, image) { burn() }
}

/**
 * Sends the input's text as a message and shows it once the server has it.
 */
internal fun showChatSendText(input: EditText, activity: MainActivity, id: Long, peer: Long, managedAccount: Long, sourcePostId: Long, status: TextView, name: String, managed: MainActivity.ManagedChat?, returnTo: () -> Unit, officialSupport: Boolean, followLatest: Ref.BooleanRef, bottomPositionPending: Ref.BooleanRef, scroll: ScrollView, messages: LinearLayout) {
    val content = input.text.toString().trim()
    if (content.isEmpty()) return
    input.setText("")
    followLatest.element = true
    val body = JSONObject().put("message_type", "text").put("content", content)
    if (sourcePostId > 0) body.put("source_post_id", sourcePostId)
    val sent = activity.token
    activity.request(background = { sendChatMessage(id, sent, body) }, onError = {
        input.setText(content)
        activity.showFailure(status, it)
    }) { message ->
        activity.chatHistory.merge(activity.userId, id, message)
        openChat?.takeIf { it.id == id }?.let { activity.appendChatMessage(it, message) }
    }
}

/**
 * Uploads one picked picture or video, then sends it as a message; the next waiting item follows.
 */
internal fun showChatTransfer(active: Ref.ObjectRef<PendingMedia?>, item: PendingMedia, activity: MainActivity, managedPath: String?, work: TextView, id: Long, pending: MutableMap<String, PendingMedia>, pendingViews: MutableMap<String, View>, mediaOrder: LinkedHashMap<String, ChatRowOrder>, mediaOrderKey: String, avatarViews: MutableMap<View, ChatFace>, viewOrder: MutableMap<View, ChatRowOrder>, messages: LinearLayout, uploadNext: Ref.ObjectRef<(() -> Unit)?>, waiting: ArrayDeque<PendingMedia>, currentScreen: Int, viewer: Long, currentUser: Long, peer: Long, managedAccount: Long, sourcePostId: Long, source: Uri, temporaryFile: File?, temporaryExpires: Long?) {
    val fail = TransferFailHandler(item, pending, active, activity, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext, waiting)
    val sent = activity.token
    val control = Api.UploadControl()
    val cancelled = AtomicBoolean()
    work.text = "上传中 0%"
    item.errorText.visibility = View.GONE
    // While it uploads, 取消 stops the upload and takes the row off; nothing is sent after that.
    item.cancelError.visibility = View.VISIBLE
    val takeOff = CancelPendingMediaClickListener(item, pending, active, activity, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext)
    item.cancelError.setOnClickListener { cancelled.set(true); control.cancel(); takeOff.onClick(it) }
    activity.request(background = {
        val uploaded = item.uploaded ?: Api.upload(managedPath ?: "/api/uploads", activity.contentResolver, source, sent, id, "chat", control) { percent ->
            activity.runOnUiThread { work.text = "上传中 $percent%" }
        }.getString("url").also { item.uploaded = it }
        temporaryFile?.delete()
        if (cancelled.get()) throw IOException("已取消")
        val content = JSONObject().put("url", uploaded).put("burn_after_read", item.burn)
        sendChatMessage(id, sent, JSONObject().put("message_type", item.kind).put("content", content.toString()).put("client_id", item.messageId))
    }, onError = { if (!cancelled.get()) fail(activity.failureText(it)) }) { message ->
        dropPendingMedia(item, pending, pendingViews, mediaOrder, messages)
        if (active.element === item) active.element = null
        activity.chatHistory.merge(activity.userId, id, message)
        openChat?.takeIf { it.id == id }?.let { activity.appendChatMessage(it, message) }
        uploadNext.element?.invoke()
    }
}

/**
 * A failed upload or send: the row shows why and offers a retry or cancel, and the queue goes on.
 */
internal fun showChatFail(item: PendingMedia, pending: MutableMap<String, PendingMedia>, active: Ref.ObjectRef<PendingMedia?>, activity: MainActivity, pendingViews: MutableMap<String, View>, mediaOrder: LinkedHashMap<String, ChatRowOrder>, mediaOrderKey: String, avatarViews: MutableMap<View, ChatFace>, viewOrder: MutableMap<View, ChatRowOrder>, messages: LinearLayout, uploadNext: Ref.ObjectRef<(() -> Unit)?>, waiting: ArrayDeque<PendingMedia>, message: String) {
    if (active.element === item) active.element = null
    item.state.text = "发送失败，点击重试"
    item.errorText.text = message
    item.errorText.visibility = View.VISIBLE
    item.cancelError.visibility = View.VISIBLE
    item.state.setOnClickListener {
        item.state.setOnClickListener(null)
        item.state.text = "等待发送…"
        waiting.addLast(item)
        uploadNext.element?.invoke()
    }
    // A retried item waits in the queue again, so cancelling it takes it out of the queue as well.
    val takeOff = CancelPendingMediaClickListener(item, pending, active, activity, pendingViews, mediaOrder, mediaOrderKey, avatarViews, viewOrder, messages, uploadNext)
    item.cancelError.setOnClickListener { waiting.remove(item); takeOff.onClick(it) }
    uploadNext.element?.invoke()
}

/**
 * Takes a sent or cancelled picture or video off the chat and out of the pending state.
 */
internal fun dropPendingMedia(item: PendingMedia, pending: MutableMap<String, *>, pendingViews: MutableMap<String, *>, mediaOrder: MutableMap<String, *>, messages: LinearLayout) {
    pending.remove(item.messageId)
    pendingViews.remove(item.messageId)
    mediaOrder.remove(item.messageId)
    messages.removeView(item.row)
}

/**
 * Shows messages in list: through the open chat when list is its message list, otherwise as
 * plain rows, at the top or the bottom.
 */
internal fun MainActivity.renderChatMessages(list: LinearLayout, messages: List<*>, atTop: Boolean = false) {
    val chat = openChat?.takeIf { it.messages === list }
    messages.filterIsInstance<JSONObject>().forEach { message ->
        if (chat != null) appendChatMessage(chat, message)
        else list.addView(text("${time(message.optLong("created_at"))}  ${messagePreview(message)}", 14f), if (atTop) 0 else list.childCount)
    }
}
