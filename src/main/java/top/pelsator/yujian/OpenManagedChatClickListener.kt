/*
 * Handles a click by calling a static MainActivity method with eight captured values and the
 * clicked view. Every value here is fixed at construction, since none is held in a Ref box.
 */
package top.pelsator.yujian

import android.view.View

class OpenManagedChatClickListener(
    val `f$0`: MainActivity,
    val `f$1`: Long,
    val `f$2`: Long,
    val `f$3`: String,
    val `f$4`: MainActivity.ManagedChat,
    val `f$5`: Function0<*>,
    val `f$6`: Boolean,
    val `f$7`: Long
) : View.OnClickListener {

    override fun onClick(v: View?) {
        MainActivity.openManagedChat(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            v
        )
    }
}
