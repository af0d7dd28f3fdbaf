/*
 * Has the same shape as ImportPartFailureCallback with linkView added first, but
 * takes a Pair instead of a Throwable; invoke passes the eight values and then the pair to
 * MainActivity's finishImportPart.
 */
package top.pelsator.yujian

import android.widget.CheckBox
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ImportPartCallback(
    val linkView: ImageView?,
    val retry: Boolean,
    val done: Ref.IntRef?,
    val progressText: CheckBox?,
    val activity: MainActivity?,
    val metas: Map<*, *>?,
    val index: Int,
    val currentPart: Ref.ObjectRef<*>?
) : Function1<Pair<*, *>?, Any?> {
    override fun invoke(pair: Pair<*, *>?): Any? {
        return MainActivity.finishImportPart(
            linkView, retry, done, progressText, activity, metas, index, currentPart, pair
        )
    }
}
