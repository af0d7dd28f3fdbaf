/*
 * Wraps a no-argument call to a static MainActivity method. Besides the inputs and shared boxes,
 * it captures title and body strings and another Function0 callback, which is passed to the target
 * as its last argument.
 */
package top.pelsator.yujian

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * title and body are String values taken at construction, while titleInput and bodyInput are live
 * EditText views whose text may since differ from them.
 */
class UploadAndSavePostAction(val flagRef: Ref.BooleanRef, val statusView: TextView, val id: Long, val otherFlagRef: Ref.BooleanRef, val resultRef: Ref.ObjectRef<*>, val activity: MainActivity, val titleInput: EditText, val countRef: Ref.IntRef, val tags: List<*>, val thirdFlagRef: Ref.BooleanRef, val holderRef: Ref.ObjectRef<*>, val bodyInput: EditText, val json: JSONObject, val title: String, val body: String, val callback: Function0<*>) : Function0<Any?> {
  override fun invoke(): Any? = MainActivity.uploadAndSavePost(flagRef, statusView, id, otherFlagRef, resultRef, activity, titleInput, countRef, tags, thirdFlagRef, holderRef, bodyInput, json, title, body, callback)
}
