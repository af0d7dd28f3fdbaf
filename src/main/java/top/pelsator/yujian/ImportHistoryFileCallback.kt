/*
 * Packs twenty-one values into a one-argument function over a Uri; invoke hands them in
 * constructor order, with the Uri last, to MainActivity's importHistoryFile
 * and returns its result.
 */
package top.pelsator.yujian

import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * baseline and anchor are both Long and adjacent, and six fields are Ref.ObjectRef, so any
 * of those can be swapped without a compile error. baseline2 and anchor2 differ in type from
 * their unsuffixed namesakes, so mixing those up is caught.
 */
class ImportHistoryFileCallback(
    val progress: LinearLayout?,
    val groupRow: Ref.ObjectRef<*>?,
    val friendRow: Ref.ObjectRef<*>?,
    val attached: Ref.BooleanRef?,
    val finished: Ref.BooleanRef?,
    val handle: Ref.ObjectRef<*>?,
    val chatMetas: Map<*, *>?,
    val detailView: TextView?,
    val activity: MainActivity?,
    val baseline: Long,
    val anchor: Long,
    val closeDialog: Ref.ObjectRef<*>?,
    val importedContainer: String?,
    val alreadyImported: Ref.ObjectRef<*>?,
    val counts: Ref.IntRef?,
    val summaryRow: LinearLayout?,
    val countText: ImageView?,
    val detailText: Ref.ObjectRef<*>?,
    val myQQContainer: TextView?,
    val baseline2: String?,
    val anchor2: (() -> Any?)?
) : Function1<Uri?, Any?> {
    override fun invoke(uri: Uri?): Any? {
        // attached, finished and counts are boxes shared by reference, so the callee's
        // updates to them outlive this single call.
        return MainActivity.importHistoryFile(
            progress,
            groupRow,
            friendRow,
            attached,
            finished,
            handle,
            chatMetas,
            detailView,
            activity,
            baseline,
            anchor,
            closeDialog,
            importedContainer,
            alreadyImported,
            counts,
            summaryRow,
            countText,
            detailText,
            myQQContainer,
            baseline2,
            anchor2,
            uri
        )
    }
}
