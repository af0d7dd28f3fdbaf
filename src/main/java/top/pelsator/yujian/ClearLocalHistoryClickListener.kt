/*
 * Click listener passing the activity, button, millisecond range, action and clicked view to
 * MainActivity.clearLocalHistory on each click.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.TextView

class ClearLocalHistoryClickListener(
    val activity: MainActivity,
    val button: TextView,
    val startMillis: Long,
    val endMillis: Long,
    val action: Function0<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.clearLocalHistory(activity, button, startMillis, endMillis, action, view)
    }
}
