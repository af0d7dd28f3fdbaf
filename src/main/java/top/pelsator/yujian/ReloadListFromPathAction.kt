/*
 * Forwards ten values captured at construction to a static MainActivity method when invoked, and
 * returns what it returns. The Boolean field keeps its construction-time value, while the two
 * ObjectRef boxes and the IntRef let the target change shared state.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ReloadListFromPathAction(
    val `f$0`: Ref.ObjectRef<*>,
    val `f$1`: Ref.IntRef,
    val `f$2`: Boolean,
    val `f$3`: MainActivity,
    val `f$4`: String,
    val `f$5`: TextView,
    val `f$6`: LinearLayout,
    val `f$7`: Set<*>,
    val `f$8`: Ref.ObjectRef<*>,
    val `f$9`: LinearLayout
) : Function0<Any?> {

    /**
     * Takes no arguments; the captured fields are passed in declaration order.
     */
    override fun invoke(): Any? {
        return MainActivity.reloadListFromPath(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            `f$8`,
            `f$9`
        )
    }
}
