/*
 * Packages the step that runs after more messages load as a no-argument function. invoke calls
 * MainActivity.finishMoreMessages with two labels, two LoadingSpaces, the container, the scroll
 * view and six Ref flags.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Runs the captured step that follows loading more messages in MainActivity.
class FinishMoreMessagesAction(
    private val firstLabel: TextView,
    private val activity: MainActivity,
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val thirdFlag: Ref.BooleanRef,
    private val firstSpace: LoadingSpace,
    private val secondLabel: TextView,
    private val holder: Ref.ObjectRef<*>,
    private val container: LinearLayout,
    private val fourthFlag: Ref.BooleanRef,
    private val fifthFlag: Ref.BooleanRef,
    private val option: Boolean,
    private val sixthFlag: Ref.BooleanRef,
    private val firstMap: Map<*, *>,
    private val items: List<*>,
    private val secondMap: Map<*, *>,
    private val scrollView: RefreshScrollView,
    private val secondSpace: LoadingSpace,
    private val text: String,
    private val time: Long
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The two TextViews and the two LoadingSpaces sit at different positions, so swapping them
        // compiles but updates the wrong view. The flags are shared boxes whose values the handler
        // may change for later callers.
        return MainActivity.finishMoreMessages(firstLabel, activity, firstFlag, secondFlag, thirdFlag, firstSpace, secondLabel, holder, container, fourthFlag, fifthFlag, option, sixthFlag, firstMap, items, secondMap, scrollView, secondSpace, text, time)
    }
}
