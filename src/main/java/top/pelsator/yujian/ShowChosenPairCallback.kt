/*
 * Adapts a one-argument callback that receives a Pair into a call to a static MainActivity method.
 * It passes an index, a shared IntRef, the container, icon and text views, a name and key, and
 * five ObjectRef boxes.
 */
package top.pelsator.yujian

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * index is fixed for each instance while indexRef is a shared box, so the two can differ once the
 * shared value changes.
 */
class ShowChosenPairCallback(val index: Int, val indexRef: Ref.IntRef, val container: LinearLayout, val firstRef: Ref.ObjectRef<*>, val secondRef: Ref.ObjectRef<*>, val thirdRef: Ref.ObjectRef<*>, val activity: MainActivity, val name: String, val fourthRef: Ref.ObjectRef<*>, val icon: ImageView, val titleView: TextView, val subtitleView: TextView, val key: String, val fifthRef: Ref.ObjectRef<*>) : Function1<Any?, Any?> {
  /**
   * A non-Pair argument, including null, fails the cast before the target is called.
   */
  override fun invoke(p1: Any?): Any? = MainActivity.showChosenPair(index, indexRef, container, firstRef, secondRef, thirdRef, activity, name, fourthRef, icon, titleView, subtitleView, key, fifthRef, p1 as Pair<*, *>)
}
