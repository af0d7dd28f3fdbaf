/*
 * Pairs a tab name and integer icon with its no-argument open action.
 */
package top.pelsator.yujian

import kotlin.Unit

data class Tab(val name: String, val icon: Int, val open: Function0<Unit>)
