/*
 * Sends a click on the image viewer to MainActivity.onImageViewerClick with the captured views,
 * dialog, bitmap, save state and path, the clicked view coming last.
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
 * index and step are shared Int boxes, so listeners built with the same boxes see each other's
 * updates to them.
 */
class ImageViewerClickListener(
    val index: Ref.IntRef,
    val step: Ref.IntRef,
    val image: ImageView,
    val captionView: TextView,
    val images: List<*>,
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
        MainActivity.onImageViewerClick(index,step,image,captionView,images,counterView,nextView,progress,errorView,slot,bitmap,activity,dialog,saved,path,view
        )
    }
}
