/*
 * Feeds scroll movement into MainActivity.handleOverlayScroll, together with the
 * RefreshScrollView, loading spaces, label, containers, maps and five flags captured when the
 * listener was made. Android calls onScrollChange on every change of scroll offset, so the handler
 * runs often. The Ref flags and holder carry state from one call to the next.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards scroll changes of the overlay list to MainActivity.
class OverlayScrollChangeListener(
    private val activity: MainActivity,
    private val count: Int,
    private val firstFlag: Ref.BooleanRef,
    private val firstContainer: LinearLayout,
    private val scrollView: RefreshScrollView,
    private val secondFlag: Ref.BooleanRef,
    private val thirdFlag: Ref.BooleanRef,
    private val fourthFlag: Ref.BooleanRef,
    private val holder: Ref.ObjectRef<*>,
    private val fifthFlag: Ref.BooleanRef,
    private val label: TextView,
    private val firstSpace: LoadingSpace,
    private val secondSpace: LoadingSpace,
    private val firstMap: Map<*, *>,
    private val text: String,
    private val time: Long,
    private val option: Boolean,
    private val secondMap: Map<*, *>,
    private val secondContainer: LinearLayout,
    private val items: List<*>
) : View.OnScrollChangeListener {

    override fun onScrollChange(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The listener's own fields come first, then the scrolled view and the new and old x and y
        // offsets exactly as Android supplies them; nothing is computed here.
        MainActivity.handleOverlayScroll(activity, count, firstFlag, firstContainer, scrollView, secondFlag, thirdFlag, fourthFlag, holder, fifthFlag, label, firstSpace, secondSpace, firstMap, text, time, option, secondMap, secondContainer, items, view, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
