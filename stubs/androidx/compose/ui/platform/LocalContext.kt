// Stand-in for Compose for Android's androidx.compose.ui.platform.LocalContext, which the desktop
// jars lack: androidx.activity.compose.setContent provides the activity under it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
