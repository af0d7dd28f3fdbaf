/*
 * Lets MainActivity react when the input field gains or loses focus, reusing the EditText, input
 * method service, label, container and position captured when the listener was built.
 */
package top.pelsator.yujian

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards focus changes of the input field to MainActivity.
class InputFocusChangeListener(
    private val activity: MainActivity,
    private val input: EditText,
    private val flag: Ref.BooleanRef,
    private val inputMethodManager: InputMethodManager,
    private val holder: Ref.ObjectRef<*>,
    private val text: String,
    private val label: TextView,
    private val container: LinearLayout,
    private val position: Int
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // position, text and the other plain values stay fixed for this listener, while flag and
        // holder are shared boxes that can change between focus events; Android's view and
        // hasFocus go last.
        MainActivity.handleInputFocusChange(activity, input, flag, inputMethodManager, holder, text, label, container, position, view, hasFocus)
    }
}
