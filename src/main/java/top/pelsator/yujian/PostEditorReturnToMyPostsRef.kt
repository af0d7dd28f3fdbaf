/*
 * Binds a MainActivity as a no-argument function reference whose invoke calls its showMyPosts
 * method.
 */
package top.pelsator.yujian

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke casts the stored receiver to MainActivity before calling showMyPosts.
 */
internal class PostEditorReturnToMyPostsRef(owner: Any) : FunctionReferenceImpl(0, owner, MainActivity::class.java, "showMyPosts", "showMyPosts()V", 0), Function0<Any?> { override fun invoke() = (receiver as MainActivity).showMyPosts() }
