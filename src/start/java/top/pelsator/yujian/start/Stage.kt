/*
 * Drives the real MainActivity under Robolectric for the start command and the tests: taps a
 * labelled control, types into a field found by its hint, goes back, waits until the app's
 * background work and main-thread messages settle, and reads back the visible text of every window.
 */
package top.pelsator.yujian.start

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import top.pelsator.yujian.MainActivity
import top.pelsator.yujian.stubs.ApiServer

/** One stub server per JVM; starting it points the app's API base at it. */
object Stage {
    val server: ApiServer by lazy { ApiServer().also { System.setProperty("yujian.api.base", it.start()) } }
}

class Screen {
    init { Stage.server }

    /**
     * Stands in for the app's own pool of four threads and counts each task handed to it: a task on
     * its way to a thread shows in neither activeCount nor the queue, but it is counted here at once.
     */
    private val pool = object : ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {
        val handed = AtomicLong()
        override fun execute(command: Runnable) = handed.incrementAndGet().let { super.execute(command) }
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).also {
        MainActivity::class.java.getDeclaredField("io").apply { isAccessible = true }.set(it.get(), pool)
    }.setup()
    val activity: MainActivity = controller.get()

    init { settle() }

    /**
     * Runs main-thread messages, moving the clock on 100 ms a round so that delayed work comes due,
     * until the app's pool is idle and nothing more is due, at most ten seconds.
     */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            // Completed is read before handed, so equal counts mean nothing was running or on its way.
            quiet = if (pool.completedTaskCount == pool.handed.get() && looper.isIdle) quiet + 1 else 0
            Thread.sleep(30)
        }
    }

    private fun roots(): List<View> {
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        return ReflectionHelpers.getField<List<View>>(global, "mViews").filter { it.isShown }
    }

    private fun views(root: View): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The visible text of every window, the top one last, one line per view. */
    fun text(): String = roots().joinToString("\n----\n") { root ->
        views(root).filterIsInstance<TextView>().mapNotNull { view ->
            when {
                view is EditText -> "[${view.hint ?: ""}: ${view.text}]"
                view is CompoundButton -> "${if (view.isChecked) "[x]" else "[ ]"} ${view.text}"
                view.text.isNullOrBlank() -> null
                else -> view.text.toString()
            }
        }.joinToString("\n")
    }

    /** Views in the top window whose text (or hint) is label, then those that contain it. */
    private fun find(label: String, type: Class<out TextView> = TextView::class.java, text: (TextView) -> CharSequence? = { it.text }): List<TextView> {
        val shown = roots().takeLast(1).flatMap { root -> views(root).filterIsInstance(type) }.filter { type == EditText::class.java || it !is EditText }
        return (shown.filter { text(it)?.toString()?.trim() == label } + shown.filter { text(it)?.toString()?.contains(label) == true })
            .ifEmpty { throw IllegalArgumentException("没有找到“$label”") }
    }

    /** Clicks the first view showing label that is, or sits in, a clickable view or a list row, or captions a clickable picture. */
    fun tap(label: String, long: Boolean = false) {
        val done = find(label).any { found ->
            // A caption laid over a clickable picture stands for that picture.
            val group = found.parent as? ViewGroup
            val start = group?.let { (0 until it.childCount).map(it::getChildAt) }?.firstOrNull { it is ImageView && it.isClickable && !found.isClickable } ?: found
            generateSequence(start) { it.parent as? View }.any { view ->
                val parent = view.parent
                when {
                    parent is AdapterView<*> -> parent.getPositionForView(view).let { parent.performItemClick(view, it, parent.getItemIdAtPosition(it)) }.let { true }
                    long -> view.isLongClickable && view.performLongClick().let { true }
                    else -> (view.isClickable || view.hasOnClickListeners()) && view.performClick().let { true }
                }
            }
        }
        if (!done) throw IllegalArgumentException("“$label”不能点击")
        settle()
    }

    fun type(hint: String, value: String) {
        find(hint, EditText::class.java) { it.hint }.first().setText(value)
        settle()
    }

    /** Back goes to the top window: a dialog closes, otherwise the activity handles it. */
    fun back() {
        val top = roots().last()
        if (top === activity.window.decorView) activity.onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        settle()
    }

    /**
     * Answers the last picker the app opened with these files, as the system's document picker
     * would; a camera asked for a photo at EXTRA_OUTPUT gets the first file written there instead.
     */
    fun pick(vararg files: File) {
        val shadow = shadowOf(activity)
        val intent = shadow.nextStartedActivityForResult ?: throw IllegalStateException("没有打开的选择器")
        val output = intent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        if (intent.intent.action == MediaStore.ACTION_IMAGE_CAPTURE && output != null) {
            activity.contentResolver.openOutputStream(output)!!.use { it.write(files.first().readBytes()) }
            shadow.receiveResult(intent.intent, Activity.RESULT_OK, null)
            return settle()
        }
        val data = Intent().setData(Uri.fromFile(files.first()))
        if (files.size > 1) data.clipData = ClipData.newRawUri("", Uri.fromFile(files.first())).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadow.receiveResult(intent.intent, Activity.RESULT_OK, data)
        settle()
    }

    /** The top window's first scroll view. */
    private fun scrollView() = roots().last().let(::views).filterIsInstance<ScrollView>().firstOrNull() ?: throw IllegalArgumentException("没有可以滚动的内容")

    /** Scrolls the top window's scroll view to its end. */
    fun scroll() {
        scrollView().fullScroll(View.FOCUS_DOWN)
        settle()
    }

    /** Drags one finger down from the top of the top window's scroll view, 100 dp in ten moves. */
    fun pull() {
        val view = scrollView()
        val distance = 100 * view.resources.displayMetrics.density
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 10L, action, view.width / 2f, 10f + distance * step / 10, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        settle()
    }

    /** Runs one step: tap:label, hold:label, type:hint=value, pick:file, scroll, pull, back or show. */
    fun step(line: String) {
        val (verb, argument) = line.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap", "tab" -> tap(argument)
            "hold" -> tap(argument, long = true)
            "type" -> type(argument.substringBefore('='), argument.substringAfter('='))
            "pick" -> pick(*argument.split(',').map { File(it) }.toTypedArray())
            "back" -> back()
            "scroll" -> scroll()
            "pull" -> pull()
            "show", "" -> settle()
            else -> throw IllegalArgumentException("不认识的步骤：$line")
        }
    }
}
