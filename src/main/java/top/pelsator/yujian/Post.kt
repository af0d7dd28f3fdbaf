/*
 * Post detail (signed in or public), user profiles with their portrait cover, the image viewer,
 * media tiles and the report form, with the entry points their listener files call.
 */
package top.pelsator.yujian

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * A frame that keeps a 3:4 portrait shape at whatever width it is given.
 */
class PortraitCover(context: Context) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The incoming height spec is ignored and the height is forced to width × 4 / 3 with
        // integer division. For example, a width of 300 gives a height of 400, and a width of 301
        // gives 401.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 4 / 3, MeasureSpec.EXACTLY))
    }
}

/**
 * Opens a profile's cover picture in the image viewer once the profile has named one.
 */
class OpenProfileCover(private val activity: MainActivity) : View.OnClickListener {
    /**
     * `path` stays empty until `handleProfileResponse` copies the user's cover into it. While it
     * is empty, taps do nothing.
     */
    var path = ""

    override fun onClick(view: View?) {
        if (path.isNotEmpty()) activity.showImageViewer(listOf(path), 0)
    }
}

/**
 * Without a token the public endpoint is used, so the detail can be viewed signed out. The default
 * back target is `ShowPostHomeRef`.
 */
internal fun MainActivity.showPost(id: Long, back: () -> Any? = ShowPostHomeRef(this) as () -> Any?) {
    val body = screen("动态详情", back)
    val title = text("正在加载…", 14f, MainActivity.MUTED)
    body.addView(title)
    val path = if (token.isEmpty()) "/api/public/posts/$id" else "/api/posts/$id"
    // The error callback gets its own new `IntRef` and `ObjectRef`s, so its state is not shared
    // with other screens. `title` fills both `TextView` slots and `body` both layout slots.
    val onError = ItemErrorCallback(0, Ref.IntRef(), body, this, title, body, ImageView(this), Ref.ObjectRef<Any?>(), title, Ref.ObjectRef<Any?>())
    request(background = { Api.get(path, token = token) as JSONObject }, onError = onError) { post ->
        title.visibility = View.GONE
        // Any click listener `postCard` set is cleared, so the card does nothing when tapped on
        // its own detail screen.
        body.addView(postCard(post).apply { setOnClickListener(null) })
        // A missing "images" array gives an empty list. `array!!` is evaluated only when the
        // length is above 0, so it is never reached with null.
        val images = post.optJSONArray("images").let { array -> List(array?.length() ?: 0) { array!!.optString(it) } }
        // Each tile receives the whole list and its own index, so the viewer can open at that
        // picture and page through the rest.
        images.forEachIndexed { index, image -> body.addView(mediaTile(image, images, index)) }
        val author = post.optJSONObject("author") ?: JSONObject()
        // Message and report actions appear only when signed in and the author is someone else. A
        // post without an author object yields author id 0.
        if (token.isNotEmpty() && author.optLong("id") != userId) {
            body.addView(row(action("私信") { openChatWith(author.optLong("id"), author.optString("nickname")) }, action("举报") { showReport(author.optLong("id"), id) }))
        }
    }
}

fun MainActivity.Companion.handleItemLoadError(mode: Int, counter: Ref.IntRef, row: LinearLayout, activity: MainActivity, title: TextView, panel: LinearLayout, icon: ImageView, selected: Ref.ObjectRef<*>, badge: TextView, pending: Ref.ObjectRef<*>, error: Throwable) {
    // Only the failure count and the message in `title` change here; the remaining parameters are
    // not read.
    counter.element++
    activity.showFailure(title, error)
}

/**
 * One picture of a post: the image loads off the UI thread and opens the viewer when tapped.
 */
private fun MainActivity.mediaTile(path: String, all: List<String>, index: Int): FrameLayout {
    // Builds one picture tile. The full path list is stored on `frame.tag` and the index on
    // `image.tag`, and `handleMediaClick` later reads both back through the image's parent.
    val frame = FrameLayout(this)
    val image = ImageView(this).apply { adjustViewBounds = true; setImageResource(R.drawable.report_image) }
    // The label counts from 1; for example, index 0 of three images reads "图片 1/3".
    val label = text("图片 ${index + 1}/${all.size}", 12f, MainActivity.MUTED)
    frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)))
    frame.addView(label)
    frame.tag = all
    // One `BooleanRef` per tile, shared by the failure and success handlers, records whether this
    // tile's load failed.
    val failed = Ref.BooleanRef()
    // Only a ".mp4" suffix marks a video. Videos get a frame grabbed from the remote URL with the
    // media headers, and a null media URL becomes an empty string.
    val video = path.endsWith(".mp4")
    request(background = { if (video) ChatVideoFrame.remote(Api.mediaUrl(path).orEmpty(), Api.mediaHeaders(path, token)).bitmap else Api.image(path, token) },
        onError = { VideoFrameFailureCallback(failed, label, this, label.text.toString(), path, if (video) path else "", frame, image).invoke(it) }) { bitmap ->
        when {
            // A null bitmap is handled like a failure, with a null throwable and an empty play
            // URL. The label's current text, such as "图片 1/3", becomes the name in the failure
            // message.
            bitmap == null -> VideoFrameFailureCallback(failed, label, this, label.text.toString(), path, "", frame, image).invoke(null)
            // For a video, `path` is passed both as URL and as play URL, and the label's current
            // text is captured as the name.
            video -> VideoFrameCallback(failed, this, frame, label, image, label.text.toString(), path, path).invoke(bitmap)
            else -> MediaBitmapCallback(failed, label.text.toString(), this, frame, label, path, image).invoke(bitmap)
        }
    }
    // Each tile gets fresh `LongRef`s, so the half-second tap guard is kept per tile and not
    // across tiles.
    image.setOnClickListener(MediaClickListener(Ref.LongRef(), this, label, image, Ref.LongRef()))
    image.tag = index
    return frame
}

fun MainActivity.Companion.showVideoFrameFailure(failed: Ref.BooleanRef?, titleView: TextView?, activity: MainActivity?, name: String?, url: String?, playUrl: String?, frameView: FrameLayout?, imageView: ImageView?, th: Throwable?): Any? {
    // All parameters are nullable and null ones are skipped. The tile's failed flag is set and the
    // label becomes, for example, "图片 1/3 加载失败".
    failed?.element = true
    imageView?.setImageResource(R.drawable.chat_broken_media)
    titleView?.text = "$name 加载失败"
    return null
}

fun MainActivity.Companion.showVideoFrame(failed: Ref.BooleanRef?, activity: MainActivity?, frameView: FrameLayout?, titleView: TextView?, imageView: ImageView?, name: String?, url: String?, playUrl: String?, bitmap: Bitmap?): Any? {
    // Clears the failed flag, shows the grabbed frame and prefixes the name with "▶" to mark a
    // video.
    failed?.element = false
    imageView?.setImageBitmap(bitmap)
    titleView?.text = "▶ $name"
    return null
}

fun MainActivity.Companion.handleMediaBitmap(flag: Ref.BooleanRef, firstText: String, activity: MainActivity, frame: FrameLayout, label: TextView, secondText: String, image: ImageView, bitmap: Bitmap): Any? {
    flag.element = false
    image.setImageBitmap(bitmap)
    // The label is set back to the text captured when the callback was built.
    label.text = firstText
    return null
}

/**
 * Opens the viewer at the tapped picture; a second tap within half a second is ignored.
 */
fun MainActivity.Companion.handleMediaClick(firstTime: Ref.LongRef, activity: MainActivity, label: TextView, image: ImageView, secondTime: Ref.LongRef, view: View?) {
    val now = System.currentTimeMillis()
    // `firstTime` starts at 0, so the first tap always passes. Any tap less than 500 ms after the
    // last accepted one returns here. `secondTime` is not used.
    if (now - firstTime.element < 500) return
    firstTime.element = now
    @Suppress("UNCHECKED_CAST")
    val all = (image.parent as? View)?.tag as? List<String> ?: return
    activity.showImageViewer(all, image.tag as? Int ?: 0)
}

internal fun MainActivity.showImageViewer(images: List<String>, start: Int) {
    // Opens a full-screen dialog. `index` and `step` are shared by the three listeners and
    // `showViewerImage`, so every button moves the same position and bumps the same load counter.
    val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val image = ImageView(this)
    val caption = text("", 13f, MainActivity.MUTED)
    val counter = text("", 13f, MainActivity.MUTED)
    val previous = text("上一张", 15f, MainActivity.ACCENT)
    val next = text("下一张", 15f, MainActivity.ACCENT)
    val progress = ProgressBar(this)
    val error = text("", 13f, MainActivity.ERROR)
    val index = Ref.IntRef().apply { element = start }
    val step = Ref.IntRef()
    val placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    // Tapping the picture goes to `onImageViewerClick`, which only dismisses the dialog.
    image.setOnClickListener(ImageViewerClickListener(index, step, image, caption, images, counter, next, progress, error, 0, placeholder, this, dialog, false, images[start]))
    previous.setOnClickListener(ImageViewerPreviousClickListener(index, images, step, image, caption, counter, next, progress, error, 0, placeholder, this, dialog, false, images[start]))
    next.setOnClickListener(ImageViewerNextClickListener(index, images, step, image, caption, counter, next, progress, error, 0, placeholder, this, dialog, false, images[start]))
    dialog.setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(MainActivity.BACKGROUND)
        // A zero height with weight 1 lets the picture fill the space left after the controls
        // below it.
        addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(progress)
        addView(error)
        addView(counter)
        addView(caption)
        addView(row(previous, text("    "), next))
    })
    // The first picture is requested before the dialog is shown, so loading has already started
    // when the dialog appears.
    showViewerImage(index, images, step, image, caption, counter, next, progress, error)
    dialog.show()
}

private fun MainActivity.showViewerImage(index: Ref.IntRef, images: List<*>, step: Ref.IntRef, image: ImageView, caption: TextView, counter: TextView, next: TextView, progress: ProgressBar, error: TextView) {
    val path = images[index.element].toString()
    // Each load takes a new number from `step`. Results are applied only while that number is
    // still the latest. For example, if the user taps next twice quickly, load 2 finishing after
    // load 3 has started is ignored.
    val load = ++step.element
    counter.text = "${index.element + 1}/${images.size}"
    caption.text = path.substringAfterLast('/')
    // On the last picture, next becomes `INVISIBLE`, which keeps its space so the row does not
    // shift. The previous button is never hidden.
    next.visibility = if (index.element < images.size - 1) View.VISIBLE else View.INVISIBLE
    progress.visibility = View.VISIBLE
    error.visibility = View.GONE
    // An error from a load that has been superseded is ignored, so it cannot hide the progress bar
    // of the current load.
    request(background = { Api.image(path, token) }, onError = { if (load == step.element) { progress.visibility = View.GONE; showFailure(error, it) } }) { bitmap ->
        if (load != step.element) return@request
        progress.visibility = View.GONE
        // A null bitmap shows the broken-media drawable instead.
        if (bitmap != null) image.setImageBitmap(bitmap) else image.setImageResource(R.drawable.chat_broken_media)
    }
}

fun MainActivity.Companion.onImageViewerClick(index: Ref.IntRef, step: Ref.IntRef, image: ImageView, captionView: TextView, images: List<*>, counterView: TextView, nextView: TextView, progress: ProgressBar, errorView: TextView, slot: Int, bitmap: Bitmap, activity: MainActivity, dialog: Dialog, saved: Boolean, path: String, view: View) {
    dialog.dismiss()
}

fun MainActivity.Companion.onImageViewerNextClick(index: Ref.IntRef, images: List<*>, step: Ref.IntRef, image: ImageView, captionView: TextView, counterView: TextView, nextView: TextView, progress: ProgressBar, errorView: TextView, slot: Int, bitmap: Bitmap, activity: MainActivity, dialog: Dialog, saved: Boolean, path: String, view: View) {
    // Next does nothing at the last index, and previous below does nothing at 0, so `index` stays
    // within the list.
    if (index.element >= images.size - 1) return
    index.element++
    activity.showViewerImage(index, images, step, image, captionView, counterView, nextView, progress, errorView)
}

fun MainActivity.Companion.onImageViewerPreviousClick(index: Ref.IntRef, images: List<*>, step: Ref.IntRef, image: ImageView, captionView: TextView, counterView: TextView, nextView: TextView, progress: ProgressBar, errorView: TextView, slot: Int, bitmap: Bitmap, activity: MainActivity, dialog: Dialog, saved: Boolean, path: String, view: View) {
    if (index.element <= 0) return
    index.element--
    activity.showViewerImage(index, images, step, image, captionView, counterView, nextView, progress, errorView)
}

internal fun MainActivity.showProfile(id: Long) {
    val frame = PortraitCover(this)
    val cover = OpenProfileCover(this)
    // The portrait cover frame goes above the loading title. The response callback gets an empty
    // name, the current time and a no-op completion block.
    val body = screen("个人主页", ShowHome(this))
    val title = text("正在加载…", 14f, MainActivity.MUTED)
    body.addView(frame)
    body.addView(title)
    // The public endpoint is used without a token.
    val path = if (token.isEmpty()) "/api/public/users/$id/profile" else "/api/users/$id/profile"
    request(background = { Api.get(path, token = token) as JSONObject }, onError = { showFailure(title, it) },
        success = ProfileResponseCallback(body, title, "", cover, this, token, id, System.currentTimeMillis(), frame) { })
}

fun MainActivity.Companion.handleProfileResponse(layout: LinearLayout, title: TextView, name: String, cover: OpenProfileCover, activity: MainActivity, account: String, userId: Long, timestamp: Long, frame: FrameLayout, onDone: () -> Unit, response: JSONObject) {
    // The user may come nested under "user" or be the response itself. The cover is rebuilt with
    // center-crop and a placeholder until the image loads.
    val user = response.optJSONObject("user") ?: response
    val coverImage = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageResource(R.drawable.report_image) }
    frame.removeAllViews()
    frame.addView(coverImage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // The cover path is stored before the listener is attached. A user without a cover leaves it
    // empty, so taps on the cover are ignored.
    cover.path = user.optString("cover")
    frame.setOnClickListener(cover)
    activity.loadImage(cover.path, coverImage, account.isNotEmpty())
    val avatar = activity.icon(R.drawable.admin_launcher, 48)
    // The title is removed before it goes into the avatar row, because a view can have only one
    // parent.
    layout.removeView(title)
    layout.addView(activity.row(avatar, title))
    // The header title and avatar are filled through `ShowLoadedUserCallback`; the bio and one
    // post card per post follow.
    ShowLoadedUserCallback("的主页", activity, name, Ref.ObjectRef<Any?>(), title, avatar).invoke(user)
    layout.addView(activity.text(user.optString("bio"), 14f))
    response.optJSONArray("posts").objects().forEach { layout.addView(activity.postCard(it)) }
    if (account.isNotEmpty() && userId != activity.userId) {
        // Reporting from a profile passes post id 0, so the report screen's back action returns to
        // this profile.
        layout.addView(activity.row(activity.action("私信") { activity.openChatWith(userId, user.optString("nickname")) }, activity.action("举报") { activity.showReport(userId, 0) }))
    }
    onDone()
}

/**
 * Shows a loaded user in a header: name and details in tv, avatar in iv, the user kept in u.
 */
fun MainActivity.Companion.showLoadedUser(listTitle: String?, activity: MainActivity?, userName: String?, u: Ref.ObjectRef<*>?, tv: TextView?, iv: ImageView?, obj: JSONObject?): Any? {
    // A null user leaves the header untouched.
    val user = obj ?: return null
    @Suppress("UNCHECKED_CAST")
    (u as? Ref.ObjectRef<Any?>)?.element = user
    val nickname = user.optString("nickname").ifEmpty { userName.orEmpty() }
    tv?.setTextColor(MainActivity.ACCENT)
    // The age is shown only when it is above 0, and an empty city is dropped. For example, age 0
    // and city "X" give "nickname · X".
    tv?.text = listOf(nickname, user.optInt("age").takeIf { it > 0 }?.let { "${it}岁" }, user.optString("city_name").ifEmpty { null }).filterNotNull().joinToString(" · ")
    tv?.visibility = View.VISIBLE
    if (iv != null) activity?.loadImage(user.optString("avatar"), iv)
    return null
}

internal fun MainActivity.showReport(userId: Long, postId: Long) {
    // The back action returns to the post when a post id above 0 was given, and to the profile
    // otherwise.
    val body = screen("举报", { if (postId > 0) showPost(postId) else showProfile(userId) })
    val reason = input("举报原因", lines = 3)
    val status = text("", 13f, MainActivity.MUTED).apply { visibility = View.GONE }
    reason.addTextChangedListener(ReportStatusWatcher(status))
    // A `LinkedHashMap` keeps the picked images in pick order and maps each URI to its thumbnail,
    // so removal can find the view to drop.
    val picked = LinkedHashMap<Uri, View>()
    val strip = row()
    val count = text("图片 0/3", 13f, MainActivity.MUTED)
    val busy = Ref.BooleanRef()
    body.addView(reason)
    body.addView(status)
    body.addView(count)
    body.addView(strip)
    body.addView(action("添加图片") {
        // The picker is asked only for the remaining slots; for example, one picked image allows
        // two more.
        pickMedia(false, 3 - picked.size) { uris ->
            uris.forEach { uri ->
                val thumb = text("✕ ${uri.lastPathSegment}", 12f, MainActivity.MUTED)
                thumb.setOnClickListener(RemoveReportImageClickListener(this, picked, uri, strip, busy, count, status))
                picked[uri] = thumb
                strip.addView(thumb)
            }
            count.text = "图片 ${picked.size}/3"
        }
    })
    body.addView(action("提交") {
        // `busy` blocks a second submission and image removal while a report is being sent.
        if (busy.element) return@action
        val text = reason.text.toString().trim()
        // A reason that is blank after trimming stops here with a prompt.
        if (text.isEmpty()) { status.visibility = View.VISIBLE; status.text = "请填写举报原因"; return@action }
        busy.element = true
        status.text = "正在提交…"
        // `busy` is cleared on both failure and success, so the form can be sent again.
        request(background = { Api.submitReport(userId, postId, contentResolver, text, picked.keys.toList(), token) }, onError = { busy.element = false; showFailure(status, it) }) {
            busy.element = false
            status.setTextColor(MainActivity.ACCENT)
            status.text = "举报已提交，我们会尽快处理"
        }
    })
}

/**
 * Removes one picked report image, unless the report is being sent.
 */
fun MainActivity.Companion.removeReportImage(activity: MainActivity, picked: LinkedHashMap<*, *>, uri: Uri, strip: LinearLayout, busy: Ref.BooleanRef, count: TextView, status: TextView, view: View?) {
    // While sending, removals are refused, so the images shown match the ones being uploaded.
    if (busy.element) return
    (picked.remove(uri) as? View)?.let(strip::removeView)
    count.text = "图片 ${picked.size}/3"
}

