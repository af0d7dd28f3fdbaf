/*
 * Binds a MainActivity as a zero-argument function reference; each invoke runs that activity's
 * showConversations method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * If owner is not a MainActivity, invoke throws ClassCastException.
 */
internal class ShowNotificationsConversationsRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showConversations", "showConversations()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showConversations() }
