package galmevel.radar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives MainActivity as a user would: idles the main looper, reads and taps what the screen shows. */
class AppHarness(intent: android.content.Intent? = null) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    init {
        idle(0.5)
    }

    private val host: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /** Runs the main looper for [seconds] of app time, giving background fetches real time to finish. */
    fun idle(seconds: Double = 1.0) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
        }
    }

    /** Idles until [condition] holds, at most [seconds] of app time. */
    fun idleUntil(seconds: Double = 30.0, condition: () -> Boolean): Boolean {
        repeat((seconds * 2).toInt()) {
            if (condition()) return true
            idle(0.5)
        }
        return condition()
    }

    private fun nodes(): List<SemanticsNode> {
        val field = host.javaClass.getDeclaredField("scene").apply { isAccessible = true }
        val scene = field.get(host) as ImageComposeScene? ?: return emptyList()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun hasText(part: String) = texts().any { it.contains(part) }

    /** Where the node described as [description] lies on screen. */
    fun boundsOf(description: String): Rect =
        nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }.boundsInRoot

    /** Whether the node whose text is [text] shows whole: laid out at its size, cut by no edge. */
    fun isWholeOnScreen(text: String): Boolean {
        val node = nodes().first { it.text() == text }
        return node.size.height > 0 && node.boundsInRoot.size == node.size.toSize()
    }

    fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        host.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(0.5)
    }

    /** Taps the [nth] node whose text contains [part] (or is [part] when [exact]). */
    fun tapText(part: String, nth: Int = 0, exact: Boolean = false) {
        val node = nodes().filter { if (exact) it.text() == part else it.text().contains(part) }[nth]
        val c = node.boundsInRoot.center
        tap(c.x, c.y)
    }

    /** Types into the [index]th text field on screen, in layout order, or into the focused one when [index] is null. */
    fun typeInto(index: Int?, value: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = if (index == null) fields.single { it.config.getOrNull(SemanticsProperties.Focused) == true } else fields[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(0.3)
    }

    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(0.3)
    }

    fun drag(fromX: Float, fromY: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (i in 1..8) host.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, fromX + dx * i / 8, fromY + dy * i / 8, 0))
        host.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, fromX + dx, fromY + dy, 0))
        idle(0.5)
    }

    /** Two fingers about ([x], [y]) spread from [fromSpan] to [toSpan] px, doubling each step, a frame apart. */
    fun pinch(x: Float, y: Float, fromSpan: Float, toSpan: Float) {
        val t = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, i: Int, span: Float, count: Int = 2) = host.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, count, props,
            Array(count) { p -> MotionEvent.PointerCoords().apply { this.x = x + (p - 0.5f) * span; this.y = y } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        send(MotionEvent.ACTION_DOWN, 0, fromSpan, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, fromSpan)
        var span = fromSpan
        var i = 2
        while (span < toSpan) { span = minOf(span * 2, toSpan); send(MotionEvent.ACTION_MOVE, i++, span); idle(0.1) }
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), i++, span)
        send(MotionEvent.ACTION_UP, i, span, 1)
        idle(0.5)
    }

    /** What the window shows, as a bitmap (and as a PNG when [file] is given). */
    fun screenshot(file: File? = null): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file?.let { it.parentFile?.mkdirs(); it.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
        return bitmap
    }
}
