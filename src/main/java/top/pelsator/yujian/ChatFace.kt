/*
 * Groups a chat avatar's frame, image and fallback text with a mine flag.
 */
package top.pelsator.yujian

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

data class ChatFace(val frame: FrameLayout, val image: ImageView, val fallback: TextView, val mine: Boolean)
