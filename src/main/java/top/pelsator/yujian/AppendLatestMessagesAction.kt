/*
 * Packages the step that appends the latest messages as a no-argument function. invoke forwards
 * the two containers, the ScrollView, the TreeMap, LinkedHashMap, ArrayDeque, comparator, maps and
 * Ref boxes to MainActivity.appendLatestMessages. The collections and Ref boxes are shared by
 * reference with the code that created this object, so any updates the handler makes are visible
 * there once invoke returns.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.ArrayDeque
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref

// Runs the captured step that appends the latest messages in MainActivity.
class AppendLatestMessagesAction(
    private val activity: MainActivity,
    private val firstText: String,
    private val firstContainer: LinearLayout,
    private val count: Int,
    private val firstHolder: Ref.ObjectRef<*>,
    private val treeMap: TreeMap<*, *>,
    private val linkedMap: LinkedHashMap<*, *>,
    private val longRef: Ref.LongRef,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val queue: ArrayDeque<*>,
    private val secondContainer: LinearLayout,
    private val thirdMap: Map<*, *>,
    private val comparator: Comparator<*>,
    private val secondHolder: Ref.ObjectRef<*>,
    private val secondText: String,
    private val fourthMap: Map<*, *>,
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val scrollView: ScrollView
) : Function0<Any?> {

    override fun invoke(): Any? {
        // firstContainer and secondContainer are both LinearLayouts, and four Maps sit among the
        // arguments, so the order must match the handler's parameters exactly; the handler's
        // result is returned unchanged.
        return MainActivity.appendLatestMessages(activity, firstText, firstContainer, count, firstHolder, treeMap, linkedMap, longRef, firstMap, secondMap, queue, secondContainer, thirdMap, comparator, secondHolder, secondText, fourthMap, firstFlag, secondFlag, scrollView)
    }
}
