/*
 * Packages the step that runs after the initial list loads. invoke passes the two LoadingSpaces,
 * label, five Ref flags, holder, maps, container, items and scroll view to
 * MainActivity.finishInitialListLoad.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Runs the captured step that follows loading the initial list in MainActivity.
class FinishInitialListLoadAction(
    private val firstSpace: LoadingSpace,
    private val activity: MainActivity,
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val thirdFlag: Ref.BooleanRef,
    private val fourthFlag: Ref.BooleanRef,
    private val holder: Ref.ObjectRef<*>,
    private val label: TextView,
    private val secondSpace: LoadingSpace,
    private val firstMap: Map<*, *>,
    private val text: String,
    private val time: Long,
    private val option: Boolean,
    private val fifthFlag: Ref.BooleanRef,
    private val secondMap: Map<*, *>,
    private val container: LinearLayout,
    private val items: List<*>,
    private val scrollView: RefreshScrollView
) : Function0<Any?> {

    override fun invoke(): Any? {
        // text, time and option are copied in at construction and stay fixed for this instance,
        // while values reached through the Ref boxes reflect any later writes.
        return MainActivity.finishInitialListLoad(firstSpace, activity, firstFlag, secondFlag, thirdFlag, fourthFlag, holder, label, secondSpace, firstMap, text, time, option, fifthFlag, secondMap, container, items, scrollView)
    }
}
