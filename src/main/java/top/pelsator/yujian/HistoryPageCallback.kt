/*
 * Turns a two-argument function call into a call to a static MainActivity method. It passes
 * eighteen captured values, including a TreeMap, four SimpleDateFormat instances, a Regex and
 * several shared BooleanRef flags, and then the two call arguments. Because the boxes and the map
 * are shared objects, changes the target makes to them persist across calls to the same instance.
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

class HistoryPageCallback(
    val `f$0`: MainActivity,
    val `f$1`: String,
    val `f$2`: Ref.BooleanRef,
    val `f$3`: Ref.BooleanRef,
    val `f$4`: Ref.ObjectRef<*>,
    val `f$5`: TreeMap<*, *>,
    val `f$6`: Ref.BooleanRef,
    val `f$7`: TextView,
    val `f$8`: Ref.BooleanRef,
    val `f$9`: Set<*>,
    val `f$10`: ScrollView,
    val `f$11`: LinearLayout,
    val `f$12`: SimpleDateFormat,
    val `f$13`: SimpleDateFormat,
    val `f$14`: SimpleDateFormat,
    val `f$15`: SimpleDateFormat,
    val `f$16`: Regex,
    val `f$17`: TextView
) : Function2<Any?, Any?, Any?> {

    /**
     * p1 is cast to String? and p2 to JSONObject?. Null is allowed, but a non-null value of any
     * other type throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return MainActivity.finishHistoryPage(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            `f$8`,
            `f$9`,
            `f$10`,
            `f$11`,
            `f$12`,
            `f$13`,
            `f$14`,
            `f$15`,
            `f$16`,
            `f$17`,
            p1 as String?,
            p2 as JSONObject?
        )
    }
}
