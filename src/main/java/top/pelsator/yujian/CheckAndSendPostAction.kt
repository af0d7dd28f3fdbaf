/*
 * Wraps a no-argument call to a static MainActivity method with the form's title and body inputs,
 * tag list, status, save and error views, container, JSON object, and shared flag, result and
 * count boxes.
 */
package top.pelsator.yujian

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Each invocation reuses the same inputs and boxes, so any state the target leaves in the Ref
 * fields carries into the next call.
 */
class CheckAndSendPostAction(val flagRef: Ref.BooleanRef, val json: JSONObject, val otherFlagRef: Ref.BooleanRef, val activity: MainActivity, val statusView: TextView, val titleInput: EditText, val bodyInput: EditText, val tags: List<*>, val saveView: TextView, val resultRef: Ref.ObjectRef<*>, val errorView: TextView, val container: LinearLayout, val countRef: Ref.IntRef) : Function0<Any?> {
  override fun invoke(): Any? = MainActivity.checkAndSendPost(flagRef, json, otherFlagRef, activity, statusView, titleInput, bodyInput, tags, saveView, resultRef, errorView, container, countRef)
}
