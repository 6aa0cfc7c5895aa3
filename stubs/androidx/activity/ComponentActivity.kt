// Stand-in for androidx.activity.ComponentActivity (not served here): an Activity whose
// registerForActivityResult asks for permissions through requestPermissions and whose key events
// go first to the Compose content set by setContent.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    private val permissionCallbacks = mutableListOf<(Map<String, Boolean>) -> Unit>()
    internal var keyTarget: ((KeyEvent) -> Boolean)? = null

    /**
     * This stub accepts registration at any lifecycle point, unlike AndroidX, which throws once
     * the activity has started; the list index is the request code.
     */
    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestMultiplePermissions,
        callback: (Map<String, Boolean>) -> Unit,
    ): ActivityResultLauncher<Array<String>> {
        val code = permissionCallbacks.size
        permissionCallbacks += callback
        return ActivityResultLauncher { permissions -> requestPermissions(permissions, code) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val grants = permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        permissionCallbacks.getOrNull(requestCode)?.invoke(grants)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        keyTarget?.invoke(event) == true || super.dispatchKeyEvent(event)
}
