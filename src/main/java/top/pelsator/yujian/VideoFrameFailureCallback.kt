/*
 * Acts as a Throwable handler that forwards eight stored values and then the received throwable to
 * MainActivity's showVideoFrameFailure.
 */
package top.pelsator.yujian

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Carries the same field names as VideoFrameCallback but in a different
 * order, so arguments must be matched by name, not copied by position, when building either.
 */
class VideoFrameFailureCallback(
    val failed: Ref.BooleanRef?,
    val titleView: TextView?,
    val activity: MainActivity?,
    val name: String?,
    val url: String?,
    val playUrl: String?,
    val frameView: FrameLayout?,
    val imageView: ImageView?
) : Function1<Throwable?, Any?> {
    override fun invoke(th: Throwable?): Any? {
        return MainActivity.showVideoFrameFailure(
            failed, titleView, activity, name, url, playUrl, frameView, imageView, th
        )
    }
}
