/*
 * The Me tab: the account from /api/me with its album, visitors and visitor insights, support,
 * settings, recharge history, plans and orders, certification and human verification, and the
 * static entry points that these screens' listener files call.
 */
package top.pelsator.yujian

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

private const val ALBUM_LIMIT = 9

internal fun MainActivity.showAccountScreen() {
    val body = screen("我的", null)
    val status = text("正在加载…", 14f, MainActivity.MUTED)
    body.addView(status)
    // `cached` can be null. When it is present, the account is drawn from it at once, so the
    // screen has content while the fresh request below is still running.
    val cached = Api.cachedAccount(token)
    if (cached != null) renderAccount(body, status, cached)
    // This request asks for a fresh `/api/me`. On success the body is cleared, including anything
    // drawn from the cache, and rebuilt. On error, whatever the cache drew stays on screen and
    // only the status line shows the failure.
    request(background = { Api.get("/api/me", token = token, fresh = true) as JSONObject }, onError = { showFailure(status, it) }) { me ->
        body.removeAllViews()
        // `status` must go back in after `removeAllViews`, because `renderAccount` and any later
        // failure message both write to this same view.
        body.addView(status)
        renderAccount(body, status, me)
    }
}

/**
 * Builds one header card with avatar, nickname, city, balance and certification state, then one
 * tappable card per entry. The cards keep the order of the `entries` list.
 */
private fun MainActivity.renderAccount(body: LinearLayout, status: TextView, me: JSONObject) {
    status.text = ""
    // The `nav_user` drawable stays visible until `loadImage` replaces it with the account's
    // avatar.
    val avatar = ImageView(this).apply { setImageResource(R.drawable.nav_user) }
    loadImage(me.optString("avatar"), avatar)
    val certificationText = text("", 13f, MainActivity.MUTED)
    val certificationIcon = icon(R.drawable.verified_check, 16)
    body.addView(card().apply {
        addView(row(avatar.apply { layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)) }, text(me.optString("nickname"), 18f)))
        // `optInt` gives 0 when the balance is missing, so an absent balance shows as "余额 0".
        addView(text("${me.optString("city_name")}  ·  余额 ${me.optInt("balance")}", 13f, MainActivity.MUTED))
        addView(row(certificationIcon, certificationText))
    })
    // A fresh `ObjectRef` is used here, so the stored state is not shared with anything else. A
    // missing field defaults to "none", which `renderCertification` shows as unverified.
    RenderCertificationAction(Ref.ObjectRef<String>(), certificationText, this, certificationIcon).invoke(me.optString("certification", "none"))
    // The support entry opens a chat with `support_user_id`, which `optLong` turns into 0 when the
    // field is absent. The album entry uses the same `ShowAccountAlbumAction` that the album
    // screen re-invokes after a delete or upload.
    val entries = listOf(
        "我的动态" to { showMyPosts() },
        "我的相册" to ShowAccountAlbumAction(this),
        "访客" to { showVisitors() },
        "会员与充值" to { showPlans() },
        "充值记录" to { showRecharges() },
        "实名认证" to { showHumanVerification() },
        "联系客服" to { openChatWith(me.optLong("support_user_id"), "官方客服", ShowAccountSupportAction(this)) },
        "设置" to { showSettings() },
    )
    entries.forEach { (label, open) -> body.addView(card().apply { addView(text(label, 15f)); setOnClickListener { open() } }) }
}

/**
 * Shows the certification state: none, pending, verified or rejected.
 */
internal fun renderCertification(certificationState: Ref.ObjectRef<String>, certificationText: TextView, activity: MainActivity, certificationIcon: ImageView, state: String) {
    // The state is stored in the shared `ObjectRef`, so whoever holds that ref can read the last
    // state rendered.
    certificationState.element = state
    // Only three values have their own text. Any other value, including "none" or an empty string,
    // shows as not verified.
    certificationText.text = when (state) {
        "verified" -> "已实名认证"
        "pending" -> "认证审核中"
        "rejected" -> "认证未通过，请重新提交"
        else -> "未实名认证"
    }
    certificationText.setTextColor(if (state == "verified") MainActivity.ACCENT else MainActivity.MUTED)
    // Only "verified" shows the check icon and gets the accent colour. `GONE` removes the icon's
    // space entirely, so the text moves left.
    certificationIcon.visibility = if (state == "verified") View.VISIBLE else View.GONE
}

/**
 * Loads the album fresh each time it is shown. It lists each photo with a delete action, then adds
 * an upload action limited by `ALBUM_LIMIT` and a done action.
 */
internal fun MainActivity.showAlbum() {
    val body = screen("我的相册", ShowAccountAlbumBackAction(this))
    val status = text("正在加载…", 14f, MainActivity.MUTED)
    val grid = column().apply { setPadding(0, 0, 0, 0) }
    body.addView(status)
    body.addView(grid)
    request(background = { Api.get("/api/me/album", token = token, fresh = true) as JSONObject }, onError = { showFailure(status, it) }) { album ->
        val photos = album.optJSONArray("items").objects()
        // Shows the photo count against the limit; for example, four photos read "4/9".
        status.text = "${photos.size}/$ALBUM_LIMIT"
        photos.forEach { photo ->
            val image = ImageView(this)
            loadImage(photo.optString("url"), image)
            grid.addView(row(image.apply { layoutParams = LinearLayout.LayoutParams(dp(96), dp(96)) }, action("删除") {
                confirm("删除这张照片？") {
                    // A delete happens only after the user confirms. On success the album is
                    // reloaded through `ShowAccountAlbumAction`, so the list and count come from
                    // the server again.
                    request(background = { Api.request("DELETE", "/api/me/album/${photo.optLong("id")}", token = token) }, onError = { showFailure(status, it) }) { ShowAccountAlbumAction(this).invoke() }
                }
            }))
        }
        body.addView(action("添加照片") {
            // The picker is asked for at most the remaining slots; for example, four photos allow
            // up to five more.
            pickMedia(false, ALBUM_LIMIT - photos.size) { uris ->
                status.text = "正在上传…"
                // Uploads run one after another on the background thread. The first failing upload
                // throws, stops the rest and shows the failure, while photos already uploaded stay
                // on the server.
                request(background = { uris.forEach { Api.upload("/api/me/album", contentResolver, it, token, purpose = "album") } }, onError = { showFailure(status, it) }) { ShowAccountAlbumAction(this).invoke() }
            }
        })
        body.addView(action("完成") { ShowAccountAlbumDoneAction(this).invoke() })
    }
}

private fun MainActivity.showVisitors() {
    // `listScreen` loads `/api/me/visitors` and passes the items to this block, which adds cards
    // to the receiver. The second argument is not used. A visit without a user object gets an
    // empty `JSONObject`, so its nickname is blank and tapping it opens profile id 0.
    val body = listScreen("访客", VisitorsAccountRef(this) as () -> Any?, "/api/me/visitors", "还没有访客") { visitors, _ ->
        visitors.forEach { visit ->
            val user = visit.optJSONObject("user") ?: JSONObject()
            addView(card().apply {
                addView(text(user.optString("nickname"), 15f))
                addView(text(time(visit.optLong("visited_at")), 12f, MainActivity.MUTED))
                setOnClickListener { showProfile(user.optLong("id")) }
            })
        }
    }
    // The insights button is added to the body that `listScreen` returns, after the list block.
    body.addView(action("访客分析") { showVisitorInsights() })
}

private fun MainActivity.showVisitorInsights() {
    val body = screen("访客分析", VisitorInsightsReturnToAccountRef(this) as () -> Any?)
    val status = text("正在加载…", 14f, MainActivity.MUTED)
    body.addView(status)
    request(background = { Api.get("/api/me/visitor-insights", token = token, fresh = true) as JSONObject }, onError = { showFailure(status, it) }) { insights ->
        status.text = "共 ${insights.optInt("total")} 位访客，今日 ${insights.optInt("today")} 位"
        insights.optJSONArray("cities").objects().forEach { body.addView(text("${it.optString("name")}：${it.optInt("count")}", 14f)) }
    }
}

private fun MainActivity.showSettings() {
    val body = screen("设置", SettingsAccountRef(this) as () -> Any?)
    body.addView(action("通知设置") { ScheduleOpenNotificationSettingsAction(this).invoke() })
    body.addView(action("后台运行设置") { ScheduleOpenBackgroundSettingsAction(this).invoke() })
    body.addView(action("应用信息") { ScheduleOpenAppDetailsAction(this).invoke() })
    // Sign-out runs only after the user confirms.
    body.addView(action("退出登录") { confirm("确定退出登录？") { signOut() } })
}

private fun MainActivity.showRecharges() {
    listScreen("充值记录", RechargeHistoryAccountRef(this) as () -> Any?, "/api/orders", "暂无充值记录") { orders, _ ->
        orders.forEach { order ->
            addView(card().apply {
                addView(text(order.optString("product_name"), 15f))
                // Only the exact status "paid" shows as paid. Any other value, including a missing
                // one, is labelled unpaid.
                addView(text((if (order.optString("status") == "paid") "已支付" else "未支付") + "  ${time(order.optLong("created_at"))}", 12f, MainActivity.MUTED))
            })
        }
    }
}

private fun MainActivity.showPlans() {
    val body = screen("会员与充值", SettingsAccountRef(this) as () -> Any?)
    val status = text("正在加载…", 14f, MainActivity.MUTED)
    body.addView(status)
    request(background = { Api.get("/api/products", token = token) as JSONArray }, onError = { showFailure(status, it) }) { array ->
        status.text = ""
        // Products are sorted with `PlansMembershipComparator` before any card is built, so the
        // card order follows that comparator and not the server's order.
        array.objects().sortedWith(PlansMembershipComparator<JSONObject>()).forEach { product ->
            body.addView(card().apply {
                addView(text(product.optString("name"), 15f, MainActivity.ACCENT))
                addView(text("¥${product.optString("price")}", 14f))
                addView(action("购买") {
                    status.text = "正在下单…"
                    // Posts the product id. If the returned order is paid, success is shown;
                    // otherwise `payment_message` is shown, falling back to the default text when
                    // that field is absent.
                    request(background = { Api.request("POST", "/api/orders", JSONObject().put("product_id", product.optLong("id")), token = token) as JSONObject }, onError = { showFailure(status, it) }) { order ->
                        status.text = if (order.optString("status") == "paid") "支付成功" else "订单未支付：${order.optString("payment_message", "支付未完成")}"
                    }
                })
            })
        }
    }
}

/**
 * Human verification: a photo taken through VerificationCameraProvider is sent with
 * Api.submitHumanVerification.
 */
private fun MainActivity.showHumanVerification() {
    val body = screen("实名认证", SettingsAccountRef(this) as () -> Any?)
    val status = text("请拍摄一张本人正面照片", 14f, MainActivity.MUTED)
    body.addView(status)
    body.addView(action("拍照并提交") {
        // The cache subdirectory is created before each capture. `mkdirs` simply returns false
        // when it already exists.
        File(cacheDir, "human-verification").mkdirs()
        // A random UUID gives every capture its own content URI, so a new photo does not reuse an
        // earlier name.
        val photo = Uri.parse("content://top.pelsator.yujian.nativeapp.verification/${UUID.randomUUID()}.jpg")
        // `mediaResult` is set before the camera starts, so the result handling finds this block
        // and submits the photo at `photo`.
        mediaResult = {
            status.text = "正在提交…"
            request(background = { Api.submitHumanVerification(contentResolver, listOf(photo), token) }, onError = { showFailure(status, it) }) { result ->
                status.text = "已提交，状态：${result.optString("status")}"
            }
        }
        // `EXTRA_OUTPUT` tells the camera app to write the picture to `photo`, and the write-grant
        // flag lets it write to that content URI.
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // If no activity can take the capture intent, the exception is caught and the status
        // reports that the camera could not open.
        runCatching { startActivityForResult(capture, MEDIA_REQUEST) }.onFailure { status.text = "无法打开相机" }
    })
}
