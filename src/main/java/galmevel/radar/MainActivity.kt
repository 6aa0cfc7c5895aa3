/*
 * Hosts the radar's Compose UI and feeds it a live GPS observer, notification deep-link targets
 * and callbacks. onCreate builds storage and the map tile cache, reads any aircraft target from
 * the launching intent, sets the window flags, and outside TV mode requests permissions and starts
 * the alert service if alerts are enabled. Location updates attach in onStart and detach in
 * onStop. Each accepted fix is rounded, labelled with the nearest airport, exposed as Compose
 * state and saved into persisted state. GalmevelApp reads the deep-link fields and clears them
 * through onNotificationTargetConsumed once it has used them.
 */
package galmevel.radar

import android.Manifest
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import galmevel.radar.data.AdsbClient
import galmevel.radar.data.AircraftEnrichmentClient
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.data.MapTileClient
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.WeatherClient
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.service.GalmevelAlertService
import galmevel.radar.service.GalmevelNotifications
import galmevel.radar.ui.GalmevelApp

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate from filesDir. The location listener and the permission callback check
     * isInitialized before they touch it.
     */
    private lateinit var storage: GalmevelStorage
    private lateinit var mapTileClient: MapTileClient
    private val adsbClient = AdsbClient()
    private val enrichmentClient = AircraftEnrichmentClient()
    private val weatherClient = WeatherClient()
    private val flightSearchClient = FlightSearchClient()

    private var locationManager: LocationManager? = null
    /**
     * Compose state passed to GalmevelApp as liveOverride, so each write recomposes the UI with
     * the new observer.
     */
    private var liveGpsObserver by mutableStateOf<ObserverLocation?>(null)
    // Set by the deep link in onCreate/onNewIntent — the aircraft the user tapped a
    // notification about. Survives recomposition until the UI consumes it.
    private var notificationTargetHex by mutableStateOf<String?>(null)
    private var notificationTargetCallsign by mutableStateOf<String?>(null)
    /**
     * Default to 0.0 when the intent has no coordinates. The consume callback does not reset
     * these, so they only mean something while notificationTargetHex is non-null.
     */
    private var notificationTargetLat by mutableDoubleStateOf(0.0)
    private var notificationTargetLon by mutableDoubleStateOf(0.0)
    // Whether the tapped notification asked to open the cockpit HUD.
    private var notificationOpenCockpitHud by mutableStateOf(false)
    /**
     * Set to the tap time on every deep link, so two taps on the same aircraft still produce a
     * changed value the UI can react to.
     */
    private var notificationTapNonce by mutableLongStateOf(0L)

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Ignore fixes with non-finite coordinates.
            // Round to 3 decimals (~110m) before any comparison so small GPS jitter
            // doesn't count as a new location.
            if (!location.latitude.isFinite() || !location.longitude.isFinite()) return
            // Example: 51.47789 becomes 51477.89 after multiplying, rounds to 51478, and divides
            // back to 51.478.
            val newLat = kotlin.math.round(location.latitude * 1000) / 1000.0
            val newLon = kotlin.math.round(location.longitude * 1000) / 1000.0
            
            // Only replace if it's a significantly new location to avoid spamming context updates
            val current = liveGpsObserver
            // Compares the rounded values exactly. The first fix always passes because current is
            // null.
            if (current != null && current.lat == newLat && current.lon == newLon) return

            // Resolve nearest airport mapping
            val nearest = FlightSearchClient.findNearestAirport(newLat, newLon)
            // Rounded to whole meters, with negatives clamped to zero: -3.4 rounds to -3.0, which
            // becomes 0.0. The 25.0 is used when the fix has no altitude.
            val altitude = if (location.hasAltitude()) {
                kotlin.math.round(location.altitude).coerceAtLeast(0.0)
            } else {
                25.0
            }
            
            val newObserver = ObserverLocation(
                lat = newLat,
                lon = newLon,
                altitudeMeters = altitude,
                // Show the rounded coordinates in the display name so the header
                // reflects the current GPS fix.
                label = String.format(
                    Locale.US,
                    "Live GPS \u00b7 %s (%.3f, %.3f)",
                    nearest.iata,
                    newLat,
                    newLon
                ),
                isLiveGps = true
            )
            liveGpsObserver = newObserver
            
            // Persist the new observer in storage
            if (this@MainActivity::storage.isInitialized) {
                // Loads the full saved state and replaces only the observer, keeping every other
                // setting. Any failure is swallowed, and the in-memory liveGpsObserver keeps the
                // new value.
                try {
                    val persisted = storage.loadState()
                    storage.saveState(persisted.copy(observer = newObserver))
                } catch (_: Exception) {}
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. The callback receives the grant map for every permission that was
     * requested.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val locationGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either fine or coarse permission is enough to attach updates.
        if (locationGranted) {
            attachLocationUpdatesIfPermitted()
        }
        
        // If Alerts are enabled, (re)start foreground service
        if (::storage.isInitialized && storage.loadState().backgroundAlertsEnabled) {
            // Starts the service again after the dialog closes, so a POST_NOTIFICATIONS decision
            // made in that dialog takes effect for the running service.
            toggleAlertService(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must come before the loadState call and setContent below, which both use storage.
        storage = GalmevelStorage(filesDir)
        mapTileClient = MapTileClient(cacheDir)
        
        GalmevelNotifications.ensureChannels(this)

        // Deep link: a notification tap can carry the target aircraft so we open
        // the map already centered on it.
        intent?.getStringExtra("target_hex")?.takeIf { it.isNotBlank() }?.let { hex ->
            notificationTargetHex = hex
            // Extras are only read when a non-blank hex is present; otherwise every notification
            // field keeps its current value.
            notificationTargetCallsign = intent.getStringExtra("target_callsign")
            notificationTargetLat = intent.getDoubleExtra("target_lat", 0.0)
            notificationTargetLon = intent.getDoubleExtra("target_lon", 0.0)
            notificationOpenCockpitHud = intent.getBooleanExtra("open_cockpit_hud", false)
            notificationTapNonce = System.currentTimeMillis()
        }

        // Set window initialization parameters
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On API 27+, the activity can show over the lock screen and wake the display, for example
        // when opened from an alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Determine if we are in TV mode
        val isTv = detectTelevisionMode()

        // Fire standard permission request sequence asynchronously
        if (!isTv) {
            requestRuntimePermissionsIfNeeded()
            
            // Start any enabled services on startup
            if (storage.loadState().backgroundAlertsEnabled) {
                toggleAlertService(true)
            }
        }

        // The lambda reads the state-backed fields, so later writes from the listener or
        // onNewIntent recompose GalmevelApp with the new values.
        setContent {
            GalmevelApp(
                isTelevision = isTv,
                storage = storage,
                adsbClient = adsbClient,
                enrichmentClient = enrichmentClient,
                mapTileClient = mapTileClient,
                weatherClient = weatherClient,
                flightSearchClient = flightSearchClient,
                liveOverride = liveGpsObserver,
                notificationTargetHex = notificationTargetHex,
                notificationTargetCallsign = notificationTargetCallsign,
                notificationTargetLat = notificationTargetLat,
                notificationTargetLon = notificationTargetLon,
                notificationOpenCockpitHud = notificationOpenCockpitHud,
                notificationTapNonce = notificationTapNonce,
                onNotificationTargetConsumed = {
                    notificationTargetHex = null
                    notificationTargetCallsign = null
                    notificationOpenCockpitHud = false
                },
                onToggleBackgroundAlerts = { enabled ->
                    toggleAlertService(enabled)
                },
                onPostTestNotification = { alert ->
                    GalmevelNotifications.postApproachAlert(this@MainActivity, alert)
                },
                onExitApp = {
                    finish()
                }
            )
        }
    }

    /**
     * Handles a notification tap delivered to an activity that already exists. It repeats the
     * extraction done in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this newest one.
        setIntent(intent)
        intent.getStringExtra("target_hex")?.takeIf { it.isNotBlank() }?.let { hex ->
            notificationTargetHex = hex
            notificationTargetCallsign = intent.getStringExtra("target_callsign")
            notificationTargetLat = intent.getDoubleExtra("target_lat", 0.0)
            notificationTargetLon = intent.getDoubleExtra("target_lon", 0.0)
            notificationOpenCockpitHud = intent.getBooleanExtra("open_cockpit_hud", false)
            notificationTapNonce = System.currentTimeMillis()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so updates flow only while the activity is visible. Each start
        // re-registers the providers that are currently enabled.
        attachLocationUpdatesIfPermitted()
    }

    override fun onStop() {
        detachLocationUpdates()
        super.onStop()
    }

    private fun detectTelevisionMode(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // A television UI mode or the leanback system feature each count as TV.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    private fun requestRuntimePermissionsIfNeeded() {
        val permissions = mutableListOf<String>()
        // Asks for both location permissions only when neither is held. If coarse alone is
        // granted, fine is not requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            attachLocationUpdatesIfPermitted()
        }
    }

    private fun attachLocationUpdatesIfPermitted() {
        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return

        val mgr = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return
        // Kept so detachLocationUpdates can unregister from the same manager.
        locationManager = mgr

        val providers = mutableListOf<String>()
        // GPS needs fine permission. The network provider is used with either permission, provided
        // it is enabled.
        if (hasFine && mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER)
        }
        if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER)
        }

        for (provider in providers) {
            try {
                // Check cached location for immediate context resolution
                val lastKnown = mgr.getLastKnownLocation(provider)
                if (lastKnown != null) {
                    // The cached fix goes through the listener, so the same rounding, dedupe,
                    // labelling and persistence apply. With two providers, the later one's cached
                    // fix wins if it differs after rounding.
                    locationListener.onLocationChanged(lastKnown)
                }
                // Fetch active updates every 10s, min displacement 50m
                mgr.requestLocationUpdates(
                    provider,
                    10000L,
                    50f,
                    locationListener
                )
            } catch (_: Exception) {}
        }
    }

    private fun detachLocationUpdates() {
        try {
            // One call removes the listener from every provider it was registered with.
            locationManager?.removeUpdates(locationListener)
        } catch (_: Exception) {}
    }

    private fun toggleAlertService(enabled: Boolean) {
        // The same explicit intent both starts and stops the service. Starting it again while it
        // runs delivers another start to the existing service.
        val intent = Intent(this, GalmevelAlertService::class.java)
        try {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26, a service started this way must call startForeground soon after
                    // it starts. Any exception from starting or stopping is swallowed, so this
                    // call never fails visibly.
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            } else {
                stopService(intent)
            }
        } catch (_: Exception) {}
    }
}
