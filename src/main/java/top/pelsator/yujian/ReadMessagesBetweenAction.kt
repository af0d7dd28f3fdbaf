/*
 * Defers a call to a static MainActivity method with a fixed start, end, from, to and key set,
 * running it only when invoked.
 */
package top.pelsator.yujian

class ReadMessagesBetweenAction(val start: Long, val end: Long, val from: String, val keys: Set<*>, val activity: MainActivity, val to: String) : Function0<Any?> {
  override fun invoke(): Any? = MainActivity.readMessagesBetween(start, end, from, keys, activity, to)
}
