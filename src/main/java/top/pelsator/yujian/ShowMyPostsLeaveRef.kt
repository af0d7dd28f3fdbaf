/*
 * Binds a MainActivity as a no-argument function reference; each invoke calls that activity's
 * showAccount method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and signature "showAccount()V" describe the referenced method.
 */
internal class ShowMyPostsLeaveRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showAccount", "showAccount()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showAccount() }
