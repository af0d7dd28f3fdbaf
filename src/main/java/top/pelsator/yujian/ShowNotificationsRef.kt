/*
 * Binds a MainActivity as a zero-argument function reference whose invoke calls its
 * showNotifications method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The owner passed in becomes the receiver that invoke casts to MainActivity.
 */
internal class ShowNotificationsRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showNotifications", "showNotifications()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showNotifications() }
