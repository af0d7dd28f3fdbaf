/*
 * No-argument function object that forwards its captured inputs, flags and Ref boxes to
 * MainActivity.saveConnectionForm and returns that call's result.
 */
package top.pelsator.yujian

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SaveConnectionFormAction(
    val nameInput: EditText,
    val urlInput: EditText,
    val keyInput: EditText,
    val secure: Boolean,
    val attempt: Ref.IntRef,
    val retries: Ref.IntRef,
    val result: Ref.ObjectRef<*>,
    val title: String,
    val statusView: TextView,
    val portInput: EditText,
    val session: Ref.ObjectRef<*>,
    val enabledBox: CheckBox,
    val passInput: EditText,
    val client: Ref.ObjectRef<*>,
    val activity: MainActivity,
    val message: String,
    val onDone: Function0<*>
) : Function0<Any?> {
    /**
     * The EditText and CheckBox fields are held by reference, so the body sees their state at
     * invocation time. The attempt and retries counters are shared IntRef boxes, so changes to
     * them persist across repeated invocations.
     */
    override fun invoke(): Any? {
        return MainActivity.saveConnectionForm(nameInput, urlInput, keyInput, secure, attempt, retries, result, title, statusView, portInput, session, enabledBox, passInput, client, activity, message, onDone)
    }
}
