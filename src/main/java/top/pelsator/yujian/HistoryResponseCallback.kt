/*
 * Lets MainActivity's history-response handler be passed wherever a (JSONObject) -> Unit is
 * expected. The constructor captures every value the handler needs apart from the response. invoke
 * then forwards those values in declaration order, with the response last, so this field list and
 * the handler's parameter list must stay aligned one for one.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.TreeMap

import kotlin.jvm.internal.Ref
import kotlin.text.Regex

import org.json.JSONObject

/**
 * The Ref.BooleanRef fields and lastValue are boxes shared by reference. Any flag or value the
 * handler writes into them is seen by every other holder of the same box.
 */
class HistoryResponseCallback(
    val flag: Boolean,
    val sortedMap: TreeMap<*, *>,
    val index: Int,
    val firstFlag: Ref.BooleanRef,
    val secondFlag: Ref.BooleanRef,
    val keys: Set<*>,
    val scroll: ScrollView,
    val container: LinearLayout,
    val timeFormat: SimpleDateFormat,
    val lastValue: Ref.ObjectRef<*>,
    val label: TextView,
    val activity: MainActivity,
    val dateFormat: SimpleDateFormat,
    val dayFormat: SimpleDateFormat,
    val monthFormat: SimpleDateFormat,
    val pattern: Regex,
    val text: String,
    val status: TextView,
    val thirdFlag: Ref.BooleanRef,
    val fourthFlag: Ref.BooleanRef
) : Function1<JSONObject, Unit> {
    override fun invoke(response: JSONObject) {
        MainActivity.handleHistoryResponse(flag,sortedMap,index,firstFlag,secondFlag,keys,scroll,container,timeFormat,lastValue,label,activity,dateFormat,dayFormat,monthFormat,pattern,text,status,thirdFlag,fourthFlag,response
        )
    }
}
