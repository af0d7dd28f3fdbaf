/*
 * Hides the status view with GONE, freeing its layout space, while the watched text is empty, and
 * shows it once text appears.
 */
package top.pelsator.yujian

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ReportStatusWatcher internal constructor(private val status: TextView) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Runs on every edit, deletions included; null text counts as empty.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        status.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
