/*
 * Routes clicks on the media view to MainActivity.handleMediaClick, passing the label, image view
 * and two LongRef boxes captured at creation.
 */
package top.pelsator.yujian

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards clicks on the media view to MainActivity.
class MediaClickListener(
    private val firstTime: Ref.LongRef,
    private val activity: MainActivity,
    private val label: TextView,
    private val image: ImageView,
    private val secondTime: Ref.LongRef
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The same LongRef boxes serve every click on this listener, so a value the handler stores
        // during one click is still there on the next.
        MainActivity.handleMediaClick(firstTime, activity, label, image, secondTime, view)
    }
}
