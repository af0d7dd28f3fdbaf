/*
 * Runs a debounced city search as the user types in a dialog. Each text change bumps a shared
 * revision counter, clears old results and schedules a lookup 250 ms later. The delayed lookup and
 * both network callbacks check that the dialog is still showing and the revision is unchanged, so
 * only the latest query writes to the status text or result list. Each city found becomes an
 * action row that hands its code and name to selected and closes the dialog.
 */
package top.pelsator.yujian

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class SearchPublishCityWatcher(
    private val revision: Ref.IntRef,
    private val results: LinearLayout,
    private val status: TextView,
    private val query: EditText,
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val selected: (MainActivity.SignupCity) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val word = s?.toString()?.trim().orEmpty()
        // The counter lives in a shared IntRef, so each keystroke's number supersedes earlier
        // ones; typing two letters quickly yields requests 1 and 2, and only request 2 passes the
        // later checks.
        val request = ++revision.element
        results.removeAllViews()
        status.text = if (word.isEmpty()) "输入后显示搜索结果" else "搜索中…"
        // A blank query stops here, and no search is scheduled; bumping the revision above still
        // makes any pending lookup return early.
        if (word.isEmpty()) return
        query.postDelayed({
            // Drop work for queries that were replaced or whose dialog was closed
            if (!dialog.isShowing || revision.element != request) return@postDelayed
            // The response is cast to JSONArray, so any other shape fails inside the background
            // step.
            activity.request(
                background = { (Api.get("/api/cities", mapOf("q" to word)) as JSONArray).objects() },
                onError = {
                    if (dialog.isShowing && revision.element == request) {
                        // Failures from a stale query or a closed dialog are ignored, matching the
                        // check on the success path.
                        activity.showFailure(status, it)
                    }
                },
            ) { cities ->
                if (!dialog.isShowing || revision.element != request) return@request
                // An empty list shows a not-found message; otherwise the status line is cleared so
                // only the rows show.
                status.text = if (cities.isEmpty()) "没有找到城市" else ""
                cities.forEach { city ->
                    val name = city.optString("name")
                    // Blank parts are dropped and duplicates collapse, so name 北京 with province 北京
                    // gives just 北京.
                    val label = listOf(name, city.optString("province"))
                        .filter(String::isNotBlank)
                        .distinct()
                        .joinToString(" · ")
                    results.addView(
                        activity.action(label) {
                            // getString throws if city_code is missing, while name came from
                            // optString and may be empty.
                            selected(
                                MainActivity.SignupCity(
                                    code = city.getString("city_code"),
                                    name = name,
                                ),
                            )
                            // Once dismissed, any later callbacks for this watcher return early
                            // through their isShowing checks.
                            dialog.dismiss()
                        },
                    )
                }
            }
        }, 250)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
