/*
 * A row that holds a list's loading state: a spinner with a line of text while work runs, the
 * text alone when it is idle, and nothing at all once hidden.
 */
package top.pelsator.yujian

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingSpace(context: Context) : LinearLayout(context) {
    private val spinner = ProgressBar(context)
    val label = TextView(context).apply {
        setTextColor(MainActivity.MUTED)
        textSize = 13f
    }

    init {
        gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(spinner, LayoutParams((24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt()))
        addView(label)
        visibility = View.GONE
    }

    fun loading(text: String) = show(text, true)

    fun idle(text: String) = show(text, false)

    fun hide() {
        visibility = View.GONE
    }

    private fun show(text: String, busy: Boolean) {
        label.text = text
        spinner.visibility = if (busy) View.VISIBLE else View.GONE
        visibility = View.VISIBLE
    }
}
