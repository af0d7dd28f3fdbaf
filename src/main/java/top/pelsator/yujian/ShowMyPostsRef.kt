/*
 * Wraps a MainActivity as a no-argument function whose invoke calls its showMyPosts method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Owner must be a MainActivity; otherwise the cast in invoke throws ClassCastException.
 */
internal class ShowMyPostsRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showMyPosts", "showMyPosts()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showMyPosts() }
