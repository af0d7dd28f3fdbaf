/*
 * Forwards a load failure, as a Throwable, to MainActivity.handleItemLoadError along with the
 * captured row views and state.
 */
package top.pelsator.yujian

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * counter, selected and pending are shared Ref boxes, so updates made while handling the error
 * reach every other holder of them.
 */
class ItemErrorCallback(
    val mode: Int,
    val counter: Ref.IntRef,
    val row: LinearLayout,
    val activity: MainActivity,
    val title: TextView,
    val panel: LinearLayout,
    val icon: ImageView,
    val selected: Ref.ObjectRef<*>,
    val badge: TextView,
    val pending: Ref.ObjectRef<*>
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        MainActivity.handleItemLoadError(mode,counter,row,activity,title,panel,icon,selected,badge,pending,error
        )
    }
}
