/*
 * Forwards one function argument to a static MainActivity method, together with twelve captured
 * values that include three SimpleDateFormat instances, a shared LongRef and a showConversations
 * Row. It returns the target's result.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class ConversationsLoadCallback(
    val `f$0`: MainActivity,
    val `f$1`: Ref.LongRef,
    val `f$2`: ConversationListState,
    val `f$3`: Map<*, *>,
    val `f$4`: Map<*, *>,
    val `f$5`: LinearLayout,
    val `f$6`: TextView,
    val `f$7`: SimpleDateFormat,
    val `f$8`: SimpleDateFormat,
    val `f$9`: SimpleDateFormat,
    val `f$10`: Set<*>,
    val `f$11`: String
) : Function1<Any?, Any?> {

    /**
     * Unlike most sibling adapters, p1 is forwarded uncast as Any?, so this method itself never
     * throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return MainActivity.finishConversationsLoad(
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
            p1
        )
    }
}
