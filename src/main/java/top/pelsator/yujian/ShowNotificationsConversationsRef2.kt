/*
 * Binds a MainActivity as a zero-argument function reference whose invoke calls that activity's
 * showConversations method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A cast of a non-MainActivity receiver throws ClassCastException.
 */
private class ShowNotificationsConversationsRef2(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showConversations", "showConversations()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showConversations() }
