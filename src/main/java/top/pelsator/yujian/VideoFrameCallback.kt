/*
 * Acts as a Bitmap callback holding eight values; invoke sends them in constructor order, then the
 * received bitmap, to MainActivity's showVideoFrame and returns its
 * result.
 */
package top.pelsator.yujian

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class VideoFrameCallback(
    val failed: Ref.BooleanRef?,
    val activity: MainActivity?,
    val frameView: FrameLayout?,
    val titleView: TextView?,
    val imageView: ImageView?,
    val name: String?,
    val url: String?,
    val playUrl: String?
) : Function1<Bitmap?, Any?> {
    override fun invoke(bitmap: Bitmap?): Any? {
        // failed is a shared Boolean box, so whatever the callee writes to it is visible to
        // other holders of the same box.
        return MainActivity.showVideoFrame(
            failed, activity, frameView, titleView, imageView, name, url, playUrl, bitmap
        )
    }
}
