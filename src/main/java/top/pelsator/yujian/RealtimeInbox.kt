/*
 * Holds one chat socket for the current token: on open it sends an auth message, expects a ready
 * event within 20 seconds, and passes each parsed message's type and data to event on the main
 * thread. Failures and closes reconnect after 1, 2, 5, 10, then 30 seconds, while a 401 response
 * or close code 4401 stops and reports the token to expired. Socket callbacks post to the main
 * looper and ignore sockets that have since been replaced.
 */
package top.pelsator.yujian

import android.os.Handler
import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Keeps a realtime socket connected for the current token, with delayed reconnects and a set of online users.
internal class RealtimeInbox(
    private val event: (String, JSONObject?) -> Unit,
    private val expired: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    private var token = ""
    private var connected = false
    /**
     * Null until a ready event carries a snapshot, and presence changes only edit a set that
     * already exists.
     */
    private var onlineUsers: MutableSet<Long>? = null
    private var retry: Runnable? = null
    private var handshakeTimeout: Runnable? = null
    private var retries = 0
    private val delays = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)

    fun onlineSnapshot(): Set<Long>? = onlineUsers?.toSet()

    fun start(credential: String) {
        if (credential == token) return
        stop()
        token = credential
        connect()
    }

    fun stop() {
        // Clearing the token lets a later start with the same token connect again.
        token = ""
        retries = 0
        retry?.let(main::removeCallbacks)
        retry = null
        disconnect()
    }

    /**
     * Drops the pending retry and connects at once, but keeps retries, so the next failure still
     * uses the current backoff step.
     */
    fun networkChanged() {
        if (token.isEmpty()) return
        retry?.let(main::removeCallbacks)
        retry = null
        disconnect()
        connect()
    }

    private fun reconnect() {
        disconnect()
        // Returning while a retry is pending stops a failure and a handshake timeout from
        // scheduling two connects.
        if (token.isEmpty() || retry != null) return
        val delay = delays[retries]
        // The index stops at the last slot, so after five failures each retry waits 30 seconds
        // until a ready event resets it to 0.
        retries = (retries + 1).coerceAtMost(delays.lastIndex)
        val task = Runnable {
            retry = null
            connect()
        }
        retry = task
        main.postDelayed(task, delay)
    }

    private fun connect() {
        if (token.isEmpty() || socket != null) return
        // Captured so the callbacks report the token this socket authenticated with, even after
        // start has switched tokens.
        val target = token
        socket = Api.openChat(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "auth").put("token", target).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val data = runCatching { JSONObject(text) }.getOrNull() ?: return
                main.post {
                    if (socket !== webSocket) return@post
                    val eventType = data.optString("type")
                    val payload = data.optJSONObject("data")
                    if (eventType == "ready") {
                        connected = true
                        handshakeTimeout?.let(main::removeCallbacks)
                        handshakeTimeout = null
                        retries = 0
                        // Only an explicitly received snapshot replaces the set of online users.
                        payload?.optJSONArray("onlineUserIds")?.let { array ->
                            onlineUsers = List(array.length()) { i ->
                                array.optLong(i)
                            }.filter { it > 0 }.toMutableSet()
                        }
                    } else if (eventType == "presence.changed" && payload != null) {
                        // optLong gives 0 for a missing or non-numeric id, which the check skips,
                        // just as the snapshot filter drops such ids.
                        val userId = payload.optLong("userId")
                        if (userId > 0) {
                            if (payload.optBoolean("online")) onlineUsers?.add(userId) else onlineUsers?.remove(userId)
                        }
                    }
                    event(eventType, payload)
                }
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?,
            ) {
                main.post {
                    if (socket !== webSocket) return@post
                    if (response?.code == 401) {
                        stop()
                        expired(target)
                    } else {
                        reconnect()
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close at once on the socket thread, while the state change
                // waits for the main looper.
                webSocket.close(1000, null)
                main.post {
                    if (socket !== webSocket) return@post
                    // Close code 4401 means the token was rejected; stop instead of retrying.
                    if (code == 4401) {
                        stop()
                        expired(target)
                    } else {
                        reconnect()
                    }
                }
            }
        })
        // If ready does not arrive within 20 seconds, reconnect drops this socket and schedules a
        // retry.
        val timeout = Runnable { reconnect() }
        handshakeTimeout = timeout
        main.postDelayed(timeout, 20_000)
    }

    private fun disconnect() {
        val old = socket
        // Cleared before cancel, so callbacks caused by the cancel fail the identity check and do
        // not reconnect.
        socket = null
        // Presence is not kept across reconnects.
        onlineUsers = null
        // connection.lost is sent only after a ready event, so a failed handshake reports nothing.
        if (connected) {
            connected = false
            event("connection.lost", null)
        }
        handshakeTimeout?.let(main::removeCallbacks)
        handshakeTimeout = null
        old?.cancel()
    }

}
