/*
 * Sends a click to a static MainActivity method with three shared BooleanRef flags, a JSON object,
 * a status view, a save view and a result box.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Each BooleanRef is shared with whoever created it, so flags the target sets during one click are
 * seen on later clicks.
 */
class PublishPostClickListener(val flagRef: Ref.BooleanRef, val otherFlagRef: Ref.BooleanRef, val activity: MainActivity, val json: JSONObject, val thirdFlagRef: Ref.BooleanRef, val statusView: TextView, val resultRef: Ref.ObjectRef<*>, val saveView: TextView) : View.OnClickListener {
  override fun onClick(p1: View) {
    MainActivity.publishPostClick(flagRef, otherFlagRef, activity, json, thirdFlagRef, statusView, resultRef, saveView, p1)
  }
}
