/*
 * Serves as a Throwable handler over eighteen values; invoke passes them in constructor order,
 * then the throwable, to MainActivity's failHistoryImport and returns its
 * result.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

/**
 * Unlike in ImportHistoryEntryCallback, savedIds here is an ObjectRef box, so the
 * callee can replace the whole object for every holder of the box. The SimpleDateFormat fields
 * also come in a different order (uiSdf, uiSdf5, uiSdf33, uiSdf3), so match them by
 * name.
 */
class HistoryImportFailureCallback(
    val noImport: Ref.BooleanRef?,
    val activity: MainActivity?,
    val progressTitle: TextView?,
    val syncStopped: Ref.BooleanRef?,
    val savedIds: Ref.ObjectRef<*>?,
    val skipQqCallbacks: Ref.BooleanRef?,
    val destination: String?,
    val accum: TreeMap<*, *>?,
    val qqLoadCompleted: Ref.BooleanRef?,
    val seenIds: Set<*>?,
    val listScroll: ScrollView?,
    val progressBar: LinearLayout?,
    val uiSdf: SimpleDateFormat?,
    val uiSdf5: SimpleDateFormat?,
    val uiSdf33: SimpleDateFormat?,
    val uiSdf3: SimpleDateFormat?,
    val selfIdRegex: Regex?,
    val progressHint: TextView?
) : Function1<Throwable?, Any?> {
    override fun invoke(th: Throwable?): Any? {
        // accum is a TreeMap, which keeps its keys sorted. The Boolean boxes carry flags that
        // the callee can read, or set for other holders.
        return MainActivity.failHistoryImport(
            noImport,
            activity,
            progressTitle,
            syncStopped,
            savedIds,
            skipQqCallbacks,
            destination,
            accum,
            qqLoadCompleted,
            seenIds,
            listScroll,
            progressBar,
            uiSdf,
            uiSdf5,
            uiSdf33,
            uiSdf3,
            selfIdRegex,
            progressHint,
            th
        )
    }
}
