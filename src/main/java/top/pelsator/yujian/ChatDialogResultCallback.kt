/*
 * Adapts a callback that receives one JSONObject into a call to
 * MainActivity.handleChatDialogResult, passing along the dialog's TextViews, container, item list
 * and Ref boxes captured at construction.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Hands the received JSON object, together with the captured dialog state, to MainActivity.
class ChatDialogResultCallback(
    private val activity: MainActivity,
    private val callback: Function0<*>,
    private val counter: Ref.IntRef,
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val json: JSONObject,
    private val thirdFlag: Ref.BooleanRef,
    private val firstHolder: Ref.ObjectRef<*>,
    private val firstText: TextView,
    private val secondText: TextView,
    private val secondHolder: Ref.ObjectRef<*>,
    private val container: LinearLayout,
    private val items: List<*>,
    private val thirdText: TextView
) : Function1<JSONObject, Any?> {

    /**
     * counter, the three flags and the two holders are shared boxes, so any value the handler
     * writes into them is seen by other code holding the same boxes.
     */
    override fun invoke(result: JSONObject): Any? {
        // Arguments go in field order with result last; three BooleanRefs and three TextViews
        // share types, so swapping two of them still compiles but passes the wrong one. The
        // handler's result is returned unchanged.
        return MainActivity.handleChatDialogResult(activity, callback, counter, firstFlag, secondFlag, json, thirdFlag, firstHolder, firstText, secondText, secondHolder, container, items, thirdText, result)
    }
}
