/*
 * Adapts the top-level renderCertification function into a (String) -> Unit callback. It binds the
 * shared state reference, text view, icon and activity, so callers pass only the new state.
 */
package top.pelsator.yujian

import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RenderCertificationAction(
    private val certificationState: Ref.ObjectRef<String>,
    private val certificationText: TextView,
    private val activity: MainActivity,
    private val certificationIcon: ImageView,
) : (String) -> Unit {
    override fun invoke(state: String) = renderCertification(
        certificationState,
        certificationText,
        activity,
        certificationIcon,
        state,
    )
}
