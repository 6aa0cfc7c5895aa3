package galmevel.radar

import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun manifestAndResourcesComeFromTheAaptPackage() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        assertEquals("galmevel.radar", app.packageName)
        assertEquals("Galmevel Radar", app.getString(R.string.app_name))
        assertEquals(R.style.Theme_Galmevel, app.applicationInfo.theme)
        pm.getActivityInfo(ComponentName(app, "galmevel.radar.MainActivity"), 0)
        val service = pm.getServiceInfo(ComponentName(app, "galmevel.radar.service.GalmevelAlertService"), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.foregroundServiceType)
        assertEquals(320, (app.getDrawable(R.drawable.tv_banner) as BitmapDrawable).bitmap.width)
        assertTrue(app.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        assertEquals(0xFF0B1A2E.toInt(), app.getColor(R.color.ic_launcher_background))
        app.resources.getXml(R.xml.data_extraction_rules).close()
    }
}
