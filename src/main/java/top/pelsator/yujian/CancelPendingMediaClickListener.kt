/*
 * Handles a click by passing eleven captured values, then the clicked view, to a static
 * MainActivity method. The two ObjectRef boxes are shared with the creating code, so the target
 * can replace what they hold and the creator sees the new value.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class CancelPendingMediaClickListener(
    val `f$0`: PendingMedia,
    val `f$1`: Map<*, *>,
    val `f$2`: Ref.ObjectRef<*>,
    val `f$3`: MainActivity,
    val `f$4`: Map<*, *>,
    val `f$5`: LinkedHashMap<*, *>,
    val `f$6`: String,
    val `f$7`: Map<*, *>,
    val `f$8`: Map<*, *>,
    val `f$9`: LinearLayout,
    val `f$10`: Ref.ObjectRef<*>
) : View.OnClickListener {

    /**
     * Nothing is returned; the target's result, if any, is discarded.
     */
    override fun onClick(v: View?) {
        MainActivity.cancelPendingMedia(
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
            v
        )
    }
}
