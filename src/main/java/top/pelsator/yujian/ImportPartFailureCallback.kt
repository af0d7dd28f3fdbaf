/*
 * Wraps seven values as a Throwable handler; invoke forwards them in constructor order with the
 * throwable last to MainActivity's failImportPart. done is a shared
 * Int box, so a count changed by the callee stays changed for other holders, while retry and
 * index are fixed at construction.
 */
package top.pelsator.yujian

import android.widget.CheckBox
import kotlin.jvm.internal.Ref

class ImportPartFailureCallback(
    val retry: Boolean,
    val done: Ref.IntRef?,
    val progressText: CheckBox?,
    val activity: MainActivity?,
    val metas: Map<*, *>?,
    val index: Int,
    val currentPart: Ref.ObjectRef<*>?
) : Function1<Throwable?, Any?> {
    override fun invoke(th: Throwable?): Any? {
        return MainActivity.failImportPart(
            retry, done, progressText, activity, metas, index, currentPart, th
        )
    }
}
