/*
 * Lists a JSONArray's object entries; null arrays and non-object entries yield nothing.
 */
package top.pelsator.yujian

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
