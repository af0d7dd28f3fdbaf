/*
 * Stand-in for the Yujian API server, used only by the start command and the tests. It is a small
 * in-memory HTTPS + WebSocket server on okhttp's mockwebserver: accounts and tokens, posts and
 * profiles, cities, conversations (with ETag) and messages, uploads (a chat's only for its members), album, visitors, notifications,
 * reports, human verification, products and orders. Nothing is persisted, and a payment is never
 * taken: every order stays unpaid. Answers use the API's envelope, {"data": …} or
 * {"error": {"message": …}}.
 */
package top.pelsator.yujian.stubs

import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

class ApiServer : Dispatcher() {
    private class User(val id: Long, val phone: String, val password: String, var nickname: String, val cityCode: String) {
        val visitors = mutableListOf<Pair<Long, Long>>()
        val album = mutableListOf<JSONObject>()
        val notifications = mutableListOf<JSONObject>()
        var certification = "none"
    }

    private class Conversation(val id: Long, val members: List<Long>) {
        val messages = mutableListOf<JSONObject>()
        val pinned = mutableSetOf<Long>()
        val hidden = mutableSetOf<Long>()
        val readUpTo = mutableMapOf<Long, Long>()
        var updatedAt = System.currentTimeMillis()
    }

    private val cities = listOf("110100" to "北京", "310100" to "上海", "440100" to "广州", "440300" to "深圳", "510100" to "成都", "330100" to "杭州")
    private val provinces = mapOf("110100" to "北京", "310100" to "上海", "440100" to "广东", "440300" to "广东", "510100" to "四川", "330100" to "浙江")
    private val products = listOf(Triple(1L, "月度会员", 1), Triple(2L, "季度会员", 3), Triple(3L, "年度会员", 12))
    private val prices = mapOf(1L to "30.00", 2L to "78.00", 3L to "268.00")
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Long>()
    private val posts = mutableListOf<JSONObject>()
    private val conversations = mutableListOf<Conversation>()
    private val orders = mutableListOf<JSONObject>()
    private val reports = mutableListOf<JSONObject>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    /** Chat uploads, under /uploads/chat/, and the conversation whose members alone may fetch them. */
    private val chatFiles = mutableMapOf<String, Conversation>()
    /** How often each upload has been fetched. */
    val downloads = mutableMapOf<String, Int>()
    /** Answers for the next request to each path, given as a gateway in front of the server would give them. */
    val gateway = mutableMapOf<String, MockResponse>()
    private val sockets = mutableMapOf<WebSocket, Long>()
    private var nextId = 1L
    private val server = MockWebServer()
    /** The official support account that /api/me names; nobody knows its password. */
    private val support = register("10000", UUID.randomUUID().toString(), "官方客服", "110100").getJSONObject("user").getLong("id")
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    /**
     * Starts on a free port of this machine and makes this JVM trust the server's certificate, for
     * OkHttp (trust store) and HttpsURLConnection alike. Returns the base the app should use.
     */
    fun start(): String {
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).addTrustedCertificate(certificate.certificate).build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("yujian-stub", certificate.certificate) }
        val file = File.createTempFile("yujian-stub", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stub".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HttpsURLConnection.setDefaultSSLSocketFactory(handshake.sslSocketFactory())
        server.useHttps(handshake.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("localhost"), 0)
        return "https://localhost:${server.port}"
    }

    /** Creates an account as /api/auth/register does; the start command uses it for its demo users. */
    @Synchronized fun register(phone: String, password: String, nickname: String, cityCode: String): JSONObject {
        require(phone.isNotBlank() && password.length >= 6) { "手机号或密码格式不正确" }
        require(users.none { it.phone == phone }) { "该手机号已注册" }
        require(cities.any { it.first == cityCode }) { "请选择所在城市" }
        val user = User(nextId++, phone, password, nickname.ifBlank { "用户${phone.takeLast(4)}" }, cityCode)
        users += user
        user.notifications += JSONObject().put("id", nextId++).put("title", "欢迎加入").put("content", "完善资料，认识同城的朋友").put("created_at", System.currentTimeMillis())
        return session(user)
    }

    /** Publishes a post for the user behind token, as POST /api/posts does. */
    @Synchronized fun publish(token: String, form: JSONObject): JSONObject = savePost(userOf(token), null, form)

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return JSONObject().put("token", token).put("user", brief(user))
    }

    private fun cityName(code: String) = cities.firstOrNull { it.first == code }?.second.orEmpty()
    private fun online(id: Long) = id in sockets.values
    private fun brief(user: User) = JSONObject().put("id", user.id).put("nickname", user.nickname).put("avatar", "").put("city_name", cityName(user.cityCode)).put("online", online(user.id))
    private fun postsBy(user: User) = posts.filter { it.getJSONObject("author").getLong("id") == user.id }
    private fun startOfToday() = System.currentTimeMillis().let { it - it % 86_400_000 }
    private fun userOf(token: String?): User = users.firstOrNull { it.id == tokens[token] } ?: throw Failure(401, "登录已过期，请重新登录")
    private fun user(id: Long): User = users.firstOrNull { it.id == id } ?: throw Failure(404, "用户不存在")

    private class Failure(val code: Int, message: String) : Exception(message)

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(Socket())
        gateway.remove(path)?.let { return it }
        return try {
            val body = if (request.getHeader("Content-Type")?.startsWith("application/json") == true) JSONObject(request.body.readUtf8()) else JSONObject()
            val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
            if (path.startsWith("/uploads/")) {
                chatFiles[path]?.let { conversation(userOf(token), it.id) }
                val (type, bytes) = files[path] ?: throw Failure(404, "文件不存在")
                downloads.merge(path, 1, Int::plus)
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            }
            if (path == "/api/conversations" && request.method == "GET") return conversationList(userOf(token), query["conversation_id"]?.toLongOrNull(), request.getHeader("If-None-Match"))
            val data = route(request.method!!, path, query, body, token, request)
            MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject().put("data", data).toString())
        } catch (failure: Failure) {
            error(failure.code, failure.message.orEmpty())
        } catch (invalid: IllegalArgumentException) {
            error(422, invalid.message.orEmpty())
        }
    }

    private fun error(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(JSONObject().put("error", JSONObject().put("message", message)).toString())

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, token: String?, request: RecordedRequest): Any {
        val parts = path.removePrefix("/api/").split('/')
        val id = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return when {
            method == "POST" && path == "/api/auth/register" -> register(body.optString("phone"), body.optString("password"), body.optString("nickname"), body.optString("city_code"))
            method == "POST" && path == "/api/auth/login" ->
                session(users.firstOrNull { it.phone == body.optString("phone") && it.password == body.optString("password") } ?: throw Failure(401, "手机号或密码错误"))
            path == "/api/agreements/current" -> JSONObject().put("version", "2026-01").put("title", "用户协议").put("content", "使用本服务即表示同意遵守社区规范，尊重他人，不发布违法内容。")
            path == "/api/app/bootstrap" -> JSONObject().put("min_version", 1).put("support_user_id", support)
            path == "/api/cities" -> JSONArray(cities.filter { query["q"].orEmpty() in it.second || it.second in query["q"].orEmpty() }.map { JSONObject().put("city_code", it.first).put("name", it.second).put("province", provinces[it.first]) })
            path == "/api/products" -> JSONArray(products.map { (pid, name, months) -> JSONObject().put("id", pid).put("name", name).put("price", prices[pid]).put("membership_months", months) })
            method == "GET" && path == "/api/posts" -> feed(query)
            method == "POST" && path == "/api/posts" -> savePost(userOf(token), null, body)
            parts[0] == "posts" && method == "PATCH" -> savePost(userOf(token), id, body)
            parts[0] == "posts" && method == "DELETE" -> { val mine = postsBy(userOf(token)); require(posts.removeIf { it.getLong("id") == id && it in mine }) { "帖子不存在" }; JSONObject() }
            parts[0] == "posts" || path.startsWith("/api/public/posts/") -> posts.firstOrNull { it.getLong("id") == (parts.last().toLongOrNull() ?: 0) } ?: throw Failure(404, "帖子不存在")
            path.startsWith("/api/public/users/") -> profile(user(parts[2].toLong()))
            parts[0] == "users" && parts.getOrNull(2) == "profile" -> { val me = userOf(token); val other = user(id); if (other.id != me.id) other.visitors.add(0, me.id to System.currentTimeMillis()); profile(other) }
            parts[0] == "users" && parts.getOrNull(2) == "reports" -> report(userOf(token), user(id), request)
            path == "/api/uploads" -> upload(userOf(token), request)
            path == "/api/me" -> account(userOf(token))
            path == "/api/me/posts" -> JSONObject().put("items", JSONArray(postsBy(userOf(token)).reversed()))
            path == "/api/me/album" && method == "POST" -> { val me = userOf(token); JSONObject().put("id", nextId++).put("url", store(request).first()).also { me.album += it } }
            path.startsWith("/api/me/album/") -> { val me = userOf(token); require(me.album.removeIf { it.getLong("id") == parts[2].toLong() }) { "照片不存在" }; JSONObject() }
            path == "/api/me/album" -> JSONObject().put("items", JSONArray(userOf(token).album))
            path == "/api/me/visitors" -> JSONObject().put("items", JSONArray(userOf(token).visitors.map { (who, at) -> JSONObject().put("user", brief(user(who))).put("visited_at", at) }))
            path == "/api/me/visitor-insights" -> insights(userOf(token))
            path == "/api/me/human-verification" -> { val me = userOf(token); require(store(request).isNotEmpty()) { "请拍摄照片" }; me.certification = "pending"; JSONObject().put("status", "pending") }
            path == "/api/notifications/history" -> JSONObject().put("items", JSONArray(userOf(token).notifications))
            path == "/api/notifications/read" -> {
                val ids = body.optString("ids").split(',').mapNotNull { it.trim().toLongOrNull() }
                userOf(token).notifications.filter { body.optBoolean("all") || it.getLong("id") in ids }.forEach { it.put("read", true) }
                JSONObject()
            }
            path == "/api/orders" && method == "POST" -> order(userOf(token), body.optLong("product_id"))
            path == "/api/orders" -> { val me = userOf(token); JSONObject().put("items", JSONArray(orders.filter { it.getLong("user_id") == me.id }.reversed())) }
            method == "POST" && path == "/api/conversations" -> openConversation(userOf(token), user(body.optLong("user_id")))
            parts[0] == "conversations" -> userOf(token).let { me -> conversationAction(method, parts.getOrNull(2), conversation(me, id), me, query, body) }
            method == "POST" && parts[0] == "messages" && parts.getOrNull(2) == "burn" -> burn(userOf(token), id)
            parts[0] == "tools" -> JSONObject().put("name", parts[1]).put("result", "不支持的工具：${parts[1]}")
            else -> throw Failure(404, "接口不存在：$method $path")
        }
    }

    private fun feed(query: Map<String, String>): JSONObject {
        val dayStart = startOfToday()
        val matching = posts.filter { post ->
            val author = user(post.getJSONObject("author").getLong("id"))
            (query["city"].isNullOrEmpty() || author.cityCode == query["city"] || post.optString("city_code") == query["city"]) &&
                (query["today"] != "1" || post.getLong("created_at") >= dayStart)
        }.sortedByDescending { it.getLong("id") }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val page = matching.drop(offset).take(limit)
        return JSONObject().put("items", JSONArray(page)).put("next_offset", if (offset + limit < matching.size) offset + limit else JSONObject.NULL)
    }

    private fun savePost(author: User, id: Long?, form: JSONObject): JSONObject {
        val content = form.optString("content").trim()
        val images = form.optJSONArray("images") ?: JSONArray()
        require(content.isNotEmpty() || images.length() > 0) { "内容不能为空" }
        val city = form.optString("city_code").ifEmpty { author.cityCode }
        val post = if (id == null) JSONObject().put("id", nextId++).put("created_at", System.currentTimeMillis()).also { posts += it }
            else postsBy(author).firstOrNull { it.getLong("id") == id } ?: throw Failure(404, "帖子不存在")
        return post.put("author", brief(author)).put("title", form.optString("title")).put("content", content).put("images", images)
            .put("city_code", city).put("city_name", form.optString("city_name").ifEmpty { cityName(city) })
    }

    private fun profile(user: User) = JSONObject().put("user", brief(user).put("age", 0).put("bio", "").put("cover", user.album.firstOrNull()?.optString("url").orEmpty()))
        .put("posts", JSONArray(postsBy(user)))

    private fun account(user: User) = brief(user).put("balance", 0).put("certification", user.certification)
        .put("support_user_id", support)

    private fun insights(user: User): JSONObject {
        val dayStart = startOfToday()
        val byCity = user.visitors.groupingBy { cityName(user(it.first).cityCode) }.eachCount()
        return JSONObject().put("total", user.visitors.size).put("today", user.visitors.count { it.second >= dayStart })
            .put("cities", JSONArray(byCity.map { (name, count) -> JSONObject().put("name", name).put("count", count) }))
    }

    private fun order(user: User, productId: Long): JSONObject {
        val product = products.firstOrNull { it.first == productId } ?: throw Failure(404, "商品不存在")
        val order = JSONObject().put("id", nextId++).put("user_id", user.id).put("product_name", product.second).put("price", prices[productId])
            .put("status", "unpaid").put("payment_message", "暂未开通在线支付，订单未付款").put("created_at", System.currentTimeMillis())
        orders += order
        return order
    }

    private fun report(from: User, target: User, request: RecordedRequest): JSONObject {
        val fields = mutableMapOf<String, String>()
        val images = store(request, fields, required = false)
        require(fields["reason"].orEmpty().isNotBlank()) { "请填写举报原因" }
        val report = JSONObject().put("id", nextId++).put("reporter_id", from.id).put("user_id", target.id).put("post_id", fields["post_id"]?.toLongOrNull() ?: 0)
            .put("reason", fields["reason"]).put("images", JSONArray(images)).put("status", "received")
        reports += report
        return report
    }

    /** Keeps each uploaded file part under /uploads/ and returns their paths; other parts go into fields. */
    private fun store(request: RecordedRequest, fields: MutableMap<String, String> = mutableMapOf(), required: Boolean = true): List<String> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        require(boundary.isNotEmpty()) { "表单格式不正确" }
        val stored = mutableListOf<String>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val bytes = part.body.readByteArray()
                if ("filename=" in disposition) {
                    val path = "/uploads/${nextId++}-${UUID.randomUUID()}"
                    files[path] = (part.headers["Content-Type"] ?: "application/octet-stream") to bytes
                    stored += path
                } else fields[name] = String(bytes)
            }
        }
        require(stored.isNotEmpty() || !required) { "请选择文件" }
        return stored
    }

    /** A chat upload moves under /uploads/chat/ and belongs to its conversation; others stay public. */
    private fun upload(me: User, request: RecordedRequest): JSONObject {
        val fields = mutableMapOf<String, String>()
        val path = store(request, fields).first()
        if (fields["purpose"] != "chat") return JSONObject().put("url", path)
        val conversation = conversation(me, fields["conversation_id"]?.toLongOrNull() ?: 0)
        val private = "/uploads/chat/" + path.removePrefix("/uploads/")
        files[private] = files.remove(path)!!
        chatFiles[private] = conversation
        return JSONObject().put("url", private)
    }

    private fun conversation(user: User, id: Long) = conversations.firstOrNull { it.id == id && user.id in it.members } ?: throw Failure(404, "会话不存在")

    private fun conversationJson(conversation: Conversation, me: User): JSONObject {
        val peer = user(conversation.members.first { it != me.id })
        val read = conversation.readUpTo[me.id] ?: 0
        return JSONObject().put("id", conversation.id).put("peer", brief(peer)).put("last_message", conversation.messages.lastOrNull() ?: JSONObject.NULL)
            .put("unread_count", conversation.messages.count { it.getLong("sender_uid") != me.id && it.getLong("id") > read })
            .put("pinned", me.id in conversation.pinned).put("updated_at", conversation.updatedAt)
    }

    private fun conversationList(me: User, id: Long?, etag: String?): MockResponse {
        val items = conversations.filter { me.id in it.members && (if (id == null) me.id !in it.hidden else it.id == id) }
            .sortedByDescending { it.updatedAt }.map { conversationJson(it, me) }
        val body = JSONObject().put("data", JSONArray(items)).toString()
        val tag = "\"${Integer.toHexString(body.hashCode())}\""
        if (id == null && etag == tag) return MockResponse().setResponseCode(304).setHeader("ETag", tag)
        return MockResponse().setHeader("Content-Type", "application/json").setHeader("ETag", tag).setBody(body)
    }

    private fun openConversation(me: User, peer: User): JSONObject {
        require(peer.id != me.id) { "不能和自己聊天" }
        val conversation = conversations.firstOrNull { it.members.toSet() == setOf(me.id, peer.id) }
            ?: Conversation(nextId++, listOf(me.id, peer.id)).also { conversations += it }
        conversation.hidden.remove(me.id)
        return conversationJson(conversation, me)
    }

    private fun conversationAction(method: String, action: String?, conversation: Conversation, me: User, query: Map<String, String>, body: JSONObject): Any = when {
        action == null && method == "PATCH" -> {
            if (body.optBoolean("pinned")) conversation.pinned += me.id else conversation.pinned -= me.id
            conversationJson(conversation, me)
        }
        action == null && method == "DELETE" -> { conversation.hidden += me.id; JSONObject() }
        action == "read" -> { conversation.readUpTo[me.id] = conversation.messages.lastOrNull()?.getLong("id") ?: 0; JSONObject() }
        action == "messages" && method == "POST" -> send(me, conversation, body)
        action == "messages" -> {
            val before = query["before"]?.toLongOrNull()
            val since = query["since"]?.toLongOrNull()
            val until = query["until"]?.toLongOrNull()
            val matching = conversation.messages.filter { message ->
                (before == null || message.getLong("id") < before) &&
                    (since == null || message.getLong("created_at") >= since) && (until == null || message.getLong("created_at") <= until)
            }.reversed()
            JSONObject().put("items", JSONArray(matching.take(PAGE))).put("has_more", matching.size > PAGE)
        }
        else -> throw Failure(404, "接口不存在")
    }

    private fun send(me: User, conversation: Conversation, body: JSONObject): JSONObject {
        val type = body.optString("message_type", "text")
        require(type in setOf("text", "image", "video")) { "不支持的消息类型" }
        require(body.optString("content").isNotBlank()) { "消息不能为空" }
        // A picture or video is JSON text: {"url": <uploaded path>, "burn_after_read": <flag>}.
        require(type == "text" || media(body).optString("url").isNotBlank()) { "媒体消息格式不正确" }
        val clientId = body.optString("client_id")
        conversation.messages.firstOrNull { clientId.isNotEmpty() && it.optString("client_id") == clientId }?.let { return it }
        val message = JSONObject().put("id", nextId++).put("conversation_id", conversation.id).put("sender_uid", me.id)
            .put("recipient_uid", conversation.members.first { it != me.id }).put("message_type", type).put("content", body.optString("content")).put("burned", false)
            .put("client_id", clientId).put("created_at", System.currentTimeMillis())
        conversation.messages += message
        conversation.updatedAt = message.getLong("created_at")
        conversation.hidden.clear()
        broadcast(conversation.members, "message.created", message)
        return message
    }

    private fun burn(me: User, id: Long): JSONObject {
        val message = conversations.filter { me.id in it.members }.flatMap { it.messages }.firstOrNull { it.getLong("id") == id } ?: throw Failure(404, "消息不存在")
        val url = media(message).optString("url")
        require(media(message).optBoolean("burn_after_read") && message.getLong("sender_uid") != me.id) { "该消息不能焚毁" }
        files.remove(url)
        chatFiles.remove(url)
        return message.put("burned", true).put("content", "")
    }

    private fun media(message: JSONObject) = runCatching { JSONObject(message.optString("content")) }.getOrDefault(JSONObject())

    private fun broadcast(to: Collection<Long>, type: String, data: JSONObject) {
        val event = JSONObject().put("type", type).put("data", data).toString()
        sockets.filterValues { it in to }.keys.forEach { it.send(event) }
    }

    /** One app connection: it must authenticate first; its presence is told to everyone else. */
    private inner class Socket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@ApiServer) {
            val message = runCatching { JSONObject(text) }.getOrNull()
            if (message?.optString("type") != "auth") return@synchronized
            val id = tokens[message.optString("token")] ?: run { webSocket.close(4401, "unauthorized"); return@synchronized }
            val others = users.map { it.id }.filter { it != id }
            sockets[webSocket] = id
            webSocket.send(JSONObject().put("type", "ready").put("data", JSONObject().put("onlineUserIds", JSONArray(sockets.values.distinct()))).toString())
            broadcast(others, "presence.changed", JSONObject().put("userId", id).put("online", true))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(this@ApiServer) {
            val id = sockets.remove(webSocket) ?: return@synchronized
            if (!online(id)) broadcast(users.map { it.id }, "presence.changed", JSONObject().put("userId", id).put("online", false))
        }
    }

    private companion object {
        const val PAGE = 30
    }
}
