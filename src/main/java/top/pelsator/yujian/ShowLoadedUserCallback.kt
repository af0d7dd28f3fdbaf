/*
 * Wraps six stored values as a one-argument function over a JSONObject; invoke passes them in
 * constructor order, followed by the received object, to MainActivity's
 * showLoadedUser and returns its result.
 */
package top.pelsator.yujian

import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ShowLoadedUserCallback(
    val listTitle: String?,
    val activity: MainActivity?,
    val userName: String?,
    val u: Ref.ObjectRef<*>?,
    val tv: TextView?,
    val iv: ImageView?
) : Function1<JSONObject?, Any?> {
    override fun invoke(obj: JSONObject?): Any? {
        return MainActivity.showLoadedUser(
            listTitle, activity, userName, u, tv, iv, obj
        )
    }
}
