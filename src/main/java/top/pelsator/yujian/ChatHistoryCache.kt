/*
 * Caches each user's chat history per conversation as JSON arrays in SharedPreferences, newest id
 * first. merge and markBurned read, change and rewrite a history, and remove drops one, under one
 * lock that all instances share. write stores at most 50 messages per history and keeps a per-user
 * list of recent conversations, evicting older ones.
 */
package top.pelsator.yujian

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class ChatHistoryCache(private val storage: SharedPreferences) {
    /**
     * A missing key reads as an empty array, and a parse failure yields an empty list instead of
     * throwing.
     */
    fun read(user: Long, conversation: Long): List<JSONObject> =
        runCatching { storage.getString(key(user, conversation), "[]")?.let(::JSONArray).objects() }
            .getOrDefault(emptyList())

    fun merge(user: Long, conversation: Long, message: JSONObject) {
        // A message without an id reads as 0 and is ignored.
        if (user <= 0 || conversation <= 0 || message.optLong("id") <= 0) return
        synchronized(cacheLock) {
            // The new message goes first so distinctBy keeps it over a cached copy, e.g. new 7
            // plus [9,7,5] gives [9,7,5] holding the new 7.
            write(
                user,
                conversation,
                (listOf(message) + read(user, conversation))
                    .distinctBy { it.optLong("id") }
                    .sortedByDescending { it.optLong("id") },
            )
        }
    }

    fun markBurned(user: Long, conversation: Long, id: Long) {
        if (user <= 0 || conversation <= 0 || id <= 0) return
        synchronized(cacheLock) {
            val history = read(user, conversation)
            val message = history.firstOrNull { it.optLong("id") == id } ?: return
            // Media is forgotten using the message as cached, before it is flagged.
            ChatMediaCache.forgetBurnMessage(user, conversation, message)
            message.put("burned", true)
            write(user, conversation, history)
        }
    }

    fun write(user: Long, conversation: Long, history: List<JSONObject>) {
        synchronized(cacheLock) {
            val current = key(user, conversation)
            val recentKey = "recent.$user"
            val recent =
                storage
                    .getString(recentKey, "")
                    .orEmpty()
                    .split(',')
                    .filter { it.isNotBlank() }
            // Keeps the 30 most recently written conversations; older histories are dropped.
            val keep = (listOf(current) + recent.filterNot { it == current }).take(30)
            // Only the first 50 entries are saved, which after merge are the 50 highest ids.
            val editor =
                storage
                    .edit()
                    .putString(current, JSONArray(history.take(50)).toString())
                    .putString(recentKey, keep.joinToString(","))
            (recent - keep.toSet()).forEach(editor::remove)
            editor.apply()
        }
    }

    fun remove(user: Long, conversation: Long) {
        synchronized(cacheLock) { storage.edit().remove(key(user, conversation)).apply() }
    }

    private fun key(user: Long, conversation: Long) = "history.$user.$conversation"

    private companion object {
        val cacheLock = Any()
    }
}
