// Stand-in for androidx.activity.compose.setContent (Compose for Android is not served here): the
// content runs in a desktop ImageComposeScene hosted by the activity's content View. The View draws
// the scene's last frame, turns MotionEvents and KeyEvents into Compose input, and runs frames,
// recomposition and effects on the main looper (Dispatchers.Main), ~16 ms apart while work is pending.
package androidx.activity.compose

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val host = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ComposeHostView
        ?: ComposeHostView(this).also { setContentView(it) }
    keyTarget = host::sendKey
    host.setContent(content)
}

@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
internal class ComposeHostView(activity: ComponentActivity) : View(activity) {
    private val main = Handler(Looper.getMainLooper())
    private val framePosted = AtomicBoolean()
    private val frame = Runnable {
        framePosted.set(false)
        if (isAttachedToWindow && renderFrame()) invalidate()
    }
    private var content: (@Composable () -> Unit)? = null
    private var scene: ImageComposeScene? = null
    private var frameBitmap: Bitmap? = null
    private var pixels = IntArray(0)
    private val skiaBitmap = org.jetbrains.skia.Bitmap()
    private var focusManager: FocusManager? = null
    private var writeObserver: androidx.compose.runtime.snapshots.ObserverHandle? = null

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.setContent(wrap(content))
        scheduleFrame()
    }

    private fun wrap(content: @Composable () -> Unit): @Composable () -> Unit = {
        focusManager = LocalFocusManager.current
        CompositionLocalProvider(LocalContext provides context, content)
    }

    private fun scheduleFrame() {
        if (framePosted.compareAndSet(false, true)) main.postDelayed(frame, 16)
    }

    /** The scene at this View's size; a new size starts a new scene. */
    private fun scene(): ImageComposeScene? {
        val c = content ?: return null
        if (width <= 0 || height <= 0) return null
        if (scene == null || frameBitmap?.width != width || frameBitmap?.height != height) {
            scene?.close()
            val metrics = resources.displayMetrics
            scene = ImageComposeScene(width, height, Density(metrics.density, resources.configuration.fontScale),
                Dispatchers.Main, wrap(c))
            pixels = IntArray(width * height)
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            skiaBitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
        }
        return scene
    }

    private fun renderFrame(): Boolean {
        val s = scene() ?: return false
        Snapshot.sendApplyNotifications()
        s.render(SystemClock.uptimeMillis() * 1_000_000L).use { image ->
            image.readPixels(skiaBitmap, 0, 0)
            // BGRA bytes read as little-endian ints are ARGB colours, whatever the Bitmap's native layout.
            skiaBitmap.readPixels()!!.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels) }
            frameBitmap!!.setPixels(pixels, 0, width, 0, 0, width, height)
        }
        if (s.hasInvalidations()) scheduleFrame()
        return true
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        if (scene()?.hasInvalidations() == true) renderFrame()
        frameBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = scheduleFrame()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A state written anywhere (effects, callbacks, other threads) asks for a frame.
        writeObserver = Snapshot.registerGlobalWriteObserver { scheduleFrame() }
        scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        writeObserver?.dispose()
        main.removeCallbacks(frame)
        framePosted.set(false)
        scene?.close()
        scene = null
        frameBitmap = null
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val s = scene() ?: return false
        val action = event.actionMasked
        val type = when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return false
        }
        val pointers = (0 until event.pointerCount).map { i ->
            val lifted = type == PointerEventType.Release && (i == event.actionIndex || action == MotionEvent.ACTION_CANCEL)
            ComposeScenePointer(PointerId(event.getPointerId(i).toLong()), Offset(event.getX(i), event.getY(i)),
                pressed = !lifted, type = PointerType.Touch)
        }
        s.sendPointerEvent(type, pointers, timeMillis = event.eventTime, nativeEvent = event)
        scheduleFrame()
        return true
    }

    /** Sends a key to the content; D-pad arrows it leaves move focus, and DPAD_CENTER it leaves acts as Enter. */
    fun sendKey(event: AndroidKeyEvent): Boolean {
        val s = scene() ?: return false
        val type = when (event.action) {
            AndroidKeyEvent.ACTION_DOWN -> KeyEventType.KeyDown
            AndroidKeyEvent.ACTION_UP -> KeyEventType.KeyUp
            else -> return false
        }
        fun send(key: Key) = s.sendKeyEvent(KeyEvent(key, type, event.unicodeChar, isCtrlPressed = event.isCtrlPressed,
            isMetaPressed = event.isMetaPressed, isAltPressed = event.isAltPressed,
            isShiftPressed = event.isShiftPressed, nativeEvent = event))
        // Keys outside KEYS arrive as Key.Unknown here, unlike Compose for Android, which builds
        // each Key from the native keycode so that letters and digits keep their identity.
        val key = KEYS[event.keyCode] ?: Key.Unknown
        val move = FOCUS_MOVES[event.keyCode]
        val consumed = send(key) ||
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER && send(Key.Enter) ||
            move != null && type == KeyEventType.KeyDown && focusManager?.moveFocus(move) == true
        scheduleFrame()
        return consumed
    }
}

private val KEYS = mapOf(
    AndroidKeyEvent.KEYCODE_DPAD_UP to Key.DirectionUp, AndroidKeyEvent.KEYCODE_DPAD_DOWN to Key.DirectionDown,
    AndroidKeyEvent.KEYCODE_DPAD_LEFT to Key.DirectionLeft, AndroidKeyEvent.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
    AndroidKeyEvent.KEYCODE_DPAD_CENTER to Key.DirectionCenter, AndroidKeyEvent.KEYCODE_ENTER to Key.Enter,
    AndroidKeyEvent.KEYCODE_NUMPAD_ENTER to Key.NumPadEnter, AndroidKeyEvent.KEYCODE_BACK to Key.Back,
    AndroidKeyEvent.KEYCODE_ESCAPE to Key.Escape, AndroidKeyEvent.KEYCODE_TAB to Key.Tab,
    AndroidKeyEvent.KEYCODE_DEL to Key.Backspace, AndroidKeyEvent.KEYCODE_SPACE to Key.Spacebar,
)
private val FOCUS_MOVES = mapOf(
    AndroidKeyEvent.KEYCODE_DPAD_UP to FocusDirection.Up, AndroidKeyEvent.KEYCODE_DPAD_DOWN to FocusDirection.Down,
    AndroidKeyEvent.KEYCODE_DPAD_LEFT to FocusDirection.Left, AndroidKeyEvent.KEYCODE_DPAD_RIGHT to FocusDirection.Right,
)
