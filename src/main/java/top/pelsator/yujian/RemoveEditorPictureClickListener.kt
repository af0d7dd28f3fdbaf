/*
 * Click listener passing the shared selection box, text, container, fixed index, activity and
 * clicked view to MainActivity.removeEditorPicture on each click.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class RemoveEditorPictureClickListener(
    val selection: Ref.ObjectRef<*>,
    val text: String,
    val container: LinearLayout,
    val index: Int,
    val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.removeEditorPicture(selection, text, container, index, activity, view)
    }
}
