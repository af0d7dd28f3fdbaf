/*
 * Forwards a click to a static MainActivity method with the row's text views, avatar image,
 * conversation id, a time value and shared Ref boxes, so a single listener carries everything the
 * handler needs.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * time is a Long copied once at construction, so every click passes the same value even if the
 * row's shown data changes later.
 */
class OpenConversationRowClickListener(val textView: TextView, val activity: MainActivity, val subtitleView: TextView, val flagRef: Ref.BooleanRef, val timeView: TextView, val statusView: TextView, val previewRef: Ref.ObjectRef<*>, val badgeView: TextView, val avatarRef: Ref.ObjectRef<*>, val avatar: ImageView, val nameView: TextView, val conversationId: String, val time: Long) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.openConversationRow(textView, activity, subtitleView, flagRef, timeView, statusView, previewRef, badgeView, avatarRef, avatar, nameView, conversationId, time, p1)
  }
}
