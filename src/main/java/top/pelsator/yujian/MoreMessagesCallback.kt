/*
 * Bridges a callback that receives a List of messages to MainActivity.handleMoreMessages,
 * supplying the paging and rendering state captured when this object was built. That state mixes
 * values fixed at construction (Longs, Ints, option, date formats, the regex, the chat) with
 * mutable Ref boxes and collections shared by reference with the code that created it.
 * Construction only stores references. Nothing reaches the handler until invoke is called.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref

// Hands a received list of messages, together with the captured paging state, to MainActivity.
class MoreMessagesCallback(
    private val firstFlag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val firstText: String,
    private val longRef: Ref.LongRef,
    private val secondFlag: Ref.BooleanRef,
    private val firstLong: Long,
    private val firstHolder: Ref.ObjectRef<*>,
    private val scrollView: ScrollView,
    private val secondLong: Long,
    private val firstSet: Set<*>,
    private val treeMap: TreeMap<*, *>,
    private val firstMap: Map<*, *>,
    private val secondMap: Map<*, *>,
    private val thirdLong: Long,
    private val fourthLong: Long,
    private val thirdMap: Map<*, *>,
    private val fourthMap: Map<*, *>,
    private val linkedMap: LinkedHashMap<*, *>,
    private val regex: Regex,
    private val fifthMap: Map<*, *>,
    private val firstInt: Int,
    private val chat: MainActivity.ManagedChat,
    private val secondText: String,
    private val fifthLong: Long,
    private val callback: Function0<*>,
    private val option: Boolean,
    private val sixthLong: Long,
    private val sixthMap: Map<*, *>,
    private val secondSet: Set<*>,
    private val secondHolder: Ref.ObjectRef<*>,
    private val thirdHolder: Ref.ObjectRef<*>,
    private val seventhMap: Map<*, *>,
    private val container: LinearLayout,
    private val firstFormat: SimpleDateFormat,
    private val comparator: Comparator<*>,
    private val secondFormat: SimpleDateFormat,
    private val thirdFormat: SimpleDateFormat,
    private val fourthFormat: SimpleDateFormat,
    private val fifthFormat: SimpleDateFormat,
    private val secondInt: Int,
    private val thirdInt: Int,
    private val thirdText: String
) : Function1<List<*>, Any?> {

    // Each call passes the same captured objects, so if the list callback fires more than once,
    // the handler sees whatever the previous call left in longRef, the flags and the holders.
    override fun invoke(messages: List<*>): Any? {
        // The argument order must match the handler's parameters exactly: seven Maps, six Longs,
        // five SimpleDateFormats and three Ints share types, so a swap compiles yet passes the
        // wrong value. messages goes last, and the handler's result is returned as-is.
        return MainActivity.handleMoreMessages(firstFlag, activity, firstText, longRef, secondFlag, firstLong, firstHolder, scrollView, secondLong, firstSet, treeMap, firstMap, secondMap, thirdLong, fourthLong, thirdMap, fourthMap, linkedMap, regex, fifthMap, firstInt, chat, secondText, fifthLong, callback, option, sixthLong, sixthMap, secondSet, secondHolder, thirdHolder, seventhMap, container, firstFormat, comparator, secondFormat, thirdFormat, fourthFormat, fifthFormat, secondInt, thirdInt, thirdText, messages)
    }
}
