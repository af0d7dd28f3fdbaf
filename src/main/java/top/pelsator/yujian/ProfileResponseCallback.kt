/*
 * Wraps MainActivity.handleProfileResponse as a one-argument JSON callback. The views, account,
 * id, timestamp and onDone are fixed at construction, and each response is forwarded after them as
 * the final argument.
 */
package top.pelsator.yujian

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class ProfileResponseCallback(
    val layout: LinearLayout,
    val title: TextView,
    val name: String,
    val cover: OpenProfileCover,
    val activity: MainActivity,
    val account: String,
    val userId: Long,
    val timestamp: Long,
    val frame: FrameLayout,
    val onDone: () -> Unit
) : Function1<JSONObject, Unit> {
    override fun invoke(response: JSONObject) {
        MainActivity.handleProfileResponse(layout,title,name,cover,activity,account,userId,timestamp,frame,onDone,response
        )
    }
}
