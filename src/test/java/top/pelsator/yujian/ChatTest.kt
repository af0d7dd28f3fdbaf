/*
 * Exercises the chat screens end to end against the stub server. Each test signs a new account in
 * through Screen, and most have a second account act as the peer through direct Api calls. The
 * test then drives the UI by label and checks the visible text, the server's records or the cache
 * directory. Peer actions skip the app's UI, so the app learns of them only through its own
 * connection; a test must call settle or until before it checks what the app shows.
 */
package top.pelsator.yujian

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.pelsator.yujian.start.Screen
import top.pelsator.yujian.start.Stage
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** peer opens a conversation with the user and returns its id. */
    private fun conversation(peer: JSONObject, userId: Long): Long =
        (Api.request("POST", "/api/conversations", JSONObject().put("user_id", userId), token = peer.getString("token")) as JSONObject).getLong("id")

    /**
     * Both type and tap settle, so the send has been handed on and answered by the time say
     * returns.
     */
    private fun Screen.say(text: String) {
        type("说点什么", text)
        tap("发送")
    }

    /** Sends text, or a picture or video whose content is the uploaded path. */
    private fun send(peer: JSONObject, id: Long, type: String, content: String, burn: Boolean = false) {
        // Text goes as the raw string; for image or video the content is itself a JSON string
        // holding url and burn_after_read, so burn has no effect on text.
        val body = if (type == "text") content else JSONObject().put("url", content).put("burn_after_read", burn).toString()
        val message = JSONObject().put("message_type", type).put("content", body).put("client_id", UUID.randomUUID().toString())
        // This request goes straight to the server with the peer's token and never passes through
        // the app under test.
        Api.request("POST", "/api/conversations/$id/messages", message, token = peer.getString("token"))
    }

    @Test
    fun messageSentFromAPostShowsInTheConversationList() {
        val peer = account("阿岚")
        Stage.server.publish(peer.getString("token"), JSONObject().put("content", "找人一起看展").put("city_code", "310100"))
        val screen = signedIn("小白")
        // After sign-in the Me tab is showing, so the test first returns to the feed. Tapping the
        // post's text opens its detail, and 私信 there opens a chat with the author.
        screen.tap("首页")
        screen.tap("找人一起看展")
        screen.tap("私信")
        screen.say("我也想去")
        screen.shows("我也想去")
        // Going back from the chat must show the conversation list, with the peer's nickname and
        // the last message.
        screen.back()
        screen.shows("阿岚", "我也想去")
    }

    @Test
    fun peerMessagesArriveLiveCountAsUnreadAndAreFetchedAfterAReconnect() {
        val peer = account("阿哲")
        val screen = signedIn("小黑")
        // The peer creates the conversation, so it already exists on the server before the app
        // opens the message tab.
        val id = conversation(peer, screen.activity.userId)
        send(peer, id, "text", "在吗")
        screen.tap("消息")
        // The 1 stands for the unread count of the message that arrived before the conversation
        // was opened.
        screen.shows("阿哲", "在吗", "1")
        screen.tap("在吗")
        // With the chat already open, this message has to arrive live; only a settle runs before
        // the check.
        send(peer, id, "text", "周末有空吗")
        screen.settle()
        screen.shows("在吗", "周末有空吗")
        // While the inbox is stopped, a new message must not appear even after settling.
        screen.activity.inbox.stop()
        send(peer, id, "text", "断线时发的")
        screen.settle()
        screen.hides("断线时发的")
        // Restarting with the same token must also fetch what was sent during the gap, not only
        // what arrives later.
        screen.activity.inbox.start(screen.activity.token)
        screen.settle()
        screen.shows("断线时发的")
    }

    /** peer uploads a picture into conversation id and sends it; returns its path. */
    private fun sendPicture(peer: JSONObject, id: Long, burn: Boolean = false): String {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        val picture = Uri.fromFile(File("src/main/res/drawable/account_edit.png"))
        // The upload is made as the peer and passes the conversation id and "chat"; only the url
        // field of the reply is used.
        val url = Api.upload("/api/uploads", RuntimeEnvironment.getApplication().contentResolver, picture, peer.getString("token"), id, "chat").getString("url")
        send(peer, id, "image", url, burn)
        return url
    }

    /** Settles until check holds, for up to about ten seconds of the app's time. */
    private fun Screen.until(check: () -> Boolean) {
        // A settle on an idle app ends after three quiet rounds of 100 ms, so thirty calls move
        // the clock about nine seconds. If check still fails after that, the assertion reports the
        // screen text.
        repeat(30) { if (check()) return; settle() }
        assertTrue(text(), check())
    }

    /** The bitmaps that the open chat's bubbles show. */
    private fun shownPictures() = openChat!!.shown.values.flatMap { bubble -> (0 until (bubble as ViewGroup).childCount).map(bubble::getChildAt) }
        .mapNotNull { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap }

    /** The chat-bitmap files of conversation id for the signed-in user. */
    private fun Screen.cachedFiles(id: Long) = File(activity.cacheDir, "chat-bitmap").list().orEmpty().filter { it.startsWith("chat-${activity.userId}-${activity.userId}-$id-") }

    @Test
    fun burnAfterReadMediaShowsOnceFromMemoryAndBurns() {
        val peer = account("阿月")
        val screen = signedIn("小星")
        val id = conversation(peer, screen.activity.userId)
        val url = sendPicture(peer, id, burn = true)
        screen.tap("消息")
        screen.tap("阿月")
        // 点击查看 opens the burn-after-read picture; until then waits for the bubble to change to
        // [已焚毁].
        screen.tap("点击查看")
        screen.until { "[已焚毁]" in screen.text() }
        screen.hides("点击查看")
        // Burned media must leave no chat-bitmap file for this conversation on disk.
        assertEquals(emptyList<String>(), screen.cachedFiles(id))
        // The memory key for a burned item is the ordinary key with burn- in front, and that entry
        // must be gone too.
        assertNull(ChatMediaCache.inMemory("burn-" + ChatMediaCache.key(screen.activity.userId, screen.activity.userId, id, "image:$url")))
    }

    @Test
    fun aChatPictureIsFetchedOnceAndClearingTheChatDropsItsFiles() {
        val peer = account("阿图")
        val screen = signedIn("小画")
        val id = conversation(peer, screen.activity.userId)
        val url = sendPicture(peer, id)
        screen.tap("消息")
        screen.tap("阿图")
        screen.until { shownPictures().isNotEmpty() }
        // The chat is left and opened again so the second showing has to come from the cache.
        screen.back()
        screen.tap("阿图")
        screen.until { shownPictures().isNotEmpty() }
        // The bitmap on screen must be the very object held in the memory cache under the ordinary
        // key.
        assertSame(ChatMediaCache.inMemory(ChatMediaCache.key(screen.activity.userId, screen.activity.userId, id, "image:$url")), shownPictures().single())
        // The stub server counts requests per path, so 1 means the reopened chat did not download
        // the picture again.
        assertEquals(1, Stage.server.downloads[url])
        assertEquals(1, screen.cachedFiles(id).size)
        // Clearing the chat with 清空 and confirming must delete its one cached file.
        screen.tap("清空")
        screen.tap("确定")
        assertEquals(emptyList<String>(), screen.cachedFiles(id))
    }

    @Test
    fun pickedPictureIsUploadedAndSent() {
        val peer = account("阿光")
        val screen = signedIn("小雪")
        val id = conversation(peer, screen.activity.userId)
        screen.tap("消息")
        screen.tap("阿光")
        // The upload and the send both run during the settles inside pickPicture.
        screen.pickPicture("图片")
        // The check is made from the peer's side; item 0 is taken as the sent picture, since this
        // new conversation holds nothing else.
        val page = Api.request("GET", "/api/conversations/$id/messages", token = peer.getString("token")) as JSONObject
        val sent = page.getJSONArray("items").getJSONObject(0)
        assertEquals("image", sent.getString("message_type"))
        val url = JSONObject(sent.getString("content")).getString("url")
        assertTrue(url, url.startsWith("/uploads/chat/"))
        assertNotNull(Api.image(url, peer.getString("token")))
        // A third account outside the conversation must be refused the same picture; any failure
        // of Api.image counts.
        assertTrue(runCatching { Api.image(url, account("阿外").getString("token")) }.isFailure)
    }

    @Test
    fun aCancelledUploadIsNeverSent() {
        val peer = account("阿停")
        val screen = signedIn("小止")
        val id = conversation(peer, screen.activity.userId)
        screen.tap("消息")
        screen.tap("阿停")
        screen.tap("图片")
        screen.tap("浏览文件")
        // The server waits while the test holds it, so the upload is still running when 取消 is tapped.
        synchronized(Stage.server) {
            // The picker result is delivered by hand rather than through pick, so no settle runs
            // before 取消 is tapped.
            val picker = shadowOf(screen.activity).nextStartedActivityForResult
            shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("src/main/res/drawable/account_edit.png"))))
            screen.tap("取消")
        }
        // After the lock is released, this settle lets the app handle whatever the upload returns,
        // and the picture must still not appear.
        screen.settle()
        screen.hides("[图片]")
        // The server's message list for the conversation must be empty.
        val page = Api.request("GET", "/api/conversations/$id/messages", token = peer.getString("token")) as JSONObject
        assertEquals(0, page.getJSONArray("items").length())
    }

    @Test
    fun aPeerMessageInTheBackgroundPostsOneNotification() {
        val peer = account("阿夜")
        val screen = signedIn("小昼")
        val id = conversation(peer, screen.activity.userId)
        // Without this grant the app could not post a notification at all.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // online reads the user's public profile without a token.
        val online = { (Api.request("GET", "/api/public/users/${screen.activity.userId}") as JSONObject).getJSONObject("user").getBoolean("online") }
        // Pausing and stopping the activity must make the server report the user as offline.
        screen.controller.pause().stop()
        screen.until { !online() }
        // The service the app started is taken from Robolectric's record of started services and
        // run by hand; it must bring the user back online.
        Robolectric.buildService(ChatNotificationService::class.java, shadowOf(screen.activity.application).nextStartedService).create().startCommand(0, 1)
        screen.until(online)
        send(peer, id, "text", "睡了吗")
        screen.settle()
        val posted = shadowOf(screen.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must be posted, with the message as its text.
        assertEquals(listOf("睡了吗"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun aFailedPictureOffersRetryAndCanBeTakenOff() {
        val peer = account("阿丢")
        val screen = signedIn("小失")
        conversation(peer, screen.activity.userId)
        screen.tap("消息")
        screen.tap("阿丢")
        // missing.png does not exist, so the upload fails and the bubble offers a retry.
        screen.pickPicture("图片", File("missing.png"))
        screen.shows("[图片]", "发送失败，点击重试")
        // 取消 on a failed picture must remove its [图片] bubble.
        screen.tap("取消")
        screen.hides("[图片]")
    }

    @Test
    fun supportChatSearchesDeletesAndClearsHistoryThenReturnsToTheAccount() {
        val screen = signedIn("小问")
        screen.tap("联系客服")
        screen.say("订单问题")
        screen.say("谢谢")
        // Searching for 订单 must keep only the matching message.
        screen.tap("查找")
        screen.type("关键词", "订单")
        screen.tap("搜索")
        screen.shows("订单问题")
        screen.hides("谢谢")
        screen.back()
        // A long press selects the message so that 删除选中 removes it.
        screen.tap("谢谢", long = true)
        screen.tap("删除选中")
        screen.tap("确定")
        screen.hides("谢谢")
        screen.shows("订单问题")
        screen.tap("清空")
        screen.tap("确定")
        screen.shows("本地记录已清空")
        screen.hides("订单问题")
        // Back from the support chat must return to the Me tab, with the nickname and the 联系客服
        // entry.
        screen.back()
        screen.shows("小问", "联系客服")
    }

    @Test
    fun aPinnedConversationComesFirstAndADeletedOneLeavesTheList() {
        val first = account("阿一")
        val second = account("阿二")
        val screen = signedIn("小三")
        val secondChat = conversation(second, screen.activity.userId)
        send(second, secondChat, "text", "二号消息")
        // 阿一's message is sent after 阿二's, so 阿一's row is expected on top when the list opens.
        send(first, conversation(first, screen.activity.userId), "text", "一号消息")
        screen.tap("消息")
        // tap acts on the first 置顶 found, which the test takes to be 阿一's row.
        screen.tap("置顶")
        send(second, secondChat, "text", "二号又来了")
        screen.settle()
        // 阿二's newer message would otherwise move that conversation up, but the pinned row must
        // still come earlier in the text.
        screen.text().let { assertTrue(it, it.indexOf("阿一  [置顶]") in 0 until it.indexOf("二号又来了")) }
        // The first 删除 is again the pinned top row, so 一号消息 goes and 阿二's conversation stays.
        screen.tap("删除")
        screen.tap("确定")
        screen.hides("一号消息")
        screen.shows("二号又来了")
    }

    @Test
    fun earlierMessagesLoadOnRequest() {
        val peer = account("阿早")
        // before sends all 31 messages after the account exists but before the app signs in, so
        // every one is on the server when the chat first opens.
        val screen = signedIn("小晚") { me ->
            val id = conversation(peer, me.getJSONObject("user").getLong("id"))
            (1..31).forEach { send(peer, id, "text", "第${it}条") }
        }
        screen.tap("消息")
        screen.tap("阿早")
        // Of 31 messages the first load shows 第2条 through 第31条, which is 30 of them, and leaves
        // 第1条 for a later request.
        screen.shows("第31条", "第2条")
        screen.hides("第1条\n")
        screen.tap("查看更早的消息")
        // Once the earliest message is loaded, nothing older is left, so 查看更早的消息 must no longer
        // show.
        screen.shows("第1条\n")
        screen.hides("查看更早的消息")
    }
}
