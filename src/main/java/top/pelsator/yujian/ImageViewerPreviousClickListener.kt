/*
 * Forwards a click to MainActivity.onImageViewerPreviousClick, taking the same captured values in
 * the same order as ImageViewerNextClickListener, with the clicked view appended last.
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
 * index and step are read and written by reference, so any viewer listener given the same boxes
 * sees the same position and step.
 */
class ImageViewerPreviousClickListener(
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
        MainActivity.onImageViewerPreviousClick(index,images,step,image,captionView,counterView,nextView,progress,errorView,slot,bitmap,activity,dialog,saved,path,view
        )
    }
}
