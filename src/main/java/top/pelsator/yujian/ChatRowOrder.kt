/*
 * Holds afterId and sequence, plus a time that defaults to null.
 */
package top.pelsator.yujian

data class ChatRowOrder(val afterId: Long, val sequence: Long, val time: Long? = null)
