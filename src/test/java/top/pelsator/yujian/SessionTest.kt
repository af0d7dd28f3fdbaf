/*
 * Drives the app under Robolectric through the Screen helper, which taps labelled controls, types
 * into named fields and checks what text is shown or hidden. Accounts come from newPhone and
 * Stage.server. The tests cover a wrong then a right password, registration held back until the
 * agreement is accepted, signing out, and a stored token that ends in a forced sign-out.
 */
package top.pelsator.yujian

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import top.pelsator.yujian.start.Screen
import top.pelsator.yujian.start.Stage

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun signInRefusesAWrongPasswordThenOpensTheAccount() {
        val phone = newPhone()
        // The account is created on the server directly, so only the sign-in form is exercised;
        // the expected profile line shows 北京 for this city code.
        Stage.server.register(phone, "123456", "阿青", "110100")
        val screen = Screen()
        screen.tap("我的")
        screen.type("手机号", phone)
        screen.type("密码", "654321")
        screen.tap("登录")
        screen.shows("手机号或密码错误")
        screen.type("密码", "123456")
        screen.tap("登录")
        screen.shows("阿青", "北京  ·  余额 0")
    }

    @Test
    fun registrationNeedsTheAgreementAndSignsInWithTheChosenCity() {
        val screen = Screen()
        screen.tap("我的")
        screen.tap("注册新账号")
        screen.type("昵称", "小林")
        screen.type("手机号", newPhone())
        screen.type("密码（至少 6 位）", "abcdef")
        screen.chooseCity("广", "广州")
        screen.tap("注册")
        screen.shows("请先阅读并同意用户协议")
        screen.tap("我已阅读并同意")
        screen.tap("注册")
        screen.shows("小林", "广州  ·  余额 0")
    }

    @Test
    fun signingOutReturnsToSignIn() {
        val screen = signedIn("阿木")
        screen.tap("设置")
        screen.tap("退出登录")
        screen.tap("确定")
        screen.tap("我的")
        screen.shows("注册新账号")
        screen.hides("阿木")
    }

    @Test
    fun aRejectedTokenSignsOutWithANotice() {
        // The session is written before the Screen is created, so the app starts with a made-up
        // token and must react to it at startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit().putString("token", "revoked").putLong("user_id", 1).commit()
        val screen = Screen()
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        screen.shows("注册新账号")
    }
}
