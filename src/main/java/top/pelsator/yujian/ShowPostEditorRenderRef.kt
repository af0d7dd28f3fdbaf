/*
 * Packages the post, two mutable Ref holders, the activity, two TextViews and a city Ref into a
 * zero-argument function. Each invoke passes all seven, in constructor order, to MainActivity's
 * static renderPublishCity.
 */
package top.pelsator.yujian

import android.location.Location
import android.widget.TextView

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * No receiver is bound; all state travels through the fields. The Ref holders are stored by
 * reference, so each invoke sees whatever values they hold at that moment, not the values they
 * held at construction.
 */
internal class ShowPostEditorRenderRef(private val post: JSONObject, private val manuallySelected: Ref.BooleanRef, private val publishFix: Ref.ObjectRef<Location>, private val activity: MainActivity, private val locationFeedback: TextView, private val cityChoice: TextView, private val publishCity: Ref.ObjectRef<MainActivity.SignupCity>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "renderPublishCity", "renderPublishCity(Lorg/json/JSONObject;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Ltop/pelsator/yujian/MainActivity;Landroid/widget/TextView;Landroid/widget/TextView;Lkotlin/jvm/internal/Ref\$ObjectRef;)V", 0), Function0<Any?> { override fun invoke() = MainActivity.renderPublishCity(post, manuallySelected, publishFix, activity, locationFeedback, cityChoice, publishCity) }
