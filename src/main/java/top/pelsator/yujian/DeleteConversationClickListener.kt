/*
 * Routes a click on a conversation row to a static MainActivity method. It carries the selected
 * set, id, swipe row, timestamp, key, JSON, title and pinned flag fixed at construction.
 */
package top.pelsator.yujian

import android.view.View
import org.json.JSONObject

class DeleteConversationClickListener(val selected: Set<*>, val conversationId: Long, val row: ConversationSwipeRow, val timestamp: Long, val key: String, val conversation: JSONObject, val activity: MainActivity, val title: String, val pinned: Boolean) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.deleteConversation(selected, conversationId, row, timestamp, key, conversation, activity, title, pinned, p1)
  }
}
