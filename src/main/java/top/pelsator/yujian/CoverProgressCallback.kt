/*
 * Turns a three-argument function call into a call to a static MainActivity method. It passes
 * twenty-one values captured at construction, then the three call arguments. The Ref boxes are
 * shared objects, so a change the target makes to their element is visible to every other holder
 * of the same box.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CoverProgressCallback(
    val `f$0`: Function1<Any?, Any?>,
    val `f$1`: LinearLayout,
    val `f$2`: Ref.LongRef,
    val `f$3`: Ref.LongRef,
    val `f$4`: TextView,
    val `f$5`: Ref.BooleanRef,
    val `f$6`: Ref.LongRef,
    val `f$7`: Ref.BooleanRef,
    val `f$8`: TextView,
    val `f$9`: TextView,
    val `f$10`: TextView,
    val `f$11`: PortraitCover,
    val `f$12`: Ref.ObjectRef<*>,
    val `f$13`: MainActivity,
    val `f$14`: Ref.ObjectRef<*>,
    val `f$15`: Ref.BooleanRef,
    val `f$16`: Ref.IntRef,
    val `f$17`: ProgressBar,
    val `f$18`: TextView,
    val `f$19`: TextView,
    val `f$20`: TextView
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Each argument is cast first: p1 to JSONObject?, p2 to String?, p3 to Boolean?. Null passes
     * through, but a non-null value of another type throws ClassCastException before the target
     * runs.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // The target's result is returned unchanged.
        return MainActivity.showCoverProgress(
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
            `f$18`,
            `f$19`,
            `f$20`,
            p1 as JSONObject?,
            p2 as String?,
            p3 as Boolean?
        )
    }
}
