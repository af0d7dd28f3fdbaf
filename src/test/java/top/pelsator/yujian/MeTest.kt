/*
 * Exercises the Me tab's screens as a new signed-in user: buying a plan and viewing recharge
 * history, uploading and deleting an album photo, visitors, notifications, and the camera flow for
 * verification. Some tests reach past the UI, either to set up a server reply or a profile visit
 * directly, or to read the toast or the server's stored record.
 */
package top.pelsator.yujian

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import top.pelsator.yujian.start.Stage
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeTest {
    @Test
    fun aPlanOrderStaysUnpaidAndShowsInRechargeHistory() {
        val screen = signedIn("小钱")
        screen.tap("会员与充值")
        screen.tap("购买")
        screen.shows("订单未支付：暂未开通在线支付，订单未付款")
        screen.back()
        screen.tap("充值记录")
        screen.shows("月度会员")
    }

    @Test
    fun albumPhotoIsUploadedAndDeleted() {
        val screen = signedIn("小影")
        screen.tap("我的相册")
        // The gateway entry makes the album upload get an HTML 502 body, and the app must report
        // the status code. The test expects the second attempt to succeed and show 1/9.
        synchronized(Stage.server) { Stage.server.gateway["/api/me/album"] = MockResponse().setResponseCode(502).setBody("<html><body>502 Bad Gateway</body></html>") }
        screen.pickPicture("添加照片")
        screen.shows("上传失败（HTTP 502）")
        screen.pickPicture("添加照片")
        screen.shows("1/9")
        screen.tap("删除")
        screen.tap("确定")
        screen.shows("0/9")
    }

    @Test
    fun visitorsShowWhoOpenedTheProfile() {
        val screen = signedIn("小客")
        val visitor = account("阿访", "440100")
        // The visitor opens the profile with its own token, which must make it show under 访客 and
        // its city under 访客分析.
        Api.request("GET", "/api/users/${screen.activity.userId}/profile", token = visitor.getString("token"))
        screen.tap("访客")
        screen.shows("阿访")
        screen.tap("访客分析")
        screen.shows("广州")
    }

    @Test
    fun notificationsShowTheHistoryAndAreMarkedRead() {
        val screen = signedIn("小知")
        screen.tap("消息")
        screen.tap("通知")
        screen.shows("欢迎加入", "完善资料，认识同城的朋友")
        screen.tap("全部已读")
        assertEquals("已全部标为已读", ShadowToast.getTextOfLatestToast())
        val history = Api.request("GET", "/api/notifications/history", token = screen.activity.token) as JSONObject
        assertTrue(history.getJSONArray("items").getJSONObject(0).getBoolean("read"))
    }

    @Test
    fun humanVerificationSubmitsTheCameraPhoto() {
        val screen = signedIn("小证")
        screen.tap("实名认证")
        screen.tap("拍照并提交")
        // Because the app asked for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri, pick writes the
        // file there instead of returning it as data.
        screen.pick(File("src/main/res/drawable/account_edit.png"))
        screen.shows("已提交，状态：pending")
    }
}
