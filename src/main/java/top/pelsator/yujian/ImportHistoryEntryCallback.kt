/*
 * Bundles forty-four values as a one-argument function over a JSONObject entry; every invoke
 * passes all of them in constructor order, with the entry appended last, to MainActivity's
 * importHistoryEntry and returns its result. The Long, Int and Boolean
 * fields are fixed when the object is built. The Ref boxes, maps, sets and the active function
 * are references, so the callee works on the same objects this instance was given.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import org.json.JSONObject

/**
 * Several fields share a type, such as the Long pairs startSec/endSec and
 * baseline/baseline2, the Map and Set fields and the five SimpleDateFormat fields, so a
 * swapped position still compiles but hands the callee the wrong value.
 */
class ImportHistoryEntryCallback(
    val activity: MainActivity?,
    val startSec: Long,
    val endSec: Long,
    val chatCount: Int,
    val noImport: Ref.BooleanRef?,
    val cancelled: Ref.BooleanRef?,
    val groupTitle: String?,
    val infoText: String?,
    val accum: TreeMap<*, *>?,
    val seenIds: Set<*>?,
    val senderNames: Map<*, *>?,
    val tmpFiles: Map<*, *>?,
    val msgJsons: Map<*, *>?,
    val lastProgressMs: Ref.LongRef?,
    val handle: Ref.ObjectRef<*>?,
    val chatNames: Map<*, *>?,
    val chatIds: Map<*, *>?,
    val progressBar: LinearLayout?,
    val detachCancelCleanup: Ref.BooleanRef?,
    val detachQqCleanup: Ref.BooleanRef?,
    val advancedSv: ScrollView?,
    val qqLoadCompleted: Ref.BooleanRef?,
    val skipQqCallbacks: Ref.BooleanRef?,
    val baseline: Long,
    val savedIds: Set<*>?,
    val metas: Map<*, *>?,
    val resultAccum: LinkedHashMap<*, *>?,
    val selfIdRegex: Regex?,
    val chat: MainActivity.ManagedChat?,
    val groupQQId: String?,
    val baseline2: Long,
    val active: (() -> Any?)?,
    val resolveKeys: Boolean,
    val anchor: Long,
    val metas2: Map<*, *>?,
    val existedNames: Set<*>?,
    val existedNames2: Ref.ObjectRef<*>?,
    val existedResIds: Ref.ObjectRef<*>?,
    val uiSdf: SimpleDateFormat?,
    val nickCmp: Comparator<*>?,
    val uiSdf33: SimpleDateFormat?,
    val uiSdf3: SimpleDateFormat?,
    val uiSdf4: SimpleDateFormat?,
    val uiSdf5: SimpleDateFormat?
) : Function1<JSONObject?, Any?> {
    // Flags such as cancelled, skipQqCallbacks and qqLoadCompleted are passed as boxes,
    // so a value set after this object was created is what the callee sees at call time.
    override fun invoke(entry: JSONObject?): Any? {
        // Arguments follow field declaration order exactly; adding or removing a field means
        // changing the target's parameter list at the same position.
        return MainActivity.importHistoryEntry(
            activity,
            startSec,
            endSec,
            chatCount,
            noImport,
            cancelled,
            groupTitle,
            infoText,
            accum,
            seenIds,
            senderNames,
            tmpFiles,
            msgJsons,
            lastProgressMs,
            handle,
            chatNames,
            chatIds,
            progressBar,
            detachCancelCleanup,
            detachQqCleanup,
            advancedSv,
            qqLoadCompleted,
            skipQqCallbacks,
            baseline,
            savedIds,
            metas,
            resultAccum,
            selfIdRegex,
            chat,
            groupQQId,
            baseline2,
            active,
            resolveKeys,
            anchor,
            metas2,
            existedNames,
            existedNames2,
            existedResIds,
            uiSdf,
            nickCmp,
            uiSdf33,
            uiSdf3,
            uiSdf4,
            uiSdf5,
            entry
        )
    }
}
