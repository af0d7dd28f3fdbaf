/*
 * Orders nullable Long values descending, so 5 precedes 3.
 */
package top.pelsator.yujian

import java.util.Comparator

/**
 * Arguments are swapped; compareValues ranks null lowest, so nulls sort last.
 */
class NotificationsDescendingComparator<T> : Comparator<Long?> { override fun compare(a: Long?, b: Long?) = compareValues(b, a) }
