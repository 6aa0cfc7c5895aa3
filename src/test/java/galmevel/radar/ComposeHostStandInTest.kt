package galmevel.radar

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.platform.LocalContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// TEMPORARY scaffolding (drop later): proves the androidx.activity / setContent stand-ins in stubs/.
@RunWith(RobolectricTestRunner::class)
class ComposeHostStandInTest {
    class Probe : ComponentActivity() {
        var downKeys = 0
        var grants: Map<String, Boolean>? = null
        var context: Any? = null
        val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants = it }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent {
                var on by remember { mutableStateOf(false) }
                context = LocalContext.current
                val focus = remember { FocusRequester() }
                Box(Modifier.fillMaxSize().background(if (on) Color.Red else Color.Blue)
                    .onKeyEvent { (it.key == Key.DirectionDown && it.type == KeyEventType.KeyDown).also { d -> if (d) downKeys++ } }
                    .focusRequester(focus).clickable(null, indication = null) { on = !on })
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        }
    }

    @Test
    fun tapKeyAndPermissionReachTheContent() {
        val activity = Robolectric.buildActivity(Probe::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(200))
        val decor = activity.window.decorView
        fun centre(): Int = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            .also { decor.draw(Canvas(it)) }.getPixel(decor.width / 2, decor.height / 2)
        assertEquals(android.graphics.Color.BLUE, centre())
        assertSame(activity, activity.context)

        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, decor.width / 2f, decor.height / 2f, 0))
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(android.graphics.Color.RED, centre())

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(1, activity.downKeys)

        activity.launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to true), activity.grants)
    }
}
