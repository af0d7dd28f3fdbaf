/*
 * Binds a MainActivity as a no-argument function reference whose invoke calls its showAccount
 * method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke casts the stored receiver to MainActivity before calling showAccount.
 */
internal class VisitorInsightsReturnToAccountRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showAccount", "showAccount()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showAccount() }
