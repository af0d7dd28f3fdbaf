package top.pelsator.yujian

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import top.pelsator.yujian.start.Screen
import top.pelsator.yujian.start.Stage
import java.io.File
import java.util.concurrent.atomic.AtomicLong

private val phones = AtomicLong(13700000000)

fun newPhone() = phones.incrementAndGet().toString()

/** A new account on the stub server: {token, user}. */
fun account(nickname: String, cityCode: String = "310100"): JSONObject = Stage.server.register(newPhone(), "123456", nickname, cityCode)

/** The app, signed in through the Me tab as a new account; before gets the account first. */
fun signedIn(nickname: String, cityCode: String = "310100", before: (JSONObject) -> Unit = {}): Screen {
    val phone = newPhone()
    before(Stage.server.register(phone, "123456", nickname, cityCode))
    return Screen().apply {
        tap("我的")
        type("手机号", phone)
        type("密码", "123456")
        tap("登录")
    }
}

fun Screen.shows(vararg texts: String) = texts.forEach { assertTrue("“$it” missing from:\n${text()}", it in text()) }

fun Screen.hides(vararg texts: String) = texts.forEach { assertFalse("“$it” shown in:\n${text()}", it in text()) }

/** Picks a city in the open screen's city dialog by searching for word. */
fun Screen.chooseCity(word: String, name: String = word) {
    tap("选择城市")
    type("输入城市名称", word)
    tap(name)
}

/** Opens the media picker with the control labelled opener and picks file through the system picker. */
fun Screen.pickPicture(opener: String, file: File = File("src/main/res/drawable/account_edit.png")) {
    tap(opener)
    tap("浏览文件")
    pick(file)
}
