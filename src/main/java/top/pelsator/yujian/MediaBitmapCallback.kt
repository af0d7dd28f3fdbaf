/*
 * Turns a callback that delivers a Bitmap into a call to MainActivity.handleMediaBitmap, passing
 * the frame, label, image view and two strings captured earlier.
 */
package top.pelsator.yujian

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Hands a loaded bitmap, together with the captured media views, to MainActivity.
class MediaBitmapCallback(
    private val flag: Ref.BooleanRef,
    private val firstText: String,
    private val activity: MainActivity,
    private val frame: FrameLayout,
    private val label: TextView,
    private val secondText: String,
    private val image: ImageView
) : Function1<Bitmap, Any?> {

    override fun invoke(bitmap: Bitmap): Any? {
        // firstText and secondText are both Strings, so their positions must match the handler's
        // parameters; the bitmap goes last and the handler's result is returned unchanged.
        return MainActivity.handleMediaBitmap(flag, firstText, activity, frame, label, secondText, image, bitmap)
    }
}
