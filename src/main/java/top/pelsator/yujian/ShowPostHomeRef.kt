/*
 * Binds a MainActivity as a zero-argument function reference whose invoke calls its showHome
 * method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is cast to MainActivity when invoked.
 */
internal class ShowPostHomeRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showHome", "showHome()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showHome() }
