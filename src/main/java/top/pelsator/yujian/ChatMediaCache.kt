/*
 * Caches chat images and videos in three tiers: an in-memory bitmap LRU, a disk directory of
 * compressed bitmaps trimmed to 48 MiB, and a media3 SimpleCache for video bytes. Burn-after-read
 * media stays in memory only, under "burn-" keys. forgetPrivate leaves a tombstone so later
 * remember calls cannot restore a forgotten key. prefetchMessage parses a message, derives its key
 * through key and downloads on a two-thread pool, with inFlight stopping duplicate work.
 * forgetConversation clears every tier for one conversation.
 */
package top.pelsator.yujian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.LruCache
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object ChatMediaCache {
    private const val bitmapDiskLimit = 48L * 1024 * 1024
    /**
     * The budget is 12 * 1024 units and sizeOf counts kilobytes, so the cap is about 12 MiB. A
     * 1000x1000 ARGB bitmap of 4,000,000 bytes counts as 3906 units, and tiny bitmaps still count
     * as at least 1.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(12 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = (value.allocationByteCount / 1024).coerceAtLeast(1)
    }
    private val prefetch = Executors.newFixedThreadPool(2)
    /**
     * Holds the cache keys of running prefetches. A failed add means that media is already queued,
     * and the prefetch task's finally block removes the key again.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    // Live private-media tombstones prevent an in-flight read from repopulating after forget.
    private val burnedKeys = LruCache<String, Boolean>(256)
    /**
     * With a max size of 1 and the default per-entry size, only one private video's bytes are
     * held; each put evicts the previous one.
     */
    private val privateVideos = LruCache<String, ByteArray>(1)
    const val privateVideoLimit = 20 * 1024 * 1024
    /**
     * Created lazily by video() and read only under its lock.
     */
    private var videoCache: SimpleCache? = null

    /**
     * Yields a 64-character lowercase hex string that is safe to use directly as a disk file name
     * and a cache key.
     */
    private fun legacyKey(viewer: Long, account: Long, conversation: Long, url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$viewer:$account:$conversation:$url".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun conversationPrefix(viewer: Long, account: Long, conversation: Long) =
        "chat-$viewer-$account-$conversation-"

    /**
     * With conversation 7 and url "image:a.png" the result is "chat-<viewer>-<account>-7-" plus
     * the hash. A conversation of 0 or any other url scheme gives the bare hash, which
     * forgetConversation can match only through history.
     */
    fun key(viewer: Long, account: Long, conversation: Long, url: String): String {
        val legacy = legacyKey(viewer, account, conversation, url)
        if (conversation <= 0L || !(url.startsWith("image:") || url.startsWith("video:"))) return legacy
        return conversationPrefix(viewer, account, conversation) + legacy
    }

    @Synchronized
    fun forgetConversation(context: Context, viewer: Long, account: Long, conversation: Long, history: List<JSONObject>) {
        val prefix = conversationPrefix(viewer, account, conversation)
        // Rebuilds bare hash keys from history so that entries stored without the prefix are still
        // found. Images hash the raw url and videos hash the Api.mediaUrl result, as
        // prefetchMessage does. Unparseable content and null media urls are skipped.
        val historical = history.mapNotNull { message ->
            val type = message.optString("message_type")
            val content = runCatching { JSONObject(message.optString("content")) }.getOrNull()
                ?: return@mapNotNull null
            when (type) {
                "image" -> legacyKey(
                    viewer,
                    account,
                    conversation,
                    "image:${content.optString("url")}",
                )
                "video" -> Api.mediaUrl(content.optString("url"))?.let {
                    legacyKey(viewer, account, conversation, "video:$it")
                }
                else -> null
            }
        }.toSet()
        val keys = mutableSetOf<String>()
        // Strips the frame and burn prefixes so that thumbnails and burn variants match the same
        // key.
        fun affects(key: String) =
            key.removePrefix("frame-").removePrefix("burn-").let {
                it.startsWith(prefix) || it in historical
            }
        // Keys are taken from a snapshot copy so that removal does not change the map being
        // filtered.
        keys += bitmaps.snapshot().keys.filter(::affects)
        keys.forEach(bitmaps::remove)
        keys.clear()
        keys += privateVideos.snapshot().keys.filter(::affects)
        // forgetPrivate is used here so that tombstones stop a running prefetch from putting these
        // videos back.
        keys.forEach(::forgetPrivate)
        // Disk file names are the cache keys, so the same predicate selects them.
        bitmapDirectory(context).listFiles()?.filter { it.isFile && affects(it.name) }?.forEach(File::delete)
        // Errors from opening or clearing the video cache are swallowed after the memory and disk
        // entries are already gone.
        runCatching {
            video(context)?.let { cache ->
                cache.keys.filter(::affects).forEach(cache::removeResource)
            }
        }
    }

    fun inMemory(key: String): Bitmap? = bitmaps.get(key)

    @Synchronized
    fun rememberPrivate(key: String, bitmap: Bitmap) {
        // The tombstone check and the put share a lock with forgetPrivate, so a forget that
        // happens first always wins.
        if (burnedKeys.get(key) != true) bitmaps.put(key, bitmap)
    }

    @Synchronized
    fun forgetPrivate(key: String) {
        // burnedKeys holds 256 entries, so a tombstone is evicted after 256 newer ones and its key
        // could be stored again.
        burnedKeys.put(key, true)
        bitmaps.remove(key)
        privateVideos.remove(key)
    }

    fun privateVideo(key: String): ByteArray? = privateVideos.get(key)

    @Synchronized
    fun rememberPrivateVideo(key: String, bytes: ByteArray) {
        if (burnedKeys.get(key) != true) privateVideos.put(key, bytes)
    }

    @Throws(IOException::class)
    fun readPrivateVideo(input: InputStream): ByteArray? {
        val buffer = ByteArray(32 * 1024)
        val output = ByteArrayOutputStream()
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > privateVideoLimit) return null
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    fun forgetBurnMessage(viewer: Long, conversation: Long, message: JSONObject) {
        val content = runCatching { JSONObject(message.optString("content")) }.getOrNull() ?: return
        val rawUrl = content.optString("url")
        val video = message.optString("message_type") == "video"
        val mediaUrl = if (video) Api.mediaUrl(rawUrl) else rawUrl
        val resourceKey = if (video) "video:$mediaUrl" else "image:$mediaUrl"
        // Any account might have stored the media, so the viewer, sender and recipient are all
        // tried. A missing uid reads as 0, and distinct drops repeats.
        listOf(viewer, message.optLong("sender_uid"), message.optLong("recipient_uid"))
            .distinct()
            .forEach { account ->
                forgetPrivate("burn-" + key(viewer, account, conversation, resourceKey))
            }
    }

    /**
     * Checks memory and then disk. A decoded file gets a fresh modification time so trim treats it
     * as recently used, and it is promoted to memory. A file that cannot be decoded is deleted.
     * The early return leaves read itself, because runCatching is inline.
     */
    @Synchronized fun read(context: Context, key: String): Bitmap? {
        bitmaps.get(key)?.let { return it }
        return runCatching {
            val file = File(bitmapDirectory(context), key)
            if (!file.isFile) return null
            BitmapFactory.decodeFile(file.path)?.also {
                file.setLastModified(System.currentTimeMillis())
                bitmaps.put(key, it)
            } ?: run {
                file.delete()
                null
            }
        }.getOrNull()
    }

    @Synchronized fun write(context: Context, key: String, bitmap: Bitmap) {
        // The bitmap stays in memory even if the disk write below fails.
        bitmaps.put(key, bitmap)
        runCatching {
            val directory = bitmapDirectory(context)
            if (!directory.isDirectory && !directory.mkdirs()) return
            val target = File(directory, key)
            // Writes to a temporary file and renames it, so read never decodes a partial file.
            // After a successful rename the finally block's delete finds nothing to remove.
            val temporary = File.createTempFile("bitmap-", ".tmp", directory)
            try {
                // Lossless WebP where available, PNG otherwise.
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSLESS
                } else {
                    Bitmap.CompressFormat.PNG
                }
                val written = temporary.outputStream().use { bitmap.compress(format, 100, it) }
                // trim runs only after a file has actually been added.
                if (written && temporary.renameTo(target)) trim(directory)
            } finally {
                temporary.delete()
            }
        }
    }

    /**
     * Opens a single SimpleCache per process, since media3 allows one instance per cache folder. A
     * failed open returns null and is tried again on the next call. The evictor keeps the least
     * recently used content within 128 MiB.
     */
    @Synchronized fun video(context: Context): SimpleCache? {
        videoCache?.let { return it }
        val application = context.applicationContext
        return runCatching {
            SimpleCache(File(application.cacheDir, "chat-video-playback"), LeastRecentlyUsedCacheEvictor(128L * 1024 * 1024), StandaloneDatabaseProvider(application))
                .also { videoCache = it }
        }.getOrNull()
    }

    @Throws(IOException::class)
    fun cacheVideo(context: Context, key: String, source: Uri, headers: Map<String, String> = emptyMap()) {
        val cache = video(context) ?: return
        // An unknown length is negative, so only a known and fully cached length skips the
        // download.
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        if (length > 0 && cache.isCached(key, 0, length)) return
        val upstream = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        // CacheWriter.cache() blocks and stores the stream under the given key, so playback that
        // uses the same key reads from the cache. IOExceptions reach the caller.
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, upstream))
            .createDataSourceForDownloading()
            .let { dataSource ->
                CacheWriter(dataSource, DataSpec.Builder().setUri(source).setKey(key).build(), null, null).cache()
            }
    }

    fun prefetchMessage(context: Context, viewer: Long, token: String, message: JSONObject?) {
        // Returns early, doing nothing, for a missing viewer or token, an unsupported type,
        // unparseable content, a null media url or a non-positive conversation.
        if (viewer <= 0 || token.isEmpty() || message == null) return
        val type = message.optString("message_type")
        if (type != "image" && type != "video") return
        val content = runCatching { JSONObject(message.optString("content")) }.getOrNull() ?: return
        val burn = content.optBoolean("burn_after_read")
        val configuredUrl = content.optString("url")
        val remote = Api.mediaUrl(configuredUrl) ?: return
        val conversation = message.optLong("conversation_id").takeIf { it > 0 } ?: return
        val rawKey = (if (type == "image") "image:$configuredUrl" else "video:$remote")
        // Prefetched media is keyed with the viewer as the account.
        val account = viewer
        val plain = key(viewer, account, conversation, rawKey)
        val cacheKey = if (burn) "burn-$plain" else plain
        if (!inFlight.add(cacheKey)) return
        val application = context.applicationContext
        prefetch.execute {
            try {
                // Burn media is kept only in memory and never written to disk.
                if (burn) {
                    if (inMemory(cacheKey) == null) {
                        (if (type == "image") Api.image(configuredUrl, token) else ChatVideoFrame.remote(remote, Api.mediaHeaders(remote, token)).bitmap)
                            ?.let { rememberPrivate(cacheKey, it) }
                    }
                    // The tombstone is checked before the large download to skip work, and
                    // rememberPrivateVideo checks it again afterwards.
                    if (type == "video" && privateVideo(cacheKey) == null && burnedKeys.get(cacheKey) != true) {
                        Api.privateVideoBytes(remote, token)?.let { rememberPrivateVideo(cacheKey, it) }
                    }
                } else if (type == "image") {
                    if (read(application, cacheKey) == null) {
                        Api.image(configuredUrl, token)?.let { write(application, cacheKey, it) }
                    }
                } else {
                    val headers = Api.mediaHeaders(remote, token)
                    // The thumbnail is stored under a frame key, and a failure to get it still
                    // lets the video bytes be cached.
                    val frameKey = "frame-$cacheKey"
                    if (read(application, frameKey) == null) {
                        runCatching {
                            ChatVideoFrame.remote(remote, headers).bitmap?.let {
                                write(application, frameKey, it)
                            }
                        }
                    }
                    cacheVideo(application, cacheKey, Uri.parse(remote), headers)
                }
            } catch (_: Exception) {
            } finally {
                // Exceptions are dropped, and the key is always released so a later prefetch can
                // retry.
                inFlight.remove(cacheKey)
            }
        }
    }

    private fun bitmapDirectory(context: Context) = File(context.cacheDir, "chat-bitmap")

    // Deletes the least recently used files until the directory fits the disk limit.
    private fun trim(directory: File) {
        // Files of 30, 15 and 10 MiB total 55 MiB, which is over the 48 MiB limit. Deleting the
        // oldest, the 30 MiB file, leaves 25 MiB and stops the loop. A failed delete leaves the
        // remaining total unchanged, so the next oldest file is tried.
        val files = directory.listFiles()?.filter { it.isFile }.orEmpty()
        var remaining = files.sumOf { it.length() }
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (remaining <= bitmapDiskLimit) return
            val length = file.length()
            if (file.delete()) remaining -= length
        }
    }
}
