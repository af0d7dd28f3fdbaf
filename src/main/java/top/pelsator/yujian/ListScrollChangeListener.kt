/*
 * Forwards each scroll-change event to a static MainActivity method, after six values captured at
 * construction. The Int and String fields keep their construction-time values.
 */
package top.pelsator.yujian

import android.view.View

class ListScrollChangeListener(
    val `f$0`: MainActivity,
    val `f$1`: Int,
    val `f$2`: String,
    val `f$3`: Map<*, *>,
    val `f$4`: Set<*>,
    val `f$5`: String
) : View.OnScrollChangeListener {

    /**
     * Both the new and the previous scroll offsets are passed on, so the target can compare them,
     * for example a move from scrollY 120 to 80 gives a change of -40.
     */
    override fun onScrollChange(
        v: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        MainActivity.rememberListScroll(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            v,
            scrollX,
            scrollY,
            oldScrollX,
            oldScrollY
        )
    }
}
