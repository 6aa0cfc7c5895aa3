package galmevel.radar

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.State
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.service.GalmevelAlertService
import galmevel.radar.service.GalmevelNotifications
import galmevel.radar.stubs.StandInService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10 to J12: the background alert service, notification taps and live GPS, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up again on every access, so each read sees the notifications posted by then.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    /**
     * orEmpty turns a missing title into "", so contains checks on untitled notifications return
     * false instead of throwing.
     */
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE).orEmpty()
    /**
     * Reads the same files-dir state the service writes, so assertions see what a scan persisted.
     */
    private fun storedState() = GalmevelStorage(ctx.filesDir).loadState()

    /** Runs the service until its first scan has updated the foreground line (real time, bounded). */
    private fun scan() = Robolectric.buildService(GalmevelAlertService::class.java, Intent(ctx, GalmevelAlertService::class.java)).create().startCommand(0, 1).also {
        // Waits against the wall clock, not the looper: polls every 200 ms and fails with "no
        // scan" after 30 s. It returns the controller so callers can destroy the service or send
        // it more commands.
        val until = System.currentTimeMillis() + 30_000
        while (notifications.getNotification(GalmevelNotifications.FOREGROUND_NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.contains("NM Watch") != true)
            check(System.currentTimeMillis() < until) { "no scan" }.also { Thread.sleep(200) }
    }

    @Test
    fun switchStartsTheServiceWhoseScanNotifiesStoresAndPushesAndStops() {
        val controller = scan()
        val alert = notifications.allNotifications.first { title(it).contains("N31PR") }
        // Order matters: notificationTapOpensTheAppOnTheAircraftAndTheCockpitAction uses
        // actions[1] as the pilot-view action.
        assertEquals(listOf("🎯 LOCK ON RADAR", "🕹️ 3D PILOT POV"), alert.actions.map { it.title })
        val line = notifications.getNotification(GalmevelNotifications.FOREGROUND_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT)
        assertTrue(line.toString(), line!!.contains("RVR 25 NM Watch · 6 airborne (4 notable)"))
        val state = storedState()
        assertTrue(state.alerts.any { it.callsign == "N31PR" && it.isEmergency })
        assertTrue(state.horizonLog.any { it.callsign == "N31PR" })
        assertTrue(service.worker.horizonPasses.any { it.toString().contains("N31PR") })
        // Sends ACTION_STOP with start id 2 to the same running instance. The test expects the
        // service to stop itself in response.
        controller.get().onStartCommand(Intent(GalmevelAlertService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()

        // The switch is on by default: the app starts the service, and turning it off stops it.
        val app = AppHarness()
        // Simply creating the activity must start the service, because the switch defaults to on.
        assertEquals(GalmevelAlertService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        app.tapText("ALERTS")
        app.tapText("BACKGROUND ALERTS ON")
        assertEquals(GalmevelAlertService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
        assertTrue(app.hasText("BACKGROUND ALERTS OFF"))
    }

    @Test
    fun aircraftInItsCooldownIsNotNotifiedAgain() {
        val n31pr = service.world.aircraft.first { it.callsign == "N31PR" }
        // The alert is dated five minutes before now, which this test expects to fall inside
        // N31PR's cooldown.
        val recent = ApproachAlert("earlier", n31pr.hex, "N31PR", null, "C172", "Cessna 172", "COMMON",
            System.currentTimeMillis() - 5 * 60_000, 2.0, 1800, 52.0, "NE", 6, "EMERGENCY SQUAWK: N31PR", emptyList(), true)
        // copy keeps the rest of the stored state and replaces only the alert list.
        GalmevelStorage(ctx.filesDir).saveState(storedState().copy(alerts = listOf(recent)))
        scan().destroy()
        val titles = notifications.allNotifications.map { title(it) }
        // CONCH72 is still notified, which proves the scan ran and that only N31PR was held back.
        assertTrue(titles.toString(), titles.any { it.contains("CONCH72") } && titles.none { it.contains("N31PR") })
    }

    @Test
    fun notificationTapOpensTheAppOnTheAircraftAndTheCockpitAction() {
        scan().destroy()
        val alert = notifications.allNotifications.first { title(it).contains("CONCH72") }
        // Opens the activity with the intent the notification's content PendingIntent carries, as
        // a tap would.
        val app = AppHarness(shadowOf(alert.contentIntent).savedIntent)
        assertTrue(app.idleUntil(20.0) { app.hasText("CONCH72 · Lockheed") && app.hasText("COCKPIT") })
        val plane = service.world.let { w -> w.at(w.aircraft.first { it.callsign == "CONCH72" }, System.currentTimeMillis()) }
        // Parses the camera line: for example "CAM 18.1050, -65.7610 · …" becomes 18.105 and
        // -65.761. substring(4) drops "CAM " and substringBefore removes the tail.
        val (lat, lon) = app.texts().first { it.startsWith("CAM ") }.substring(4).substringBefore(" ·").split(", ").map { it.toDouble() }
        assertEquals(plane.lat, lat, 0.02)
        assertEquals(plane.lon, lon, 0.02)
        // Reads the Compose state behind notificationTargetHex by reflection. The test requires it
        // to be null once the aircraft is shown.
        val target = MainActivity::class.java.getDeclaredField("notificationTargetHex\$delegate").apply { isAccessible = true }
        assertNull((target.get(app.activity) as State<*>).value)

        app.tapText("CLOSE")
        // Delivers the second action's intent to the running activity through newIntent, not a
        // fresh launch. MAP VIEW then indicates the cockpit view is open.
        app.controller.newIntent(shadowOf(alert.actions[1].actionIntent).savedIntent)
        assertTrue(app.idleUntil(20.0) { app.hasText("CONCH72 · Lockheed") && app.hasText("MAP VIEW") })
    }

    @Test
    fun gpsFixBecomesTheStoredObserverAndTheRadarFollowsIt() {
        // Permissions are granted up front, so the next assertion expects the activity to ask for
        // none.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val app = AppHarness()
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertTrue(app.idleUntil(20.0) { app.hasText("N31PR") })
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.10463; longitude = -65.76118; altitude = 31.6; time = System.currentTimeMillis() }
        shadowOf(ctx.getSystemService(LocationManager::class.java)!!).simulateLocation(fix)
        // The camera shows the fix rounded to four decimals: 18.10463 becomes 18.1050.
        assertTrue(app.idleUntil(5.0) { app.hasText("CAM 18.1050, -65.7610") })
        app.idle(11.0) // polls that record passes around the new observer
        with(storedState().observer) {
            assertEquals("Live GPS · RVR (18.105, -65.761)", label)
            // The stored observer is rounded further: latitude and longitude to three decimals,
            // and the altitude of 31.6 m to 32.0.
            assertEquals(listOf(18.105, -65.761, 32.0), listOf(lat, lon, altitudeMeters))
            assertTrue(isLiveGps)
        }
    }
}
