/*
 * Forwards a click to MainActivity.onImageViewerNextClick. Here images is passed second, right
 * after index, unlike in ImageViewerClickListener, so the argument order must follow this
 * handler's own signature.
 */
package top.pelsator.yujian

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * slot, bitmap, saved and path are read-only values fixed at construction. Later clicks on this
 * instance always pass the same ones.
 */
class ImageViewerNextClickListener(
    val index: Ref.IntRef,
    val images: List<*>,
    val step: Ref.IntRef,
    val image: ImageView,
    val captionView: TextView,
    val counterView: TextView,
    val nextView: TextView,
    val progress: ProgressBar,
    val errorView: TextView,
    val slot: Int,
    val bitmap: Bitmap,
    val activity: MainActivity,
    val dialog: Dialog,
    val saved: Boolean,
    val path: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onImageViewerNextClick(index,images,step,image,captionView,counterView,nextView,progress,errorView,slot,bitmap,activity,dialog,saved,path,view
        )
    }
}
