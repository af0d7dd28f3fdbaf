package top.pelsator.yujian

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import org.json.JSONObject

/**
 * Plays the chat notification sound for new messages, or reports why it could not. incoming passes
 * only first-seen messages sent to the user by someone else, then play checks notification
 * permission, ringer mode, volume, do-not-disturb and the chat channel before playing the
 * channel's or the default tone. The last started Ringtone is kept so the next one stops it.
 */
object ChatMessageTone {
    private var ringtone: Ringtone? = null
    /**
     * Insertion-ordered, so first() is the oldest pair; capped at 128 entries.
     */
    private val recent = LinkedHashSet<Pair<Long, Long>>()

    fun recognizeIncoming(user: Long, data: JSONObject?): Boolean {
        if (user <= 0L || data == null) return false
        if (data.optLong("recipient_uid") != user || data.optLong("sender_uid") == user) return false
        val message = data.optLong("id")
        // add returns false for a pair already seen, so a repeated message never rings twice.
        if (message <= 0L || !recent.add(user to message)) return false
        if (recent.size > 128) recent.remove(recent.first())
        return true
    }

    fun incoming(context: Context, user: Long, data: JSONObject?) {
        if (recognizeIncoming(user, data)) play(context)
    }

    /**
     * Returns null once playback starts, otherwise a user-facing reason it was skipped.
     */
    fun play(context: Context): String? {
        if (!ChatNotificationService.canNotify(context)) return "系统通知未开启"
        val audio = context.getSystemService(AudioManager::class.java)
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
            return "手机处于静音、振动模式或通知音量为零"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // An unknown filter state is treated as allowing sound.
        if (manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            return "手机开启了勿扰模式"
        }
        // Channels exist only from API 26; earlier versions fall back to the default tone.
        val channel: NotificationChannel? =
            if (Build.VERSION.SDK_INT >= 26) manager.getNotificationChannel(ChatNotificationService.CHANNEL) else null
        if (channel != null &&
            (channel.importance <= NotificationManager.IMPORTANCE_LOW || channel.sound == null)) {
            return "「消息提醒」通知类别已静音"
        }
        val uri = channel?.sound ?: RingtoneManager.getActualDefaultRingtoneUri(
            context,
            RingtoneManager.TYPE_NOTIFICATION,
        ) ?: return "系统未设置默认通知铃声"
        return runCatching {
            val sound = RingtoneManager.getRingtone(context.applicationContext, uri)
                ?: return "无法打开当前通知铃声"
            ringtone?.stop()
            sound.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            ringtone = sound
            sound.play()
        }.fold({ null }, { "系统未能播放当前铃声" })
    }
}
