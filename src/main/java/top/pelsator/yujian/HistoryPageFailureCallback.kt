/*
 * Forwards one function argument, cast to Throwable?, to a static MainActivity method, after
 * seventeen captured values. These include a TreeMap, a ScrollView, four SimpleDateFormat
 * instances, a Regex and shared ObjectRef and BooleanRef boxes. The Long field keeps its
 * construction-time value, while changes to the map and boxes persist for every holder.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

class HistoryPageFailureCallback(
    val `f$0`: Set<*>,
    val `f$1`: Long,
    val `f$2`: TreeMap<*, *>,
    val `f$3`: LinearLayout,
    val `f$4`: MainActivity,
    val `f$5`: TextView,
    val `f$6`: ScrollView,
    val `f$7`: SimpleDateFormat,
    val `f$8`: Ref.ObjectRef<*>,
    val `f$9`: Ref.BooleanRef,
    val `f$10`: Ref.BooleanRef,
    val `f$11`: SimpleDateFormat,
    val `f$12`: SimpleDateFormat,
    val `f$13`: SimpleDateFormat,
    val `f$14`: Regex,
    val `f$15`: String,
    val `f$16`: TextView
) : Function1<Any?, Any?> {

    /**
     * A null p1 is forwarded as null, but a non-null value that is not a Throwable throws
     * ClassCastException before the target runs.
     */
    override fun invoke(p1: Any?): Any? {
        return MainActivity.failHistoryPage(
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
            p1 as Throwable?
        )
    }
}
