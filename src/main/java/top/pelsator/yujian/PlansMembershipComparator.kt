/*
 * Sorts JSON plan objects by membership_months ascending, so a 3-month plan precedes a 12-month
 * one.
 */
package top.pelsator.yujian

import java.util.Comparator

import org.json.JSONObject

/**
 * optInt gives 0 for a missing or non-numeric key, so those plans sort first.
 */
class PlansMembershipComparator<T> : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject) = compareValues(a.optInt("membership_months"), b.optInt("membership_months")) }
