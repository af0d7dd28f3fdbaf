/*
 * The static entry points that the remaining listener files call: chat history pages and search,
 * pending media rows, history import from an exported file, the connection form, the tool-call
 * loop, and small list, profile and notification callbacks.
 */
package top.pelsator.yujian

import android.content.Context
import android.net.Uri
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a loaded page of chat messages into the list and keeps the list at its newest message.
 */
fun MainActivity.Companion.`handleMessageListLoaded`(activity: MainActivity, count: Int, prefix: String, holder: Ref.ObjectRef<*>, sorted: TreeMap<*, *>, ordered: LinkedHashMap<*, *>, total: Ref.LongRef, groupsA: Map<*, *>, groupsB: Map<*, *>, queue: ArrayDeque<*>, list: LinearLayout, bubbles: Map<*, *>, comparator: Comparator<*>, lastRef: Ref.ObjectRef<*>, separator: String, names: Map<*, *>, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, scroll: ScrollView, messages: List<*>): Unit {
    // Draws the whole loaded page into list in one call, so each message's row comes from
    // renderChatMessages rather than from this callback.
    activity.renderChatMessages(list, messages)
    // The running count lives in a shared LongRef, so the code that holds the same box sees it
    // grow; for example, a total of 40 and a 20-message page leave 60.
    total.element += messages.size
    // Posting the scroll runs it on a later pass of the UI thread, after the rows just added have
    // been measured, so FOCUS_DOWN reaches the new bottom and not the old one.
    scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
}

/**
 * Shows one page of a history response, or the empty text when it has none.
 */
fun MainActivity.Companion.`handleHistoryResponse`(flag: Boolean, sortedMap: TreeMap<*, *>, index: Int, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, keys: Set<*>, scroll: ScrollView, container: LinearLayout, timeFormat: SimpleDateFormat, lastValue: Ref.ObjectRef<*>, label: TextView, activity: MainActivity, dateFormat: SimpleDateFormat, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, pattern: Regex, text: String, status: TextView, thirdFlag: Ref.BooleanRef, fourthFlag: Ref.BooleanRef, response: JSONObject): Unit {
    // Only the items array of the response is rendered; objects() turns it into the list passed on
    // below.
    val items = response.optJSONArray("items").objects()
    activity.renderChatMessages(container, items)
    // The empty text shows only when this page is empty and the container has no rows at all; an
    // empty later page under 30 shown rows leaves the text blank instead of covering them.
    status.text = if (items.isEmpty() && container.childCount == 0) "没有消息" else ""
    // optBoolean yields false when has_more is missing, so a response without the key ends further
    // paging through firstFlag.
    firstFlag.element = response.optBoolean("has_more")
}

/**
 * Adds one batch of history to the list unless the load was cancelled, then finishes.
 */
fun MainActivity.Companion.`processHistoryBatch`(array: JSONArray, activity: MainActivity, start: Long, end: Long, count: Int, doneFlag: Ref.BooleanRef, cancelFlag: Ref.BooleanRef, keyword: String, title: String, sortedItems: TreeMap<*, *>, seenIds: Set<*>, byDay: Map<*, *>, byWeek: Map<*, *>, byMonth: Map<*, *>, sum: Ref.LongRef, current: Ref.ObjectRef<*>, drafts: Map<*, *>, reactions: Map<*, *>, list: LinearLayout, loadingFlag: Ref.BooleanRef, emptyFlag: Ref.BooleanRef, scroll: ScrollView, resumeFlag: Ref.BooleanRef, pausedFlag: Ref.BooleanRef, lastSeen: Long, pinned: Set<*>, unread: Map<*, *>, ordered: LinkedHashMap<*, *>, pattern: Regex, chat: MainActivity.ManagedChat, chatId: String, deadline: Long, onFinish: () -> Unit, forced: Boolean, elapsed: Long, meta: Map<*, *>, blocked: Set<*>, pendingRef: Ref.ObjectRef<*>, retryRef: Ref.ObjectRef<*>, timeFormat: SimpleDateFormat, comparator: Comparator<*>, dateFormat: SimpleDateFormat, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat): Unit {
    // A cancelled load returns before rendering, so neither doneFlag nor onFinish is touched and
    // nothing is added to the list.
    if (cancelFlag.element) return
    activity.renderChatMessages(list, array.objects())
    // doneFlag is set before onFinish runs, so the finishing step already sees this batch as done.
    doneFlag.element = true
    onFinish()
}

/**
 * Puts a page of earlier messages above the ones shown.
 */
fun MainActivity.Companion.`handleMoreMessages`(firstFlag: Ref.BooleanRef, activity: MainActivity, firstText: String, longRef: Ref.LongRef, secondFlag: Ref.BooleanRef, firstLong: Long, firstHolder: Ref.ObjectRef<*>, scrollView: ScrollView, secondLong: Long, firstSet: Set<*>, treeMap: TreeMap<*, *>, firstMap: Map<*, *>, secondMap: Map<*, *>, thirdLong: Long, fourthLong: Long, thirdMap: Map<*, *>, fourthMap: Map<*, *>, linkedMap: LinkedHashMap<*, *>, regex: Regex, fifthMap: Map<*, *>, firstInt: Int, chat: MainActivity.ManagedChat, secondText: String, fifthLong: Long, callback: Function0<*>, option: Boolean, sixthLong: Long, sixthMap: Map<*, *>, secondSet: Set<*>, secondHolder: Ref.ObjectRef<*>, thirdHolder: Ref.ObjectRef<*>, seventhMap: Map<*, *>, container: LinearLayout, firstFormat: SimpleDateFormat, comparator: Comparator<*>, secondFormat: SimpleDateFormat, thirdFormat: SimpleDateFormat, fourthFormat: SimpleDateFormat, fifthFormat: SimpleDateFormat, secondInt: Int, thirdInt: Int, thirdText: String, messages: List<*>): Any? {
    // The shared flag is cleared before rendering, so code that checks it sees the page request as
    // over even while these rows are being added.
    firstFlag.element = false
    // atTop places this older page above the rows already in container instead of after them.
    activity.renderChatMessages(container, messages, atTop = true)
    // The callback type returns Any?, so Unit is handed back to keep that shape.
    return Unit
}

/**
 * Loads the page of messages before the oldest one shown in the open chat.
 */
fun MainActivity.Companion.`runMoreMessagesStep`(firstHolder: Ref.ObjectRef<*>, activity: MainActivity, count: Int, firstText: String, queue: ArrayDeque<*>, firstMap: Map<*, *>, secondMap: Map<*, *>, linkedMap: LinkedHashMap<*, *>, secondText: String, thirdMap: Map<*, *>, fourthMap: Map<*, *>, container: LinearLayout, secondHolder: Ref.ObjectRef<*>, firstLong: Long, secondLong: Long, thirdLong: Long, fourthLong: Long, thirdText: String, fifthLong: Long, sixthLong: Long): Any? {
    // With no chat open there is nothing to page back from, so the step ends at once.
    val chat = openChat ?: return Unit
    // The first key in shown's iteration order is taken as the oldest id; when nothing is shown
    // yet, no request is sent.
    val oldest = chat.shown.keys.firstOrNull() ?: return Unit
    // The token is read here on the calling thread and captured, so the background fetch uses the
    // session that was current when the step began.
    val sent = activity.token
    // The id goes as the before query value, for example oldest 1050 becomes before=1050; a
    // failure becomes a toast, and each returned item is appended to the same chat object captured
    // above.
    activity.request(background = { chatPage(chat.id, sent, mapOf("before" to "$oldest")).optJSONArray("items").objects() }, onError = { activity.toast(activity.failureText(it)) }) { items ->
        items.forEach { activity.appendChatMessage(chat, it) }
    }
    // Unit returns right away, while the request finishes later through its callbacks.
    return Unit
}

/**
 * Fetches the newest messages of the open chat and adds those not shown yet.
 */
fun MainActivity.Companion.`appendLatestMessages`(activity: MainActivity, firstText: String, firstContainer: LinearLayout, count: Int, firstHolder: Ref.ObjectRef<*>, treeMap: TreeMap<*, *>, linkedMap: LinkedHashMap<*, *>, longRef: Ref.LongRef, firstMap: Map<*, *>, secondMap: Map<*, *>, queue: ArrayDeque<*>, secondContainer: LinearLayout, thirdMap: Map<*, *>, comparator: Comparator<*>, secondHolder: Ref.ObjectRef<*>, secondText: String, fourthMap: Map<*, *>, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, scrollView: ScrollView): Any? {
    // Nothing is fetched when no chat is open.
    val chat = openChat ?: return Unit
    // As in the paging step, the token is captured before the work leaves this thread.
    val sent = activity.token
    // A failed fetch is given an empty onError, so nothing on screen changes for it. On success,
    // ids already in chat.shown are skipped; with 10 and 11 shown and 10, 11, 12 returned, only 12
    // is appended.
    activity.request(background = { chatPage(chat.id, sent).optJSONArray("items").objects() }, onError = {}) { items ->
        items.filter { it.optLong("id") !in chat.shown }.forEach { activity.appendChatMessage(chat, it) }
        // The list follows the new messages only while firstFlag is true; posting lets the scroll
        // run after the appended rows are laid out.
        if (firstFlag.element) scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
    // Unit goes back at once; the appending happens when the request completes.
    return Unit
}

/**
 * A history load's end: a list of messages is shown, a failure is reported.
 */
fun MainActivity.Companion.finishHistoryLoad(key: String, ref: Ref.ObjectRef<*>, activity: MainActivity, treeMap: TreeMap<*, *>, linkedMap: LinkedHashMap<*, *>, countRef: Ref.LongRef, mapA: Map<*, *>, mapB: Map<*, *>, deque: ArrayDeque<*>, layout: LinearLayout, mapC: Map<*, *>, comparator: Comparator<*>, otherRef: Ref.ObjectRef<*>, secondKey: String, mapD: Map<*, *>, flagRef: Ref.BooleanRef, otherFlagRef: Ref.BooleanRef, scrollView: ScrollView, p1: Any?, p2: Any?): Any? {
    // A list result is rendered with any entry that is not a JSONObject dropped, a Throwable
    // becomes a toast, and any other value, such as null, shows nothing.
    when (p1) {
        is List<*> -> activity.renderChatMessages(layout, p1.filterIsInstance<JSONObject>())
        is Throwable -> activity.toast(activity.failureText(p1))
    }
    // Only a Boolean true in p2 sets the flag; null or any other value clears it.
    flagRef.element = p2 == true
    // Unit is returned whatever p1 held.
    return Unit
}

/**
 * A failed history search: the loading ends and the reason shows.
 */
fun MainActivity.Companion.failHistorySearch(activity: MainActivity, startMillis: Long, endMillis: Long, sortedMap: TreeMap<*, *>, seen: Set<*>, messagesById: Map<*, *>, pending: Map<*, *>, cache: Map<*, *>, lastTime: Ref.LongRef, lastItem: Ref.ObjectRef<*>, title: String, done: Ref.BooleanRef, contacts: Map<*, *>, avatars: Map<*, *>, container: LinearLayout, hasMore: Ref.BooleanRef, query: String, loading: Ref.BooleanRef, failed: Ref.BooleanRef, scroll: ScrollView, atBottom: Ref.BooleanRef, stickToBottom: Ref.BooleanRef, lastId: Long, knownIds: Set<*>, drafts: Map<*, *>, history: LinkedHashMap<*, *>, pattern: Regex, limit: Int, chat: MainActivity.ManagedChat, text: String, chatId: Long, onDone: Function0<*>, force: Boolean, deadline: Long, index: Map<*, *>, selected: Set<*>, pendingItem: Ref.ObjectRef<*>, currentItem: Ref.ObjectRef<*>, timeFormat: SimpleDateFormat, order: Comparator<*>, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat, fullFormat: SimpleDateFormat, throwable: Any?): Any? {
    // Loading is cleared and failure recorded first, so onDone and anything it triggers read the
    // final state.
    loading.element = false
    failed.element = true
    // throwable arrives as Any?; only a real Throwable yields a toast, anything else just ends the
    // search.
    if (throwable is Throwable) activity.toast(activity.failureText(throwable))
    // onDone runs on every call, with or without a reportable error.
    onDone()
    return Unit
}

/**
 * A finished history search: the found messages are shown in order.
 */
fun MainActivity.Companion.finishHistorySearch(sortedMap: TreeMap<*, *>, seen: Set<*>, activity: MainActivity, startMillis: Long, endMillis: Long, cancelled: Ref.BooleanRef, finished: Ref.BooleanRef, lastTime: Ref.LongRef, lastItem: Ref.ObjectRef<*>, scroll: ScrollView, loading: Ref.BooleanRef, failed: Ref.BooleanRef, container: LinearLayout, messagesById: Map<*, *>, pending: Map<*, *>, cache: Map<*, *>, contacts: Map<*, *>, avatars: Map<*, *>, lastId: Long, knownIds: Set<*>, title: String, drafts: Map<*, *>, history: LinkedHashMap<*, *>, pattern: Regex, limit: Int, chat: MainActivity.ManagedChat, query: String, chatId: Long, onDone: Function0<*>, force: Boolean, deadline: Long, index: Map<*, *>, selected: Set<*>, pendingItem: Ref.ObjectRef<*>, currentItem: Ref.ObjectRef<*>, timeFormat: SimpleDateFormat, order: Comparator<*>, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat, fullFormat: SimpleDateFormat, text: String, hasMore: Ref.BooleanRef, atBottom: Ref.BooleanRef, list: Any?): Any? {
    // Loading is cleared before the cancel check, so a cancelled search still leaves the loading
    // state.
    loading.element = false
    // A cancelled search keeps the results off the list and leaves finished and hasMore as they
    // were.
    if (cancelled.element) return Unit
    // A value that is not a list becomes an empty list, and entries that are not JSONObjects are
    // dropped.
    val found = (list as? List<*>).orEmpty().filterIsInstance<JSONObject>()
    activity.renderChatMessages(container, found)
    // A full page counts as a sign of more: with limit 50, 50 results set hasMore and 49 clear it.
    // A limit of 0 makes every result count as full.
    hasMore.element = found.size >= limit
    // finished is always the opposite of hasMore after a search that was not cancelled.
    finished.element = !hasMore.element
    return Unit
}

/**
 * Shows the search result list, or the empty view when nothing matched.
 */
fun MainActivity.Companion.showSearchResults(label: TextView, items: List<*>, activity: MainActivity, seen: Set<*>, sortedMap: TreeMap<*, *>, scroll: ScrollView, container: LinearLayout, timeFormat: SimpleDateFormat, lastItem: Ref.ObjectRef<*>, finished: Ref.BooleanRef, cancelled: Ref.BooleanRef, emptyView: TextView, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat, pattern: Regex, query: String, hasMore: Ref.BooleanRef, atBottom: Ref.BooleanRef, value: Any?): Any? {
    // Non-list values become empty, and only JSONObject entries are kept.
    val found = (value as? List<*>).orEmpty().filterIsInstance<JSONObject>()
    // The empty view shows only when nothing was found and is hidden otherwise.
    emptyView.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
    // Its text is chosen by the query: a blank query gets the general no-messages text, any other
    // query is quoted inside the not-found text.
    emptyView.text = if (query.isEmpty()) "没有消息" else "没有找到“$query”"
    // Rendering runs even for an empty result, with an empty list.
    activity.renderChatMessages(container, found)
    // finished is set on every call, whether or not anything matched.
    finished.element = true
    return Unit
}

/**
 * Reads the messages of conversation from (a number) created between start and end.
 */
fun MainActivity.Companion.readMessagesBetween(start: Long, end: Long, from: String, keys: Set<*>, activity: MainActivity, to: String): Any? {
    // from must hold a number; toLong throws NumberFormatException otherwise. chatPage returns the
    // page directly, so this call waits for it, and start and end go as the since and until
    // values.
    val page = chatPage(from.toLong(), activity.token, mapOf("since" to "$start", "until" to "$end"))
    // An empty keys set keeps every item; otherwise ids in keys are left out, so keys {5} turn
    // items 4, 5, 6 into 4 and 6.
    return page.optJSONArray("items").objects().filter { keys.isEmpty() || it.optLong("id") !in keys }
}

/**
 * Deletes the selected messages from the local history of the open chat.
 */
fun MainActivity.Companion.deleteSelectedMessages(id: Long, sorted: TreeMap<*, *>, selected: Set<*>, activity: MainActivity, anchor: View, listLayout: LinearLayout, key: String, actionLayout: LinearLayout, titleView: TextView, scrollView: ScrollView, dateFormat: SimpleDateFormat, lastRef: Ref.ObjectRef<*>, flagRef: Ref.BooleanRef, otherFlagRef: Ref.BooleanRef, timeFormat: SimpleDateFormat, dayFormat: SimpleDateFormat, fullFormat: SimpleDateFormat, pattern: Regex, subtitleView: TextView, p1: View): Unit {
    // With no chat open the click does nothing.
    val chat = openChat ?: return
    // The count in the question is taken when the dialog is built; the steps inside the block run
    // only from confirm's callback.
    activity.confirm("删除选中的 ${selected.size} 条消息？") {
        // Each selected id is cast to Long and removed from shown; the view that removal returns
        // is taken off listLayout. Ids that are not Long or not shown are skipped.
        selected.forEach { chat.shown.remove(it as? Long)?.let(listLayout::removeView) }
        // The stored history is read, filtered and written back whole, and this happens before
        // selected is cleared, because the filter needs the ids.
        val cache = activity.chatHistory
        cache.write(activity.userId, chat.id, cache.read(activity.userId, chat.id).filter { it.optLong("id") !in selected })
        (selected as? MutableSet<*>)?.clear()
        // Hiding the action layout ends the selection mode's controls once nothing is selected.
        actionLayout.visibility = View.GONE
    }
}

/**
 * Clears the open chat's local history after a confirmation.
 */
fun MainActivity.Companion.clearLocalHistory(activity: MainActivity, button: TextView, startMillis: Long, endMillis: Long, action: Function0<*>, view: View?): Unit {
    // Everything in the block runs only after the user confirms.
    activity.confirm("清空本地聊天记录？") {
        // openChat is read when the confirmation arrives, so the chat cleared is the one open at
        // that moment.
        openChat?.let { chat ->
            ChatMediaCache.forgetConversation(activity, activity.userId, activity.userId, chat.id, activity.chatHistory.read(activity.userId, chat.id))
            // forgetConversation was handed the history read just before, so this removal has to
            // come after it; reversed, that read would happen after the removal.
            activity.chatHistory.remove(activity.userId, chat.id)
            // Views and the shown map are cleared together, so later fetches, which skip ids in
            // shown, append those messages again.
            chat.messages.removeAllViews()
            chat.shown.clear()
        }
        // action runs after confirmation even when no chat was open.
        action()
    }
}

/**
 * Sends text to chatId and then runs action.
 */
fun MainActivity.Companion.sendTextClick(activity: MainActivity, chatId: Long, text: String, status: TextView, action: Function0<*>, button: TextView, view: View?): Unit {
    // The button stays disabled while the request is pending, which blocks a second send; both the
    // error and the success path enable it again.
    button.isEnabled = false
    // The token is captured on this thread for the background send.
    val sent = activity.token
    // The payload is a text message whose content is the captured text; on failure the reason goes
    // to the status view.
    activity.request(background = { sendChatMessage(chatId, sent, JSONObject().put("message_type", "text").put("content", text)) }, onError = { button.isEnabled = true; activity.showFailure(status, it) }) {
        button.isEnabled = true
        // The sent text is shown only after the server call returns without error.
        status.text = "已发送"
        // action runs only after a successful send.
        action()
    }
}

/**
 * A history page callback: messages are shown, an error goes to the status line.
 */
fun MainActivity.Companion.finishHistoryPage(activity: MainActivity, key: String, hasMore: Ref.BooleanRef, loading: Ref.BooleanRef, lastItem: Ref.ObjectRef<*>, sortedMap: TreeMap<*, *>, finished: Ref.BooleanRef, status: TextView, atBottom: Ref.BooleanRef, seen: Set<*>, scroll: ScrollView, container: LinearLayout, timeFormat: SimpleDateFormat, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat, pattern: Regex, emptyView: TextView, p1: Any?, p2: Any?): Any? {
    // A list result is rendered, keeping JSONObject entries only, and a Throwable goes to the
    // status line instead of a toast.
    when (p1) {
        is List<*> -> activity.renderChatMessages(container, p1.filterIsInstance<JSONObject>())
        is Throwable -> activity.showFailure(status, p1)
    }
    // hasMore becomes true only when p2 is the Boolean true.
    hasMore.element = p2 == true
    return Unit
}

/**
 * A failed history page: the status line shows why.
 */
fun MainActivity.Companion.failHistoryPage(seen: Set<*>, chatId: Long, sortedMap: TreeMap<*, *>, container: LinearLayout, activity: MainActivity, status: TextView, scroll: ScrollView, timeFormat: SimpleDateFormat, lastItem: Ref.ObjectRef<*>, loading: Ref.BooleanRef, finished: Ref.BooleanRef, dayFormat: SimpleDateFormat, monthFormat: SimpleDateFormat, yearFormat: SimpleDateFormat, pattern: Regex, query: String, emptyView: TextView, p1: Any?): Any? {
    // Loading is cleared even when p1 is not a Throwable, so the page load always ends.
    loading.element = false
    // Only a Throwable produces a message in the status view.
    if (p1 is Throwable) activity.showFailure(status, p1)
    return Unit
}

/**
 * The chat dialog's answer: a result with a message adds it to the open chat, then callback runs.
 */
fun MainActivity.Companion.`handleChatDialogResult`(activity: MainActivity, callback: Function0<*>, counter: Ref.IntRef, firstFlag: Ref.BooleanRef, secondFlag: Ref.BooleanRef, json: JSONObject, thirdFlag: Ref.BooleanRef, firstHolder: Ref.ObjectRef<*>, firstText: TextView, secondText: TextView, secondHolder: Ref.ObjectRef<*>, container: LinearLayout, items: List<*>, thirdText: TextView, result: JSONObject): Any? {
    // A message is appended only when the result carries a message object and a chat is open at
    // that moment.
    result.optJSONObject("message")?.let { message -> openChat?.let { activity.appendChatMessage(it, message) } }
    // optString gives an empty string when status is missing, so the label is then cleared.
    firstText.text = result.optString("status")
    // callback runs whether or not a message was added.
    callback()
    return Unit
}

/**
 * Shows the keyboard when the chat input gains focus and hides it when it loses focus.
 */
fun MainActivity.Companion.`handleInputFocusChange`(activity: MainActivity, input: EditText, flag: Ref.BooleanRef, inputMethodManager: InputMethodManager, holder: Ref.ObjectRef<*>, text: String, label: TextView, container: LinearLayout, position: Int, view: View?, hasFocus: Boolean): Unit {
    // Showing needs the input view itself, while hiding needs the token of the window the input
    // belongs to.
    if (hasFocus) inputMethodManager.showSoftInput(input, 0) else inputMethodManager.hideSoftInputFromWindow(input.windowToken, 0)
    // flag mirrors the focus state given in the event.
    flag.element = hasFocus
}

/**
 * Sends msgText into the conversation that chatJson names.
 */
fun MainActivity.Companion.sendMessageText(msgText: String?, json: JSONObject?, activity: MainActivity?, chatJson: JSONObject?, tag: String?): Any? {
    // A missing activity returns null rather than Unit, so callers can tell that nothing was sent.
    activity ?: return null
    // A missing chatJson also returns null before any request.
    val id = chatJson?.optLong("id") ?: return null
    // A null msgText is sent as empty content, and the server's response is returned as the
    // result.
    return sendChatMessage(id, activity.token, JSONObject().put("message_type", "text").put("content", msgText.orEmpty()))
}

/**
 * Removes a waiting picture or video from the chat before it is sent.
 */
fun MainActivity.Companion.removeWaitingMedia(queue: ArrayDeque<*>, media: PendingMedia, sent: Map<*, *>, current: Ref.ObjectRef<*>, activity: MainActivity, labels: Map<*, *>, tabs: LinkedHashMap<*, *>, path: String, sizes: Map<*, *>, metadata: Map<*, *>, row: LinearLayout, selection: Ref.ObjectRef<*>, view: View?): Unit {
    // ArrayDeque.remove(Object) drops the first occurrence of media, so it is no longer waiting to
    // upload.
    queue.remove(media)
    // removeView does nothing when media.row is not a child of row; the next line then detaches it
    // from whatever parent it has.
    row.removeView(media.row)
    (media.row.parent as? ViewGroup)?.removeView(media.row)
}

/**
 * Takes a failed picture or video off the chat.
 */
fun MainActivity.Companion.removeFailedMedia(pending: PendingMedia?, currentBytes: Map<*, *>?, currentPath: Ref.ObjectRef<*>?, activity: MainActivity?, role: Map<*, *>?, pendingImages: LinkedHashMap<*, *>?, referenceImages: String?, referenceFiles: Map<*, *>?, persisted: Map<*, *>?, strip: LinearLayout?, roleTag: Ref.ObjectRef<*>?, view: View?): Unit {
    // A null pending item ends the call with nothing removed.
    val item = pending ?: return
    (item.row.parent as? ViewGroup)?.removeView(item.row)
    // The strip is cleared of the row after its actual parent is, which covers rows that were
    // moved elsewhere.
    strip?.removeView(item.row)
}

/**
 * Takes a failed or uploading picture or video off the chat; the next waiting one goes on.
 */
fun MainActivity.Companion.cancelPendingMedia(item: PendingMedia, pending: Map<*, *>, active: Ref.ObjectRef<*>, activity: MainActivity, pendingViews: Map<*, *>, mediaOrder: LinkedHashMap<*, *>, mediaOrderKey: String, avatarViews: Map<*, *>, viewOrder: Map<*, *>, messages: LinearLayout, uploadNext: Ref.ObjectRef<*>, v: View?): Unit {
    // The three maps are handed to dropPendingMedia as mutable maps keyed by String, together with
    // the messages layout.
    @Suppress("UNCHECKED_CAST")
    dropPendingMedia(item, pending as MutableMap<String, *>, pendingViews as MutableMap<String, *>, mediaOrder as MutableMap<String, *>, messages)
    // active is cleared only when it holds this very object (checked with ===), so cancelling a
    // waiting item leaves the current upload's reference alone.
    @Suppress("UNCHECKED_CAST")
    if (active.element === item) (active as Ref.ObjectRef<Any?>).element = null
    (uploadNext.element as? () -> Any?)?.invoke()
}

/**
 * Imports one exported message entry into the history being built, unless the import was cancelled.
 */
fun MainActivity.Companion.importHistoryEntry(activity: MainActivity?, startSec: Long, endSec: Long, chatCount: Int, noImport: Ref.BooleanRef?, cancelled: Ref.BooleanRef?, groupTitle: String?, infoText: String?, accum: TreeMap<*, *>?, seenIds: Set<*>?, senderNames: Map<*, *>?, tmpFiles: Map<*, *>?, msgJsons: Map<*, *>?, lastProgressMs: Ref.LongRef?, handle: Ref.ObjectRef<*>?, chatNames: Map<*, *>?, chatIds: Map<*, *>?, progressBar: LinearLayout?, detachCancelCleanup: Ref.BooleanRef?, detachQqCleanup: Ref.BooleanRef?, advancedSv: ScrollView?, qqLoadCompleted: Ref.BooleanRef?, skipQqCallbacks: Ref.BooleanRef?, baseline: Long, savedIds: Set<*>?, metas: Map<*, *>?, resultAccum: LinkedHashMap<*, *>?, selfIdRegex: Regex?, chat: MainActivity.ManagedChat?, groupQQId: String?, baseline2: Long, active: (() -> Any?)?, resolveKeys: Boolean, anchor: Long, metas2: Map<*, *>?, existedNames: Set<*>?, existedNames2: Ref.ObjectRef<*>?, existedResIds: Ref.ObjectRef<*>?, uiSdf: SimpleDateFormat?, nickCmp: Comparator<*>?, uiSdf33: SimpleDateFormat?, uiSdf3: SimpleDateFormat?, uiSdf4: SimpleDateFormat?, uiSdf5: SimpleDateFormat?, entry: JSONObject?): Any? {
    // A null entry is not imported.
    val message = entry ?: return null
    // Either the cancel flag or the no-import flag stops the entry before any state changes.
    if (cancelled?.element == true || noImport?.element == true) return null
    // optLong yields 0 for a missing id, and that value is used for the duplicate check below.
    val id = message.optLong("id")
    val time = message.optLong("created_at")
    // The bounds are in seconds and created_at in milliseconds, so each bound is multiplied by
    // 1000; startSec 1000 gives 1000000, and a message at 999999 is left out. Both ends are
    // inclusive.
    if (time < startSec * 1000 || time > endSec * 1000) return null
    // add returns false for an id already in the set, so a duplicate returns null; with seenIds
    // null the result is null, not false, and the entry goes on.
    @Suppress("UNCHECKED_CAST")
    if ((seenIds as? MutableSet<Long>)?.add(id) == false) return null
    // accum is keyed by created_at, so a message with the same time as an earlier one replaces it
    // there.
    @Suppress("UNCHECKED_CAST")
    (accum as? TreeMap<Long, JSONObject>)?.put(time, message)
    // The accepted message itself is returned, while every rejected entry returns null.
    return message
}

/**
 * Reads a chosen history export file and imports its messages into the open chat.
 */
fun MainActivity.Companion.importHistoryFile(progress: LinearLayout?, groupRow: Ref.ObjectRef<*>?, friendRow: Ref.ObjectRef<*>?, attached: Ref.BooleanRef?, finished: Ref.BooleanRef?, handle: Ref.ObjectRef<*>?, chatMetas: Map<*, *>?, detailView: TextView?, activity: MainActivity?, baseline: Long, anchor: Long, closeDialog: Ref.ObjectRef<*>?, importedContainer: String?, alreadyImported: Ref.ObjectRef<*>?, counts: Ref.IntRef?, summaryRow: LinearLayout?, countText: ImageView?, detailText: Ref.ObjectRef<*>?, myQQContainer: TextView?, baseline2: String?, anchor2: (() -> Any?)?, uri: Uri?): Any? {
    // The import needs an activity, a chosen file and an open chat; missing any one returns null
    // before anything changes.
    activity ?: return null
    val source = uri ?: return null
    val chat = openChat ?: return null
    // The progress text is set before the file is read, so it shows during the background work.
    detailView?.text = "正在导入…"
    // The file is read and parsed off the UI thread; a null stream raises an error with the
    // cannot-read text, and text that is not a JSON array throws, both reaching onError.
    activity.request(background = {
        val text = activity.contentResolver.openInputStream(source)?.use { it.readBytes().decodeToString() } ?: error("无法读取文件")
        JSONArray(text).objects()
    }, onError = { e -> detailView?.let { activity.showFailure(it, e) } }) { items ->
        val cache = activity.chatHistory
        // Each item is merged into the stored history and appended to the chat object captured at
        // the start, in file order.
        items.forEach { cache.merge(activity.userId, chat.id, it); activity.appendChatMessage(chat, it) }
        // The count is the number of entries in the file, including any that the merge or the list
        // already held.
        counts?.element = items.size
        detailView?.text = "已导入 ${items.size} 条消息"
        // finished is set only on success, after every item is handled.
        finished?.element = true
    }
    // Unit returns at once; the import finishes in the request callbacks.
    return Unit
}

/**
 * A failed import: it stops and says why.
 */
fun MainActivity.Companion.failHistoryImport(noImport: Ref.BooleanRef?, activity: MainActivity?, progressTitle: TextView?, syncStopped: Ref.BooleanRef?, savedIds: Ref.ObjectRef<*>?, skipQqCallbacks: Ref.BooleanRef?, destination: String?, accum: TreeMap<*, *>?, qqLoadCompleted: Ref.BooleanRef?, seenIds: Set<*>?, listScroll: ScrollView?, progressBar: LinearLayout?, uiSdf: SimpleDateFormat?, uiSdf5: SimpleDateFormat?, uiSdf33: SimpleDateFormat?, uiSdf3: SimpleDateFormat?, selfIdRegex: Regex?, progressHint: TextView?, th: Throwable?): Any? {
    // The stop is recorded before the activity check, so it holds even when there is no activity
    // to show the reason.
    syncStopped?.element = true
    activity ?: return null
    // The reason is shown only when both the title view and the throwable are present.
    progressTitle?.let { view -> th?.let { activity.showFailure(view, it) } }
    return Unit
}

/**
 * One part of an import failed; it counts as done so that the progress ends.
 */
fun MainActivity.Companion.failImportPart(retry: Boolean, done: Ref.IntRef?, progressText: CheckBox?, activity: MainActivity?, metas: Map<*, *>?, index: Int, currentPart: Ref.ObjectRef<*>?, th: Throwable?): Any? {
    // A failed part still counts as done, so with three parts and one failure done still reaches 3
    // and the progress can end.
    done?.element = (done?.element ?: 0) + 1
    // The index is zero-based, so one is added for display; a throwable without a message adds
    // nothing after the colon.
    progressText?.text = "第 ${index + 1} 部分失败：${th?.message.orEmpty()}"
    return Unit
}

/**
 * One part of an import finished; the progress moves on.
 */
fun MainActivity.Companion.finishImportPart(linkView: ImageView?, retry: Boolean, done: Ref.IntRef?, progressText: CheckBox?, activity: MainActivity?, metas: Map<*, *>?, index: Int, currentPart: Ref.ObjectRef<*>?, pair: Pair<*, *>?): Any? {
    done?.element = (done?.element ?: 0) + 1
    // The finished part's second value becomes the current part, replacing the previous one.
    @Suppress("UNCHECKED_CAST")
    (currentPart as? Ref.ObjectRef<Any?>)?.element = pair?.second
    // Progress reads done of the number of metas, for example 2/5; a null map counts as 0.
    progressText?.text = "已完成 ${done?.element ?: 0}/${metas?.size ?: 0}"
    return Unit
}

/**
 * Checks and saves the connection form: name, url, key, port, password, secure, retries and enabled.
 */
fun MainActivity.Companion.saveConnectionForm(nameInput: EditText, urlInput: EditText, keyInput: EditText, secure: Boolean, attempt: Ref.IntRef, retries: Ref.IntRef, result: Ref.ObjectRef<*>, title: String, statusView: TextView, portInput: EditText, session: Ref.ObjectRef<*>, enabledBox: CheckBox, passInput: EditText, client: Ref.ObjectRef<*>, activity: MainActivity, message: String, onDone: Function0<*>): Any? {
    // Name and url are trimmed before the checks and are saved trimmed.
    val name = nameInput.text.toString().trim()
    val url = urlInput.text.toString().trim()
    // A port that is not a whole number becomes null, which the range check below rejects.
    val port = portInput.text.toString().trim().toIntOrNull()
    val problem = when {
        name.isEmpty() -> "请填写名称"
        !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ws://") && !url.startsWith("wss://") -> "地址需以 http(s):// 或 ws(s):// 开头"
        port == null || port !in 1..65535 -> "端口需在 1 到 65535 之间"
        else -> null
    }
    // A problem shows in the status view and the form is neither saved nor passed on.
    if (problem != null) { statusView.text = problem; return Unit }
    // Key and password are stored as typed, without trimming, along with the secure value, the
    // retries count and the enabled box.
    val form = JSONObject().put("name", name).put("url", url).put("key", keyInput.text.toString()).put("port", port)
        .put("password", passInput.text.toString()).put("secure", secure).put("retries", retries.element).put("enabled", enabledBox.isChecked)
    // The entry is stored under title, or under the name when title is empty, so saving under the
    // same key replaces the earlier entry; apply writes in the background.
    activity.getSharedPreferences("connections", Context.MODE_PRIVATE).edit().putString(title.ifEmpty { name }, form.toString()).apply()
    // The saved form is put into result for the caller to read.
    @Suppress("UNCHECKED_CAST")
    (result as Ref.ObjectRef<Any?>).element = form
    // An empty message falls back to the default saved text.
    statusView.text = message.ifEmpty { "已保存" }
    // onDone runs only after a successful save.
    onDone()
    return Unit
}

/**
 * Runs the i-th tool call of this loop and records its result.
 */
fun MainActivity.Companion.runToolCall(sentToolsThisLoop: Ref.BooleanRef?, calls: Ref.ObjectRef<*>?, i: Int, activity: MainActivity?, statusView: TextView?, requestText: String?, toolResults: Ref.ObjectRef<*>?): Any? {
    // Without an activity there is no token, so null is returned.
    activity ?: return null
    // An index outside the list, or an entry that is not a JSONObject, returns null with nothing
    // sent.
    val call = (calls?.element as? List<*>)?.getOrNull(i) as? JSONObject ?: return null
    // The tool's name becomes the last path segment and its arguments, or an empty object, the
    // body. runCatching keeps errors from escaping: success gives ok true with the result, failure
    // gives ok false with the failure text.
    val result = runCatching { Api.request("POST", "/api/tools/${call.optString("name")}", call.optJSONObject("arguments") ?: JSONObject(), token = activity.token) }
        .fold({ JSONObject().put("ok", true).put("result", it) }, { JSONObject().put("ok", false).put("error", activity.failureText(it)) })
    // The results list is created on first use and stored in the box, so later calls append to the
    // same list.
    @Suppress("UNCHECKED_CAST")
    (toolResults as? Ref.ObjectRef<MutableList<Any?>>)?.let { box -> (box.element ?: mutableListOf<Any?>().also { box.element = it }).add(result) }
    // The flag is set after every call that reaches this point, whether the tool succeeded or not.
    sentToolsThisLoop?.element = true
    // The wrapped result, not the raw response, is returned.
    return result
}

/**
 * Runs the i-th tool call off the UI thread and shows how it ended.
 */
fun MainActivity.Companion.runToolCallInBackground(sentToolsThisLoop: Ref.BooleanRef?, activity: MainActivity?, calls: Ref.ObjectRef<*>?, i: Int, statusView: TextView?, requestText: String?, toolResults: Ref.ObjectRef<*>?, view: View?): Unit {
    // Without an activity neither status nor request is possible.
    activity ?: return
    // The running text shows before the background work starts.
    statusView?.text = "正在执行…"
    // onError covers exceptions from the background work; a result whose ok is not true also shows
    // the failure text.
    activity.request(background = RunToolCallAction(sentToolsThisLoop, calls, i, activity, statusView, requestText, toolResults), onError = { e -> statusView?.let { activity.showFailure(it, e) } }) { result ->
        statusView?.text = if ((result as? JSONObject)?.optBoolean("ok") == true) "已完成" else "执行失败"
    }
}

/**
 * Dropping on the tool call runs it.
 */
fun MainActivity.Companion.dropOnToolCall(sentToolsThisLoop: Ref.BooleanRef?, calls: Ref.ObjectRef<*>?, i: Int, statusView: TextView?, activity: MainActivity?, requestText: String?, toolResults: Ref.ObjectRef<*>?, view: View?, dragEvent: DragEvent?): Boolean {
    // Every drag event other than a drop returns true, which keeps this view receiving the drag so
    // that the drop arrives.
    if (dragEvent?.action != DragEvent.ACTION_DROP) return true
    // A drop goes through the same click listener as a tap, so both start the tool call the same
    // way.
    RunToolCallClickListener(sentToolsThisLoop, activity, calls, i, statusView, requestText, toolResults).onClick(view)
    return true
}

/**
 * Shows the chosen pair (title, subtitle) on the index-th item and remembers the choice.
 */
fun MainActivity.Companion.showChosenPair(index: Int, indexRef: Ref.IntRef, container: LinearLayout, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, thirdRef: Ref.ObjectRef<*>, activity: MainActivity, name: String, fourthRef: Ref.ObjectRef<*>, icon: ImageView, titleView: TextView, subtitleView: TextView, key: String, fifthRef: Ref.ObjectRef<*>, p1: Any?): Any? {
    // Anything that is not a Pair leaves the views and stored choice unchanged.
    val pair = p1 as? Pair<*, *> ?: return Unit
    // The index is recorded before the views change, so it matches what they show.
    indexRef.element = index
    // A null part of the pair shows as empty text.
    titleView.text = pair.first?.toString().orEmpty()
    subtitleView.text = pair.second?.toString().orEmpty()
    @Suppress("UNCHECKED_CAST")
    (firstRef as Ref.ObjectRef<Any?>).element = pair
    // Only the pair's first value is stored under key; a null first value passes null to
    // putString, which removes the key.
    activity.getSharedPreferences("choices", Context.MODE_PRIVATE).edit().putString(key, pair.first?.toString()).apply()
    return Unit
}

/**
 * Loads the profile of the captured user into the card views.
 */
fun MainActivity.Companion.loadProfileCard(loading: Ref.BooleanRef, card: LinearLayout, count: Ref.IntRef, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, avatar: ImageView, thirdRef: Ref.ObjectRef<*>, nameView: TextView, detailView: TextView, firstText: String, map: Map<*, *>, activity: MainActivity, userId: Long, otherId: Long, secondText: String, fourthRef: Ref.ObjectRef<*>, thirdText: String, list: LinearLayout, fifthRef: Ref.ObjectRef<*>, fourthText: String): Any? {
    // loading is set before the request and cleared on both the error and the success path.
    loading.element = true
    // The response is cast to a JSONObject inside the background work; the failure text goes to
    // detailView.
    activity.request(background = { Api.get("/api/users/$userId/profile", token = activity.token) as JSONObject }, onError = { loading.element = false; activity.showFailure(detailView, it) }) { profile ->
        loading.element = false
        // optString yields an empty string for a missing field, so an absent nickname or city
        // clears the view.
        nameView.text = profile.optString("nickname")
        detailView.text = profile.optString("city_name")
        // The avatar address is passed to loadImage together with the view it fills.
        activity.loadImage(profile.optString("avatar"), avatar)
    }
    // Unit returns at once; the card fills in later.
    return Unit
}

/**
 * Reloads the captured list from the given path and shows its rows.
 */
fun MainActivity.Companion.reloadListFromPath(holder: Ref.ObjectRef<*>, count: Ref.IntRef, fresh: Boolean, activity: MainActivity, path: String, status: TextView, list: LinearLayout, keys: Set<*>, otherHolder: Ref.ObjectRef<*>, container: LinearLayout): Any? {
    // fresh is passed through to Api.get. The response may be an object with an items array or a
    // bare array, and both are read as a list.
    activity.request(background = { Api.get(path, token = activity.token, fresh = fresh) }, onError = { activity.showFailure(status, it) }) { data ->
        val items = ((data as? JSONObject)?.optJSONArray("items") ?: data as? JSONArray).objects()
        // Old rows are removed first, so a reload replaces the list.
        list.removeAllViews()
        // count holds the number of rows loaded this time.
        count.element = items.size
        // Each row shows the title, or the nickname when there is no title.
        items.forEach { list.addView(activity.text(it.optString("title", it.optString("nickname")), 14f)) }
        // The empty text shows only when the reload returned nothing.
        status.text = if (items.isEmpty()) "暂无内容" else ""
    }
    // Unit returns at once; the rows appear in the callback.
    return Unit
}

/**
 * Shows the next entry of the list in the text view and adds it to the layout.
 */
fun MainActivity.Companion.showNextListEntry(activity: MainActivity, entries: List<*>, position: Ref.IntRef, progress: TextView, list: LinearLayout): Any? {
    // A position past the end, or a null entry, adds nothing and leaves the position where it is.
    val next = entries.getOrNull(position.element) ?: return Unit
    // The position moves on before it is shown, so the first entry of three reads 1/3.
    position.element++
    progress.text = "${position.element}/${entries.size}"
    // Entries are shown through toString, whatever type they are.
    list.addView(activity.text(next.toString(), 14f))
    return Unit
}

/**
 * Marks the notifications in the two sets as read.
 */
fun MainActivity.Companion.markNotificationsRead(marking: Ref.BooleanRef, all: Boolean, shownIds: Set<*>, moreIds: Set<*>, activity: MainActivity, doneText: String): Any? {
    // A call made while marking is true does nothing, which keeps a second request from starting.
    if (marking.element) return Unit
    // The flag is cleared only on error; after success it stays true, so later calls with this
    // flag do nothing.
    marking.element = true
    // The union drops ids found in both sets, so {1, 2} and {2, 3} give "1,2,3".
    val ids = (shownIds + moreIds).joinToString(",")
    // The ids go as one comma-separated string together with the all flag, and success shows
    // doneText.
    activity.request(background = { Api.request("POST", "/api/notifications/read", JSONObject().put("ids", ids).put("all", all), token = activity.token) }, onError = { marking.element = false }) { activity.toast(doneText) }
    return Unit
}

/**
 * Opens the managed chat with the captured peer.
 */
fun MainActivity.Companion.openManagedChat(activity: MainActivity, peer: Long, since: Long, name: String, chat: MainActivity.ManagedChat, back: Function0<*>, force: Boolean, deadline: Long, v: View?): Unit {
    // back is wrapped in a lambda so that it fits the callback showChat takes; chat is passed on
    // as well.
    activity.showChat(chat.conversation, peer, name, { back.invoke() }, chat)
}

/**
 * Remembers how far the list with this key was scrolled.
 */
fun MainActivity.Companion.rememberListScroll(activity: MainActivity, index: Int, key: String, positions: Map<*, *>, keys: Set<*>, title: String, v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    // Only the vertical offset is saved, under key; apply writes it in the background.
    activity.getSharedPreferences("scroll", Context.MODE_PRIVATE).edit().putInt(key, scrollY).apply()
}

/**
 * Shows a picked picture (the pair's first value) before it is uploaded.
 */
fun MainActivity.Companion.showPickedPicture(picked: Ref.BooleanRef, caption: TextView, holder: Ref.ObjectRef<*>, uri: Uri, preview: ImageView, firstText: TextView, secondText: TextView, thirdText: TextView, otherHolder: Ref.ObjectRef<*>, fourthText: TextView, fifthText: TextView, activity: MainActivity, key: String, id: Long, p1: Any?): Any? {
    // Anything that is not a Pair leaves the preview unchanged.
    val pair = p1 as? Pair<*, *> ?: return Unit
    picked.element = true
    // The pair's first value is used when it is a Uri; otherwise the uri parameter is shown.
    preview.setImageURI(pair.first as? Uri ?: uri)
    // The pair's second value becomes the caption, or empty text when it is null.
    caption.text = pair.second?.toString().orEmpty()
    return Unit
}

/**
 * Shows the profile's cover progress: done of total, and hides the bar at the end.
 */
fun MainActivity.Companion.showCoverProgress(onProgress: Function1<Any?, Any?>, layout: LinearLayout, doneBytes: Ref.LongRef, totalBytes: Ref.LongRef, percent: TextView, firstFlag: Ref.BooleanRef, startTime: Ref.LongRef, secondFlag: Ref.BooleanRef, firstText: TextView, secondText: TextView, thirdText: TextView, cover: PortraitCover, firstHolder: Ref.ObjectRef<*>, activity: MainActivity, secondHolder: Ref.ObjectRef<*>, thirdFlag: Ref.BooleanRef, attempts: Ref.IntRef, bar: ProgressBar, fourthText: TextView, fifthText: TextView, sixthText: TextView, p1: Any?, p2: Any?, p3: Any?): Any? {
    // Values that are not numbers count as 0.
    val done = (p1 as? Number)?.toLong() ?: 0L
    val total = (p2 as? Number)?.toLong() ?: 0L
    doneBytes.element = done
    totalBytes.element = total
    // The maximum is at least 1, so a total of 0 still gives the bar a valid range.
    bar.max = total.toInt().coerceAtLeast(1)
    bar.progress = done.toInt()
    // Integer division floors the percent: 512 of 2048 shows 25%, 1 of 3 shows 33%; a total of 0
    // shows nothing and is never divided by.
    percent.text = if (total > 0) "${done * 100 / total}%" else ""
    // The bar hides only when the total is at least 1 and done has reached it, so a 0 total keeps
    // it visible.
    if (total in 1..done) bar.visibility = View.GONE
    return Unit
}
