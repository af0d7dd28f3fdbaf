/*
 * Keeps JSON responses in memory, keyed by path, query and token, with a lifetime set per path,
 * and paths without a lifetime skip the cache. get returns a young entry, or else runs fetch under
 * one of 32 striped locks so identical concurrent requests wait and reuse the first result, then
 * stores its text. invalidate removes entries and bumps a revision so fetches already running do
 * not store their result. Entry count and total characters are capped, and the least recently used
 * entries are evicted first.
 */
package top.pelsator.yujian

import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class PageResponseCache {
    private data class Key(val path: String, val query: Map<String, String>, val token: String)
    private data class Entry(val json: String, val insertedAtNs: Long)

    /**
     * Access order makes each lookup move its key to the end, so iterating from the start reaches
     * the least recently used entries first.
     */
    private val entries = LinkedHashMap<Key, Entry>(32, 0.75f, true)
    private val requestLocks = Array(32) { Any() }
    // Keys include the token, so cached responses are never shared between identities.
    private val lock = Any()
    private var size = 0
    private var revision = 0L

    /**
     * Ignores the entry's age and parses a new object, so callers never change the stored text.
     */
    fun cached(path: String, token: String): JSONObject? = synchronized(lock) {
        entries[Key(path, emptyMap(), token)]?.json
    }?.let { JSONObject(it) }

    fun get(
        path: String,
        query: Map<String, String>,
        token: String,
        fresh: Boolean,
        fetch: () -> Any,
    ): Any {
        val ttl = ttlSeconds(path)
        if (ttl == 0L) return fetch()
        val key = Key(path, query.toMap(), token)
        // Clearing the sign bit keeps the index non-negative, so a hash of 70 picks stripe 6, and
        // keys that share a stripe wait for each other.
        val requestLock = requestLocks[(key.hashCode() and Int.MAX_VALUE) % requestLocks.size]
        synchronized(requestLock) {
            val startRevision = synchronized(lock) {
                entries[key]?.let {
                    if (!fresh && System.nanoTime() - it.insertedAtNs < TimeUnit.SECONDS.toNanos(ttl)) {
                        return JSONTokener(it.json).nextValue()
                    }
                }
                revision
            }
            val value = fetch()
            if (value !is JSONObject && value !is JSONArray) return value
            val json = value.toString()
            synchronized(lock) {
                // Any invalidate call since the lookup, for any token, changes revision, and the
                // result is then returned without being stored.
                if (startRevision != revision || json.length > maxChars) return value
                entries.put(key, Entry(json, System.nanoTime()))?.let { size -= it.json.length }
                size += json.length
                val oldest = entries.entries.iterator()
                // A stored string is at most maxChars long, so eviction stops before it reaches
                // the new entry, which sits last.
                while (entries.size > maxEntries || size > maxChars) {
                    size -= oldest.next().value.json.length
                    oldest.remove()
                }
            }
            return value
        }
    }

    fun invalidate(token: String, vararg paths: String) = synchronized(lock) {
        revision++
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val (key, entry) = iterator.next()
            // With no paths every entry of the token goes, and a path ending in a slash is a
            // prefix, so /api/me/ drops /api/me/posts but not /api/me.
            if (key.token == token && (paths.isEmpty() || paths.any { prefix ->
                    if (prefix.endsWith("/")) key.path.startsWith(prefix) else key.path == prefix
                })) {
                size -= entry.json.length
                iterator.remove()
            }
        }
    }

    private fun ttlSeconds(path: String) = when {
        path == "/api/cities" -> 6 * 60 * 60L
        path == "/api/agreements/current" -> 10 * 60L
        path == "/api/app/bootstrap" || path == "/api/products" -> 2 * 60L
        path == "/api/me" || path == "/api/me/posts" -> 60L
        profilePath.matches(path) || postPath.matches(path) -> 90L
        path == "/api/notifications/history" -> 20L
        path.startsWith("/api/me/visitor-") -> 30L
        else -> 0L
    }

    private companion object {
        const val maxEntries = 96
        const val maxChars = 1024 * 1024
        val profilePath = Regex("/api/(public/)?users/[0-9]+/profile")
        val postPath = Regex("/api/public/posts/[0-9]+")
    }
}
