/*
 * Forwards a MainActivity, a List, a shared IntRef, a TextView and a LinearLayout to a static
 * MainActivity method when invoked, and returns its result.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowNextListEntryAction(
    val `f$0`: MainActivity,
    val `f$1`: List<*>,
    val `f$2`: Ref.IntRef,
    val `f$3`: TextView,
    val `f$4`: LinearLayout
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.showNextListEntry(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`
        )
    }
}
