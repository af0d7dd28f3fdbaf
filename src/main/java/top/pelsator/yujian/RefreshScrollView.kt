/*
 * Adds pull-to-refresh to a ScrollView by watching touches before normal dispatch. A single-finger
 * downward drag that starts at the top, or reaches it, is reported to onPullChanged as pixels
 * pulled. A release past 56 dp that moved more down than sideways cancels the children and posts
 * refresh. A second finger or a cancel ends tracking and reports 0.
 */
package top.pelsator.yujian

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

class RefreshScrollView(context: Context, private val refresh: () -> Unit) : ScrollView(context) {
    private val threshold = 56 * resources.displayMetrics.density
    private var startY = 0f
    private var startX = 0f
    private var lastY = 0f
    private var tracking = false
    private var singlePointer = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = !canScrollVertically(-1)
                singlePointer = true
                startX = event.x
                startY = event.y
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Dispatched first so that canScrollVertically reflects the scroll this move
                // caused, and the early return below keeps the event from being dispatched twice.
                val handled = super.dispatchTouchEvent(event)
                // When the content scrolls back to the top and the finger keeps moving down,
                // tracking starts from this point.
                if (singlePointer && !tracking && event.y > lastY && !canScrollVertically(-1)) {
                    tracking = true
                    startX = event.x
                    startY = event.y
                }
                lastY = event.y
                val distance = event.y - startY
                // Only a mostly vertical pull counts.
                val progress = if (tracking && !canScrollVertically(-1) && distance > kotlin.math.abs(event.x - startX)) distance else 0f
                // From a start of (100, 200), a move to (130, 300) reports 100, because 100
                // exceeds the sideways 30.
                onPullChanged?.invoke(progress)
                return handled || tracking
            }
            MotionEvent.ACTION_UP -> {
                val distance = event.y - startY
                // At density 2 the threshold is 112 pixels, so a 120 pixel drop with 40 sideways
                // triggers a refresh and a 100 pixel drop does not.
                val should = tracking && !canScrollVertically(-1) && distance >= threshold
                        && distance > kotlin.math.abs(event.x - startX)
                tracking = false
                singlePointer = false
                if (should) {
                    // Cancel children and consume this gesture only for an intentional top pull, leaving ordinary clicks
                    // and horizontal scrolling untouched.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                    // Run the refresh after this gesture has been handled.
                    post { refresh() }
                    // Returning here keeps the up event from reaching the children after their
                    // cancel.
                    return true
                }
                onPullChanged?.invoke(0f)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                tracking = false
                // Stays false until the next down, so a gesture that used several fingers cannot
                // start tracking partway through.
                singlePointer = false
                onPullChanged?.invoke(0f)
            }
        }
        return super.dispatchTouchEvent(event) || tracking
    }

    var onPullChanged: ((Float) -> Unit)? = null
}
