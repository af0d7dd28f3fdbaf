/*
 * Checks the public feed using posts placed straight on the stub server. One test covers ordering,
 * the city filter and the detail view for a visitor who is not signed in; the other covers the
 * author's profile and the report form for a signed-in user.
 */
package top.pelsator.yujian

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.pelsator.yujian.start.Screen
import top.pelsator.yujian.start.Stage

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Publishes a post with no images for author, with its city code given separately from the
     * author's own city.
     */
    private fun post(author: JSONObject, content: String, cityCode: String) =
        Stage.server.publish(author.getString("token"), JSONObject().put("content", content).put("city_code", cityCode).put("images", JSONArray()))

    @Test
    fun feedListsNewestFirstFiltersByCityAndOpensAPublicPost() {
        post(account("老周", "510100"), "成都的火锅局", "510100")
        post(account("阿梅", "330100"), "西湖边散步", "330100")
        // No sign-in here; the post published second must come first in the text.
        val screen = Screen()
        val text = screen.text()
        assertTrue(text, text.indexOf("西湖边散步") in 0 until text.indexOf("成都的火锅局"))
        screen.tap("筛选")
        screen.chooseCity("成都")
        screen.tap("确定")
        screen.shows("成都的火锅局")
        screen.hides("西湖边散步")
        screen.tap("成都的火锅局")
        screen.shows("动态详情", "成都的火锅局")
        // A visitor who is not signed in gets no 私信 control on the detail view.
        screen.hides("私信")
    }

    @Test
    fun postOpensItsAuthorsProfileAndAReportNeedsAReason() {
        post(account("阿远", "440300"), "深圳湾骑车", "440300")
        val screen = signedIn("小周")
        screen.tap("首页")
        screen.tap("深圳湾骑车")
        screen.shows("动态详情")
        screen.tap("阿远")
        screen.shows("个人主页", "阿远 · 深圳")
        screen.tap("举报")
        screen.tap("提交")
        screen.shows("请填写举报原因")
        screen.type("举报原因", "广告骚扰")
        screen.tap("提交")
        screen.shows("举报已提交，我们会尽快处理")
    }
}
