/*
 * Wraps one fixed API host: JSON requests, multipart uploads, a conversation list revalidated by
 * ETag, the chat WebSocket, and media downloads that carry a token. GET responses go through a
 * shared PageResponseCache keyed by token. Each successful non-GET request then drops the cached
 * paths it may have changed, so later reads fetch again. The upload client copies the chat
 * client's settings. Images are fetched over HttpsURLConnection, capped in size, checked for a
 * complete container and decoded to at most 2048 pixels per side, and public page images sit in
 * their own bitmap LruCache.
 */
package top.pelsator.yujian

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.math.max
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists a JSONArray's object entries; null arrays and non-object entries yield nothing.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

object Api {
    /**
     * BuildConfig.API_BASE, unless the yujian.api.base system property points the app elsewhere.
     */
    private val base = System.getProperty("yujian.api.base") ?: BuildConfig.API_BASE

    /**
     * Ceiling on encoded image bytes (16 MiB), checked against Content-Length and again while
     * streaming.
     */
    private const val APP_IMAGE_TRANSPORT_LIMIT_BYTES = 16L * 1024 * 1024
    /**
     * Longest side a decoded bitmap may have; larger sources are scaled down in decodeImage.
     */
    private const val MAX_DECODED_SIDE = 2048

    /**
     * GET response cache; entries are dropped after writes, on a 401 and by clearSessionPages.
     */
    private val pages = PageResponseCache()
    /**
     * The budget is in KiB because sizeOf divides allocationByteCount by 1024, giving about 16
     * MiB; max(1, …) makes every entry cost at least one unit. A 1024×1024 ARGB_8888 bitmap is 4
     * MiB, or 4096 units, so four of them fill the cache.
     */
    private val pageImages = object : LruCache<String, Bitmap>(16 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = max(1, value.allocationByteCount / 1024)
    }

    /**
     * With redirects off, a 3xx comes back as an unsuccessful response, which callers here turn
     * into an ApiException or null. The 20-second ping keeps the WebSocket alive and detects a
     * dead link.
     */
    private val chatClient = OkHttpClient.Builder()
        .followRedirects(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Derived with newBuilder, so it keeps the no-redirect rule and ping interval and adds
     * 60-second read and write timeouts for large bodies.
     */
    private val uploadClient: OkHttpClient = chatClient.newBuilder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun openChat(listener: WebSocketListener): WebSocket =
        chatClient.newWebSocket(Request.Builder().url("$base/ws").build(), listener)

    /**
     * items is null only after a 304; etag is then the value the caller sent.
     */
    data class ConversationResponse(val items: List<JSONObject>?, val etag: String?)

    /**
     * A cancel may arrive before the Call exists: cancel sets a flag that attach checks, so a
     * cancel that runs first still stops the call once it is attached. Both methods are
     * synchronized, so the flag and the call are read together.
     */
    class UploadControl {
        private var call: Call? = null
        private var canceled = false
        @Synchronized fun attach(next: Call) {
            call = next
            if (canceled) next.cancel()
        }
        @Synchronized fun cancel() {
            canceled = true
            call?.cancel()
        }
    }

    fun upload(path: String, resolver: ContentResolver, uri: Uri, token: String, conversationId: Long = 0, purpose: String = "", control: UploadControl? = null, progress: ((Int) -> Unit)? = null): JSONObject =
        uploadFiles(path, resolver, listOf(uri), token, conversationId, purpose, control, progress)

    /**
     * Reason and post_id are sent as extra text fields; there is no progress callback or cancel
     * control.
     */
    fun submitReport(userId: Long, postId: Long, resolver: ContentResolver, reason: String, images: List<Uri>, token: String): JSONObject =
        uploadFiles("/api/users/$userId/reports", resolver, images, token, fields = mapOf("reason" to reason, "post_id" to postId.toString()))

    fun submitHumanVerification(resolver: ContentResolver, files: List<Uri>, token: String): JSONObject =
        uploadFiles("/api/me/human-verification", resolver, files, token)

    private fun uploadFiles(path: String, resolver: ContentResolver, files: List<Uri>, token: String, conversationId: Long = 0, purpose: String = "", control: UploadControl? = null, progress: ((Int) -> Unit)? = null, fields: Map<String, String> = emptyMap()): JSONObject {
        // Sent as a header on every upload and repeated as a form field only for conversation
        // uploads.
        val idempotencyKey = UUID.randomUUID().toString()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        files.forEach { uri ->
            val suppliedName = uri.lastPathSegment.orEmpty().substringAfterLast('/').substringAfterLast(':')
            val fileName = suppliedName.ifBlank { "media" }
            body.addFormDataPart("file", fileName, fileBody(resolver, uri, progress))
        }
        if (purpose.isNotEmpty()) body.addFormDataPart("purpose", purpose)
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        if (conversationId > 0) {
            body.addFormDataPart("conversation_id", conversationId.toString())
            body.addFormDataPart("idempotency_key", idempotencyKey)
        }
        val request = Request.Builder().url("$base$path")
            .header("Authorization", "Bearer $token")
            .header("Idempotency-Key", idempotencyKey)
            .post(body.build()).build()
        val call = uploadClient.newCall(request)
        // Attached before the blocking execute, so another thread can abort the call while it
        // runs.
        control?.attach(call)
        call.execute().use { response ->
            val text = response.body?.string()
            val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (!response.isSuccessful || json == null) {
                // Message order: error.message, then a top-level message, then a generic text with
                // the HTTP code.
                val message = json?.optJSONObject("error")?.optString("message").orEmpty()
                    .ifBlank { json?.optString("message").orEmpty() }
                    .ifBlank { "上传失败（HTTP ${response.code}）" }
                throw ApiException(response.code, message)
            }
            // A success must carry a "data" object; getJSONObject throws if it is missing.
            return json.getJSONObject("data")
        }
    }

    private fun fileBody(resolver: ContentResolver, uri: Uri, progress: ((Int) -> Unit)?): RequestBody {
        // The size is looked up only when progress is wanted; -1 (also the result when the
        // descriptor cannot be opened) marks the length as unknown.
        val length = if (progress == null) -1L else runCatching {
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        return object : RequestBody() {
            // MIME type comes from the resolver; null leaves the part with no Content-Type.
            override fun contentType() = resolver.getType(uri)?.toMediaTypeOrNull()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened inside writeTo, so each write of the body reads the file
                // again.
                val input = resolver.openInputStream(uri) ?: error("无法读取选中的文件")
                input.source().use { source ->
                    if (progress == null) {
                        sink.writeAll(source)
                    } else if (length > 0) {
                        val buffer = Buffer()
                        var sent = 0L
                        var lastReported = -1
                        while (true) {
                            val read = source.read(buffer, 8192)
                            if (read == -1L) break
                            sink.write(buffer, read)
                            sent += read
                            // With length 200000, after three 8192-byte reads sent is 24576 and
                            // percent is 12. coerceIn caps the value at 100 if the file is larger
                            // than reported, and a callback fires only when the value changes.
                            val percent = ((sent * 100) / length).coerceIn(0, 100).toInt()
                            if (percent != lastReported) progress(percent)
                            lastReported = percent
                        }
                    } else {
                        sink.writeAll(source)
                    }
                }
            }
        }
    }

    /**
     * Whether the loader lambda runs is decided by PageResponseCache, which also receives fresh;
     * the lambda does the network GET.
     */
    fun get(path: String, query: Map<String, String> = emptyMap(), token: String = "", fresh: Boolean = false): Any =
        pages.get(path, query, token, fresh) { request("GET", path, query = query, token = token) }

    fun invalidatePages(token: String, vararg paths: String) = pages.invalidate(token, *paths)

    fun cachedAccount(token: String): JSONObject? = pages.cached("/api/me", token)

    /**
     * An empty token is skipped, so invalidate is never called with "" from here.
     */
    fun clearSessionPages(token: String) {
        if (token.isNotEmpty()) pages.invalidate(token)
    }

    fun conversations(token: String, id: Long? = null, etag: String? = null): ConversationResponse {
        val url = if (id == null) "$base/api/conversations" else "$base/api/conversations?conversation_id=$id"
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token")
        // Only the full list is requested conditionally; a single conversation is always fetched
        // in full.
        if (id == null && !etag.isNullOrBlank()) request.header("If-None-Match", etag)
        chatClient.newCall(request.build()).execute().use { response ->
            if (response.code == 304 && id == null) return ConversationResponse(null, etag)
            val json = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (!response.isSuccessful || json == null) throw ApiException(response.code, json?.optJSONObject("error")?.optString("message").orEmpty().ifBlank { "会话读取失败" })
            // The new ETag comes from the response header and is null if the server sends none.
            return ConversationResponse(json.getJSONArray("data").objects(), response.header("ETag"))
        }
    }

    /**
     * Maps a written path to cached paths that may now be stale. The /api/me/activity case comes
     * first so the /api/me/ prefix rule does not catch it. A write to /api/posts/7 drops this
     * token's /api/me/posts, /api/me and /api/users/ entries and also the anonymous
     * /api/public/posts/ entries.
     */
    private fun invalidateAfterWrite(path: String, token: String) {
        when {
            path == "/api/me/activity" -> Unit
            path.startsWith("/api/me/") -> pages.invalidate(token, "/api/me", "/api/users/")
            path == "/api/posts" || path.startsWith("/api/posts/") -> {
                pages.invalidate(token, "/api/me/posts", "/api/me", "/api/users/")
                pages.invalidate("", "/api/public/posts/")
            }
            path == "/api/orders" || path.startsWith("/api/orders/") -> pages.invalidate(token, "/api/orders", "/api/me")
            path.startsWith("/api/notifications/") -> pages.invalidate(token, "/api/notifications/history")
        }
    }

    fun request(method: String, path: String, body: JSONObject? = null, query: Map<String, String> = emptyMap(), token: String = "", requestId: String = UUID.randomUUID().toString()): Any {
        // Uri.Builder encodes each query name and value.
        val url = Uri.parse("$base$path").buildUpon()
            .apply { query.forEach { (name, value) -> appendQueryParameter(name, value) } }
            .build()
        val media = "application/json; charset=utf-8".toMediaTypeOrNull()
        // POST, PUT and PATCH with no JSON get an empty body, because OkHttp requires a body for
        // those methods.
        val requestBody = body?.toString()?.toRequestBody(media)
            ?: when (method) {
                "POST", "PUT", "PATCH" -> ByteArray(0).toRequestBody()
                else -> null
            }
        val request = Request.Builder().url(url.toString()).method(method, requestBody)
            .header("Accept", "application/json")
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        // The default requestId is new on each call; passing the same requestId again sends the
        // same key.
        if (method != "GET") request.header("Idempotency-Key", requestId)
        chatClient.newCall(request.build()).execute().use { response ->
            val text = response.body?.string()
            // A body that cannot be parsed is treated like a missing one and ends as an
            // ApiException.
            val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (!response.isSuccessful || json == null) {
                // A 401 drops every cached page for this token.
                if (response.code == 401 && token.isNotEmpty()) pages.invalidate(token)
                val message = json?.optJSONObject("error")?.optString("message").orEmpty()
                throw ApiException(response.code, message.ifBlank { "请求失败（HTTP ${response.code}）" })
            }
            // json.get throws if "data" is absent, and invalidation runs only after it, so a
            // failed write leaves the caches as they were.
            val data = json.get("data")
            if (method != "GET") invalidateAfterWrite(path, token)
            return data
        }
    }

    // Relative paths are resolved against the API host; absolute URLs must already point at it.
    fun mediaUrl(path: String): String? = when {
        // "/uploads/a.png" becomes base plus path; a path starting with "//" or containing a
        // backslash is rejected.
        path.startsWith("/") &&
            !path.startsWith("//") &&
            !path.contains('\\') -> "$base$path"

        path.startsWith("$base/") && !path.contains('\\') -> path

        else -> null
    }

    /**
     * The token goes only to URLs on the API host, never to other hosts.
     */
    fun mediaHeaders(url: String, token: String): Map<String, String> =
        if (token.isNotEmpty() && url.startsWith("$base/")) mapOf("Authorization" to "Bearer $token") else emptyMap()

    // Downloads a private video of at most 20 MiB and hands the stream to the chat media cache.
    fun privateVideoBytes(source: String, token: String): ByteArray? {
        val url = mediaUrl(source) ?: return null
        val request = Request.Builder().url(url)
        mediaHeaders(url, token).forEach { (name, value) -> request.header(name, value) }
        chatClient.newCall(request.build()).execute().use { response ->
            val body = response.body ?: return null
            // An unknown length (-1) passes this check, so the size limit then rests on
            // ChatMediaCache.readPrivateVideo.
            if (!response.isSuccessful || body.contentLength() > 20_971_520L) return null
            return body.byteStream().use(ChatMediaCache::readPrivateVideo)
        }
    }

    // Fetch a decoded bitmap only; the encoded bytes stay in memory.
    fun image(path: String, token: String = "", onProgress: ((Int?) -> Unit)? = null): Bitmap? {
        val url = mediaUrl(path) ?: return null
        // Only an IOException triggers the second attempt, and a second failure propagates.
        return try {
            fetchImage(url, token, onProgress)
        } catch (_: IOException) {
            // Retry once on any I/O failure.
            fetchImage(url, token, onProgress)
        }
    }

    private fun fetchImage(
        source: String,
        token: String,
        onProgress: ((Int?) -> Unit)?
    ): Bitmap {
        val connection = connect(source)
        try {
            // A redirect is not followed, so any non-200 code, 3xx included, fails below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // Identity encoding keeps Content-Length equal to the bytes read, which the
            // completeness check below compares.
            connection.setRequestProperty("Accept-Encoding", "identity")
            mediaHeaders(source, token).forEach(connection::setRequestProperty)
            if (connection.responseCode != 200) throw IOException("图片下载失败")
            val expectedSize = connection.contentLengthLong
            if (expectedSize > APP_IMAGE_TRANSPORT_LIMIT_BYTES) throw IOException("图片文件过大")
            // Preallocates the Content-Length when it lies in 1..limit, otherwise 32 KiB.
            val encoded = ByteArrayOutputStream(expectedSize.takeIf {
                it in 1..APP_IMAGE_TRANSPORT_LIMIT_BYTES
            }?.toInt() ?: 32 * 1024)
            var reported = 0
            // null tells the caller the progress is indeterminate.
            if (onProgress != null) onProgress(if (expectedSize > 0) 0 else null)
            connection.inputStream.use { stream ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // Enforce an always-known ceiling even when the server omits Content-Length.
                    if (encoded.size().toLong() + count.toLong() > APP_IMAGE_TRANSPORT_LIMIT_BYTES) throw IOException("图片文件过大")
                    encoded.write(buffer, 0, count)
                    if (expectedSize > 0 && onProgress != null) {
                        // Capped at 99, so 100 is never reported from here, and reported only in
                        // steps of at least 5. With expectedSize 1,000,000, the first 32 KiB read
                        // gives 3 (not reported) and the second gives 6 (reported).
                        val percent = (encoded.size().toLong() * 100L / expectedSize).toInt().coerceAtMost(99)
                        if (percent - reported >= 5) {
                            reported = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            // An unknown length (-1) skips this check; a known one must match the bytes read
            // exactly.
            if (expectedSize >= 0 && encoded.size().toLong() != expectedSize) throw IOException("图片传输不完整")
            val raw = encoded.toByteArray()
            // null rejects the bytes as incomplete; a smaller length trims trailing bytes before
            // decoding.
            val containerLength = ImageContents.completeContainerLength(raw) ?: throw IOException("图片文件不完整")
            val screened = if (containerLength == raw.size) raw else raw.copyOf(containerLength)
            return decodeImage(screened)
        } finally {
            // Runs on every path, including size, status and decode failures.
            connection.disconnect()
        }
    }

    private fun decodeImage(bytes: ByteArray): Bitmap {
        // API 28 and up use ImageDecoder, while older versions use BitmapFactory with power-of-two
        // sampling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // Fail instead of returning a partially decoded image.
                decoder.setOnPartialImageListener { false }
                val width = info.size.width
                val height = info.size.height
                val largestSide = max(width, height)
                if (largestSide > MAX_DECODED_SIDE) {
                    // A 4000×3000 source targets 2048×1536; Long math avoids overflow, and
                    // coerceAtLeast keeps very thin images at least one pixel wide.
                    decoder.setTargetSize(
                        (width.toLong() * MAX_DECODED_SIDE / largestSide).toInt().coerceAtLeast(1),
                        (height.toLong() * MAX_DECODED_SIDE / largestSide).toInt().coerceAtLeast(1)
                    )
                }
            }
        }
        // The bounds pass reads only the header; an undecodable image leaves non-positive
        // dimensions.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("图片无法解码")
        var sample = 1
        val largestSide = max(bounds.outWidth, bounds.outHeight)
        // For a 5000-pixel side, 5000 and 2500 exceed 2048, so sample stops at 4 and the result is
        // 1250 pixels, which can be well under the limit.
        while (largestSide / sample > MAX_DECODED_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = sample
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IOException("图片无法解码")
    }

    // Returns a cached public page image without issuing a request.
    fun cachedPageImage(path: String, token: String = ""): Bitmap? {
        val url = mediaUrl(path) ?: return null
        // Requests with a token and chat uploads are never served from the page cache.
        return if (token.isNotEmpty() || Uri.parse(url).path.orEmpty().startsWith("/uploads/chat/")) {
            null
        } else {
            pageImages.get(url)
        }
    }

    fun pageImage(path: String, token: String = ""): Bitmap? {
        val url = mediaUrl(path) ?: return null
        if (token.isNotEmpty() || Uri.parse(url).path.orEmpty().startsWith("/uploads/chat/")) return image(path, token)
        // Public images are cached by full URL and fetched without a token; two misses at once
        // both download.
        return pageImages.get(url) ?: image(path)?.also { pageImages.put(url, it) }
    }

    /**
     * The cast requires an https URL, which mediaUrl always yields because base is https; the
     * timeouts are 8 s to connect and 10 s per read.
     */
    private fun connect(source: String): HttpsURLConnection =
        (URL(source).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
        }
}
