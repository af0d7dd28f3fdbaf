/*
 * Drives the post editor through the UI as a signed-in user. One test checks that the validation
 * messages come in order, first for missing content and then for a missing city, before it
 * publishes a post with a picture; the other edits and then deletes a post from the Me tab's list.
 */
package top.pelsator.yujian

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @Test
    fun publishNeedsContentAndACityThenShowsInTheFeedWithItsPicture() {
        val screen = signedIn("小夏")
        // The first 发布 opens the editor from the tab bar, and the second submits it while it is
        // still empty.
        screen.tap("发布")
        screen.tap("发布")
        screen.shows("请填写内容或添加图片")
        screen.type("分享此刻的想法", "今天天气很好")
        screen.tap("发布")
        screen.shows("请选择发布城市")
        screen.chooseCity("杭州")
        screen.pickPicture("添加图片")
        screen.tap("发布")
        screen.shows("遇见", "今天天气很好")
        screen.tap("今天天气很好")
        screen.hides("加载失败")
        screen.tap("图片 1/1")
        screen.shows("上一张")
    }

    @Test
    fun myPostCanBeEditedAndDeleted() {
        val screen = signedIn("小秋", "110100")
        screen.tap("发布")
        screen.type("分享此刻的想法", "第一版")
        screen.chooseCity("北京")
        screen.tap("发布")
        screen.tap("我的")
        screen.tap("我的动态")
        screen.tap("编辑")
        screen.shows("编辑动态")
        screen.type("分享此刻的想法", "第二版")
        screen.tap("保存")
        screen.tap("我的")
        screen.tap("我的动态")
        screen.shows("第二版")
        screen.hides("第一版")
        screen.tap("删除")
        screen.tap("确定")
        screen.hides("第二版")
    }
}
