/*
 * Keeps the realtime inbox connected while the app is in the background and posts a notification
 * on the "chat_messages_with_badge" channel, with the chat tone, for each new message sent to the
 * signed-in user. MainActivity starts it when it leaves the screen and stops it when it returns.
 * canNotify tells whether the system lets the app post notifications at all.
 */
package top.pelsator.yujian

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import org.json.JSONObject

/**
 * Binding is refused, so the service runs only through start commands, and the one inbox lives
 * until onDestroy clears it.
 */
class ChatNotificationService : Service() {
    private var inbox: RealtimeInbox? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent gives an empty token and user 0, which stops the service; START_NOT_STICKY
        // keeps the system from restarting it with no intent.
        val token = intent?.getStringExtra("token").orEmpty()
        val user = intent?.getLongExtra("user", 0L) ?: 0L
        if (token.isEmpty() || user <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start reuses the existing inbox and only calls start with the new token;
        // other event types are ignored, and expiry stops the service, whose onDestroy then stops
        // the inbox.
        val current = inbox ?: RealtimeInbox(
            event = { type, data -> if (type == "message.created") incoming(user, data) },
            expired = { stopSelf() },
        ).also { inbox = it }
        current.start(token)
        return START_NOT_STICKY
    }

    private fun incoming(user: Long, data: JSONObject?) {
        // Nothing is posted unless the tone check accepts the event, the payload exists and
        // notifications are allowed.
        if (!ChatMessageTone.recognizeIncoming(user, data) || data == null || !canNotify(this)) return
        val manager = getSystemService(NotificationManager::class.java)
        // On API 26 and up the channel is created on the first notification; an existing channel
        // is left as it is.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_HIGH).apply { setShowBadge(true) })
        }
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        // Media content is JSON, so a fixed label stands in for it.
        val text = if (data.optString("message_type") == "text") data.optString("content") else "[图片或视频]"
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this)
        // The id is the conversation id cut to an Int, so a later message from conversation 5
        // replaces the notification under id 5.
        manager.notify(
            data.optLong("conversation_id").toInt(),
            builder.setSmallIcon(R.drawable.nav_chat)
                .setContentTitle(data.optJSONObject("sender")?.optString("nickname")?.ifBlank { null } ?: "新消息")
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
        ChatMessageTone.play(this)
    }

    override fun onDestroy() {
        inbox?.stop()
        inbox = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "chat_messages_with_badge"

        fun canNotify(context: Context): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            // From API 33 the runtime permission must also be granted; below that, only the app's
            // notification switch counts.
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            return manager.areNotificationsEnabled()
        }
    }
}
