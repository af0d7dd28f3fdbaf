/*
 * Handles a click by calling a static MainActivity method with seven captured values, then the
 * clicked view. The BooleanRef is shared, so the target can update a flag that the code which
 * built this listener also reads.
 */
package top.pelsator.yujian

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RemoveReportImageClickListener(
    val `f$0`: MainActivity,
    val `f$1`: LinkedHashMap<*, *>,
    val `f$2`: Uri,
    val `f$3`: LinearLayout,
    val `f$4`: Ref.BooleanRef,
    val `f$5`: TextView,
    val `f$6`: TextView
) : View.OnClickListener {

    /**
     * The clicked view goes last and may be null.
     */
    override fun onClick(v: View?) {
        MainActivity.removeReportImage(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            v
        )
    }
}
