/*
 * Forwards one function argument, cast to Pair?, to a static MainActivity method along with
 * fourteen captured values. The shared BooleanRef and ObjectRef boxes let the target keep state
 * across calls.
 */
package top.pelsator.yujian

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PickedPictureCallback(
    val `f$0`: Ref.BooleanRef,
    val `f$1`: TextView,
    val `f$2`: Ref.ObjectRef<*>,
    val `f$3`: Uri,
    val `f$4`: ImageView,
    val `f$5`: TextView,
    val `f$6`: TextView,
    val `f$7`: TextView,
    val `f$8`: Ref.ObjectRef<*>,
    val `f$9`: TextView,
    val `f$10`: TextView,
    val `f$11`: MainActivity,
    val `f$12`: String,
    val `f$13`: Long
) : Function1<Any?, Any?> {

    /**
     * A non-null p1 that is not a Pair throws ClassCastException; null is forwarded as null.
     */
    override fun invoke(p1: Any?): Any? {
        return MainActivity.showPickedPicture(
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
            p1 as Pair<*, *>?
        )
    }
}
