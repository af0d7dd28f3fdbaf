/*
 * A conversation row whose front slides left under a horizontal drag to uncover its actions
 * (pin, delete). A release past half of the actions' width snaps it open, anything less snaps it
 * back; a vertical drag is left to the scrolling list.
 */
package top.pelsator.yujian

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.abs

/**
 * The actions layer is added first, so it lies underneath the front at full width and is uncovered
 * only by moving front.translationX. Gestures are split in two steps: onInterceptTouchEvent
 * decides when a touch becomes a horizontal drag, and onTouchEvent then moves the front and
 * settles it.
 */
class ConversationSwipeRow(context: Context) : FrameLayout(context) {
    val actions = LinearLayout(context).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    val front = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(MainActivity.BACKGROUND)
    }
    var isOpen = false
        private set
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    init {
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(front, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun open() {
        isOpen = true
        // The open distance is the summed measured width of the action children, so before layout,
        // when those widths are 0, open() sets isOpen but leaves the front where it is.
        front.translationX = -actions.getChildWidths().toFloat()
    }

    fun close() {
        isOpen = false
        front.translationX = 0f
    }

    /**
     * Sums the children's current widths. For example, two actions of 120 px and 150 px give 270.
     */
    private fun LinearLayout.getChildWidths() = (0 until childCount).sumOf { getChildAt(it).width }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                // The threshold is 24 raw pixels, not dp, and the move must also be more
                // horizontal than vertical. For example, dx 30 with dy 10 starts a drag, while dx
                // 30 with dy 40 is left to the list.
                if (abs(dx) > 24 && abs(dx) > abs(event.y - downY)) {
                    dragging = true
                    // After the row claims the gesture, the scrolling parent stops intercepting,
                    // so the list cannot take over halfway through a swipe.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        // Returning true takes the remaining events away from the front's children, so a swipe
        // does not also count as a click on the row.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val width = actions.getChildWidths().toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The offset is counted from the resting position: an open row starts at -width, a
                // closed one at 0, plus the finger's travel since ACTION_DOWN.
                val start = if (isOpen) -width else 0f
                // With width 270 and a closed row, a finger 100 px left gives -100, 400 px left is
                // clamped to -270, and any move to the right stays at 0.
                front.translationX = (start + event.x - downX).coerceIn(-width, 0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // With width 270, a release at -140 opens (140 > 135) and one at -130 closes.
                // CANCEL settles the same way, so the front is never left halfway.
                if (-front.translationX > width / 2) open() else close()
            }
        }
        // Every event is consumed, so once this view handles a gesture it keeps receiving the rest
        // of it.
        return true
    }
}
