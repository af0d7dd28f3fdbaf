/*
 * Click listener forwarding the activity, chat id, text, status view, action, button and clicked
 * view to MainActivity.sendTextClick.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.TextView

class SendTextClickListener(
    val activity: MainActivity,
    val chatId: Long,
    val text: String,
    val status: TextView,
    val action: Function0<*>,
    val button: TextView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.sendTextClick(activity, chatId, text, status, action, button, view)
    }
}
