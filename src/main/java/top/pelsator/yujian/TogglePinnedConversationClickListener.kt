/*
 * Passes a click to a static MainActivity method, together with a conversation's numeric id, JSON
 * object, timestamp and pinned flag captured at construction.
 */
package top.pelsator.yujian

import android.view.View
import org.json.JSONObject

class TogglePinnedConversationClickListener(val activity: MainActivity, val conversationId: Long, val conversation: JSONObject, val timestamp: Long, val pinned: Boolean) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.togglePinnedConversation(activity, conversationId, conversation, timestamp, pinned, p1)
  }
}
