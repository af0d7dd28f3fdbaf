/*
 * Forwards a shared BooleanRef, a fixed Boolean, two Sets, a MainActivity and a String to a static
 * MainActivity method when invoked, and returns its result.
 */
package top.pelsator.yujian

import kotlin.jvm.internal.Ref

class MarkNotificationsReadAction(
    val `f$0`: Ref.BooleanRef,
    val `f$1`: Boolean,
    val `f$2`: Set<*>,
    val `f$3`: Set<*>,
    val `f$4`: MainActivity,
    val `f$5`: String
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.markNotificationsRead(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`
        )
    }
}
