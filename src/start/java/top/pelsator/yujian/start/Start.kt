/*
 * The start command's program: starts the stub API server with two demo accounts, launches the real
 * MainActivity under Robolectric and runs the steps given as arguments, or read one per line from
 * standard input, printing the visible text after each.
 */
package top.pelsator.yujian.start

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main(args: Array<String>) {
    System.setProperty("yujian.steps", args.joinToString("\n"))
    val result = JUnitCore().run(Request.method(StartSession::class.java, "run"))
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test
    fun run() {
        val server = Stage.server
        val rain = server.register("13800000001", "123456", "小雨", "310100")
        server.register("13800000002", "123456", "阿杰", "110100").getString("token").let { token ->
            server.publish(token, JSONObject().put("content", "周末想去爬山，有一起的吗？").put("city_code", "110100").put("images", JSONArray()))
        }
        server.publish(rain.getString("token"), JSONObject().put("content", "新开的咖啡馆很安静，适合看书。").put("city_code", "310100").put("images", JSONArray()))
        println("演示账号：13800000001 / 123456（小雨），13800000002 / 123456（阿杰）")
        val screen = Screen()
        println(screen.text())
        val steps = System.getProperty("yujian.steps").orEmpty().lines().filter { it.isNotBlank() }
        val lines = if (steps.isNotEmpty()) steps.asSequence() else generateSequence { print("> "); System.out.flush(); readLine() }
        lines.filter { it.isNotBlank() }.forEach { line ->
            println("== $line")
            runCatching { screen.step(line) }.onFailure { println("!! ${it.message}") }
            println(screen.text())
        }
    }
}
