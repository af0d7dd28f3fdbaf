/*
 * The post editor (text, pictures and the publish city from the device location or a manual
 * pick, published to /api/posts), the My posts list with edit and delete, and the notification
 * history, with the static entry points that their listener files call.
 */
package top.pelsator.yujian

import android.location.Location
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The most pictures one post may carry, and the picker is asked only for the slots that are left.
 */
private const val POST_IMAGES = 9

/**
 * The editor's closures and listener objects share Ref boxes and the post JSON itself.
 * renderPublishCity writes the city into post, and checkAndSendPost reads it from there.
 */
internal fun MainActivity.showPostEditor(post: JSONObject, back: () -> Any?) {
    val id = post.optLong("id")
    val body = screen(if (id > 0) "编辑动态" else "发布动态", back)
    val titleInput = input("标题（选填）", post.optString("title"))
    val bodyInput = input("分享此刻的想法…", post.optString("content"), 5)
    val images = post.optJSONArray("images")
    // Existing pictures start as URL strings, and new picks are added as Uri values. The upload
    // step tells the two apart by type.
    val tags = MutableList<Any>(images?.length() ?: 0) { images!!.getString(it) }
    val count = Ref.IntRef().apply { element = tags.size }
    val strip = row()
    val status = text("", 13f, MainActivity.MUTED)
    val error = text("", 13f, MainActivity.ERROR).apply { visibility = View.GONE }
    // A post that already has a city_code counts as a manual choice, so no location lookup runs or
    // overrides it.
    val manuallySelected = Ref.BooleanRef().apply { element = post.has("city_code") }
    val publishFix = Ref.ObjectRef<Location>()
    val publishCity = Ref.ObjectRef<MainActivity.SignupCity>()
    if (post.has("city_code")) publishCity.element = MainActivity.SignupCity(post.getString("city_code"), post.optString("city_name"))
    val locationFeedback = text("", 12f, MainActivity.MUTED)
    val cityChoice = text("", 14f, MainActivity.MUTED)
    val render = ShowPostEditorRenderRef(post, manuallySelected, publishFix, this, locationFeedback, cityChoice, publishCity)
    val selection = Ref.ObjectRef<Any?>().apply { element = tags }
    // The label number is the strip's child count when the thumb is made. The tag is the value's
    // string, which removal later uses to find this view.
    fun thumb(value: Any) = text("✕ 图片${strip.childCount + 1}", 12f, MainActivity.ACCENT).apply {
        tag = value.toString()
        setPadding(dp(6), dp(4), dp(6), dp(4))
        setOnClickListener(RemoveEditorPictureClickListener(selection, value.toString(), strip, strip.childCount, this@showPostEditor))
    }
    tags.forEach { strip.addView(thumb(it)) }
    listOf<View>(titleInput, bodyInput, strip).forEach(body::addView)
    body.addView(action("添加图片") {
        count.element = tags.size
        // Remaining slots are 9 minus the current size, so 3 existing pictures allow up to 6 more.
        pickMedia(false, POST_IMAGES - tags.size) { uris -> uris.forEach { tags += it; strip.addView(thumb(it)) }; count.element = tags.size }
    })
    body.addView(row(cityChoice, action("选择城市") {
        // The flag is set before the city, so a location result that arrives later leaves the
        // manual pick alone.
        pickCity { city -> manuallySelected.element = true; publishCity.element = city; render() }
    }))
    body.addView(locationFeedback)
    val busy = Ref.BooleanRef()
    val done = Ref.BooleanRef()
    val save = action(if (id > 0) "保存" else "发布") {}
    val submit = CheckAndSendPostAction(busy, post, done, this, status, titleInput, bodyInput, tags, save, Ref.ObjectRef<Any?>().apply { element = back }, error, strip, count)
    // This listener reads the same busy and done boxes that submit sets, which is how a second tap
    // is refused.
    save.setOnClickListener(PublishPostClickListener(busy, done, this, post, Ref.BooleanRef(), status, Ref.ObjectRef<Any?>().apply { element = submit }, save))
    listOf<View>(error, status, save).forEach(body::addView)
    render()
    if (!manuallySelected.element) {
        locationFeedback.text = "正在定位…"
        RegistrationLocation(this, io) { names, fix ->
            publishFix.element = fix
            val name = names.firstOrNull()
            // With no place name, or after a manual pick, only render runs. It then shows the
            // could-not-locate text if no fix was found.
            if (name == null || manuallySelected.element) return@RegistrationLocation render()
            // Searches the cities by the first place name and takes the first match.
            // manuallySelected is checked again on the reply, because the user may have picked a
            // city while the search ran.
            request(background = { (Api.get("/api/cities", mapOf("q" to name)) as JSONArray).objects().firstOrNull() }, onError = { render() }) { found ->
                if (found != null && !manuallySelected.element) publishCity.element = MainActivity.SignupCity(found.getString("city_code"), found.optString("name"))
                render()
            }
        }.start()
    }
}

/**
 * Shows the publish city, where it came from, and keeps it in the post being edited.
 */
fun MainActivity.Companion.renderPublishCity(post: JSONObject, manuallySelected: Ref.BooleanRef, publishFix: Ref.ObjectRef<Location>, activity: MainActivity, locationFeedback: TextView, cityChoice: TextView, publishCity: Ref.ObjectRef<MainActivity.SignupCity>) {
    val city = publishCity.element
    cityChoice.text = "发布城市：${city?.name ?: "未选择"}"
    locationFeedback.text = when {
        manuallySelected.element -> "已手动选择城市"
        city != null -> "已按当前位置选择城市"
        // Branch order matters: a manual choice wins, then a found city, and only then does a
        // missing fix separate "no location" from "city not available".
        publishFix.element == null -> "未能定位，请手动选择城市"
        else -> "定位所在城市未开通，请手动选择"
    }
    // Only a chosen city is written into the post, and an earlier city_code stays when city is
    // null.
    if (city != null) post.put("city_code", city.code).put("city_name", city.name)
}

/**
 * Checks the form and sends it: an empty post (no text and no picture) or one without a city is
 * refused. On success the editor returns where it came from.
 */
fun MainActivity.Companion.checkAndSendPost(busy: Ref.BooleanRef, post: JSONObject, done: Ref.BooleanRef, activity: MainActivity, status: TextView, titleInput: EditText, bodyInput: EditText, tags: List<*>, save: TextView, back: Ref.ObjectRef<*>, error: TextView, strip: LinearLayout, count: Ref.IntRef): Any? {
    val title = titleInput.text.toString().trim()
    val content = bodyInput.text.toString().trim()
    val problem = when {
        // A title alone is not enough: with empty content and no pictures the post is refused.
        content.isEmpty() && tags.isEmpty() -> "请填写内容或添加图片"
        !post.has("city_code") -> "请选择发布城市"
        else -> null
    }
    error.visibility = if (problem == null) View.GONE else View.VISIBLE
    error.text = problem.orEmpty()
    if (problem != null) return Unit
    // busy is set before the request starts, so publishPostClick ignores taps until a reply
    // arrives.
    busy.element = true
    save.isEnabled = false
    status.text = "正在发布…"
    @Suppress("UNCHECKED_CAST")
    val leave = back.element as () -> Any?
    activity.request(background = UploadAndSavePostAction(busy, status, post.optLong("id"), done, back, activity, titleInput, count, tags, Ref.BooleanRef(), Ref.ObjectRef<Any?>(), bodyInput, post, title, content, leave), onError = {
        busy.element = false
        save.isEnabled = true
        activity.showFailure(status, it)
    }) {
        // done stays true after a success, so the button can never publish the same form twice.
        busy.element = false
        done.element = true
        activity.toast("已发布")
        leave()
    }
    return Unit
}

/**
 * The background part of publishing: uploads the newly picked pictures, then creates or updates
 * the post.
 */
fun MainActivity.Companion.uploadAndSavePost(busy: Ref.BooleanRef, status: TextView, id: Long, done: Ref.BooleanRef, back: Ref.ObjectRef<*>, activity: MainActivity, titleInput: EditText, count: Ref.IntRef, tags: List<*>, uploading: Ref.BooleanRef, uploaded: Ref.ObjectRef<*>, bodyInput: EditText, post: JSONObject, title: String, content: String, leave: Function0<*>): Any? {
    val token = activity.token
    val images = JSONArray()
    // Pictures keep their order. Each Uri is uploaded in turn and strings are kept as they are,
    // and one failed upload throws and aborts the whole save.
    tags.forEach { item ->
        images.put(if (item is Uri) Api.upload("/api/uploads", activity.contentResolver, item, token, purpose = "post").getString("url") else item.toString())
    }
    val form = JSONObject().put("title", title).put("content", content).put("images", images)
        .put("city_code", post.getString("city_code"))
    // A positive id updates the existing post with PATCH, and otherwise a new post is created with
    // POST.
    return if (id > 0) Api.request("PATCH", "/api/posts/$id", form, token = token) else Api.request("POST", "/api/posts", form, token = token)
}

/**
 * The publish button: ignored while a send is running, otherwise runs the form's check and send.
 */
fun MainActivity.Companion.publishPostClick(busy: Ref.BooleanRef, done: Ref.BooleanRef, activity: MainActivity, post: JSONObject, tapped: Ref.BooleanRef, status: TextView, submit: Ref.ObjectRef<*>, save: TextView, view: View) {
    if (busy.element || done.element) return
    tapped.element = true
    (submit.element as? () -> Any?)?.invoke()
}

/**
 * Removes one picked picture from the editor.
 */
fun MainActivity.Companion.removeEditorPicture(selection: Ref.ObjectRef<*>, text: String, container: LinearLayout, index: Int, activity: MainActivity, view: View?) {
    @Suppress("UNCHECKED_CAST")
    (selection.element as? MutableList<Any>)?.removeAll { it.toString() == text }
    // findViewWithTag returns only the first matching view, so only one thumb leaves the strip per
    // call.
    container.findViewWithTag<View>(text)?.let(container::removeView)
}

internal fun MainActivity.showMyPostList() {
    listScreen("我的动态", ShowMyPostsLeaveRef(this) as () -> Any?, "/api/me/posts", "还没有发布动态") { posts, status ->
        posts.forEach { post ->
            addView(postCard(post).apply {
                // The editor opened from here returns to this list through
                // PostEditorReturnToMyPostsRef.
                addView(row(action("编辑") { showPostEditor(post, PostEditorReturnToMyPostsRef(this@showMyPostList) as () -> Any?) }, action("删除") {
                    confirm("删除这条动态？") {
                        // A failed delete is shown in the list's status line, and a successful one
                        // reloads the list.
                        request(background = { Api.request("DELETE", "/api/posts/${post.optLong("id")}", token = token) }, onError = { showFailure(status, it) }) {
                            ShowMyPostsRef(this@showMyPostList).invoke()
                        }
                    }
                }))
            })
        }
    }
}

internal fun MainActivity.showNotificationList() {
    // Collects the id of every notification received, and mark-all-read is later sent exactly this
    // set.
    val shown = HashSet<Long>()
    val body = listScreen("通知", ShowNotificationsConversationsRef(this) as () -> Any?, "/api/notifications/history", "暂无通知") { items, _ ->
        val sorted = TreeMap<Long?, JSONObject>(NotificationsDescendingComparator<Long>())
        items.forEach { sorted[it.optLong("id")] = it; shown += it.optLong("id") }
        sorted.values.forEach { item ->
            addView(card().apply {
                addView(text(item.optString("title"), 15f, MainActivity.ACCENT))
                addView(text(item.optString("content"), 14f))
                addView(text(time(item.optLong("created_at")), 12f, MainActivity.MUTED))
            })
        }
    }
    // One flag shared by every tap on mark-all-read while this screen is shown.
    val marking = Ref.BooleanRef()
    body.addView(row(action("通知设置") { ScheduleOpenNotificationSettingsAction(this).invoke() },
        action("全部已读") { MarkNotificationsReadAction(marking, true, shown, emptySet<Long>(), this, "已全部标为已读").invoke() }))
}
