/*
 * Runs a no-argument function by forwarding twenty captured values, in field order, to a static
 * MainActivity method and returning its result. The two Long fields and the String fields are
 * fixed at construction. The Ref boxes are shared, so the target can read and update state that
 * the code which built this object also holds.
 */
package top.pelsator.yujian

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class LoadProfileCardAction(
    val `f$0`: Ref.BooleanRef,
    val `f$1`: LinearLayout,
    val `f$2`: Ref.IntRef,
    val `f$3`: Ref.ObjectRef<*>,
    val `f$4`: Ref.ObjectRef<*>,
    val `f$5`: ImageView,
    val `f$6`: Ref.ObjectRef<*>,
    val `f$7`: TextView,
    val `f$8`: TextView,
    val `f$9`: String,
    val `f$10`: Map<*, *>,
    val `f$11`: MainActivity,
    val `f$12`: Long,
    val `f$13`: Long,
    val `f$14`: String,
    val `f$15`: Ref.ObjectRef<*>,
    val `f$16`: String,
    val `f$17`: LinearLayout,
    val `f$18`: Ref.ObjectRef<*>,
    val `f$19`: String
) : Function0<Any?> {

    /**
     * Takes no input, so every value the target gets comes from the constructor.
     */
    override fun invoke(): Any? {
        return MainActivity.loadProfileCard(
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
            `f$19`
        )
    }
}
