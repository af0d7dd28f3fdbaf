/*
 * Wraps a message-loading step as a no-argument function so it can be stored and run later. invoke
 * forwards the queue, maps, container and values captured at creation to
 * MainActivity.runMoreMessagesStep.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

// Runs the captured message-loading step in MainActivity.
class MoreMessagesStepAction(
    private val firstHolder: Ref.ObjectRef<*>,
    private val activity: MainActivity,
    private val count: Int,
    private val firstText: String,
    private val queue: ArrayDeque<*>,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val linkedMap: LinkedHashMap<*, *>,
    private val secondText: String,
    private val thirdMap: Map<*, *>,
    private val fourthMap: Map<*, *>,
    private val container: LinearLayout,
    private val secondHolder: Ref.ObjectRef<*>,
    private val firstLong: Long,
    private val secondLong: Long,
    private val thirdLong: Long,
    private val fourthLong: Long,
    private val thirdText: String,
    private val fifthLong: Long,
    private val sixthLong: Long
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The ArrayDeque and Ref holders are shared by reference, so anything the handler takes
        // from or adds to the queue persists into the next run. The six Longs and three Strings
        // are positional, so their order must match the handler's parameters.
        return MainActivity.runMoreMessagesStep(firstHolder, activity, count, firstText, queue, firstMap, secondMap, linkedMap, secondText, thirdMap, fourthMap, container, secondHolder, firstLong, secondLong, thirdLong, fourthLong, thirdText, fifthLong, sixthLong)
    }
}
