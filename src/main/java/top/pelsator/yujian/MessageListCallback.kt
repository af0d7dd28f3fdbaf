/*
 * Receives a loaded list of messages and hands it, as the last argument, to
 * MainActivity.handleMessageListLoaded, together with the captured views, maps, queue and
 * comparator. The collections and Ref boxes are stored by reference, not copied. The handler
 * therefore works on the same instances the creator holds, and any change it makes to them is
 * shared.
 */
package top.pelsator.yujian

import android.widget.LinearLayout
import android.widget.ScrollView

import java.util.ArrayDeque
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.TreeMap

import kotlin.jvm.internal.Ref

class MessageListCallback(
    val activity: MainActivity,
    val count: Int,
    val prefix: String,
    val holder: Ref.ObjectRef<*>,
    val sorted: TreeMap<*, *>,
    val ordered: LinkedHashMap<*, *>,
    val total: Ref.LongRef,
    val groupsA: Map<*, *>,
    val groupsB: Map<*, *>,
    val queue: ArrayDeque<*>,
    val list: LinearLayout,
    val bubbles: Map<*, *>,
    val comparator: Comparator<*>,
    val lastRef: Ref.ObjectRef<*>,
    val separator: String,
    val names: Map<*, *>,
    val firstFlag: Ref.BooleanRef,
    val secondFlag: Ref.BooleanRef,
    val scroll: ScrollView
) : Function1<List<*>, Unit> {
    override fun invoke(messages: List<*>) {
        MainActivity.handleMessageListLoaded(activity,count,prefix,holder,sorted,ordered,total,groupsA,groupsB,queue,list,bubbles,comparator,lastRef,separator,names,firstFlag,secondFlag,scroll,messages
        )
    }
}
