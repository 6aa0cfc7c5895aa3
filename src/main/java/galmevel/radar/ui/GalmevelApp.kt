/*
 * Runs the app's single screen: remembered Compose state holds everything on screen, the persisted
 * state sits in one MutableState and reaches disk and the worker through persist, and several
 * coroutine loops feed it. An ADS-B poll every five seconds and ship fetches after the camera
 * settles go through enrichAll; the resulting EnrichedAircraft list drives the map, the strip,
 * horizon passes and approach alerts. Selecting an aircraft starts loading its trail, route and
 * photo. On TV, a preview key handler on the root moves a zone and an index, and each control asks
 * focused() whether to draw its mark. Helpers below apply profiles, enrich aircraft, fold passes
 * and draw the small widgets.
 */
package galmevel.radar.ui

import android.content.Intent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galmevel.radar.BuildConfig
import galmevel.radar.data.AdsbClient
import galmevel.radar.data.AircraftEnrichmentClient
import galmevel.radar.data.AisMarineClient
import galmevel.radar.data.AtcAudioPlayer
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.EnrichedVesselClickInfo
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile
import galmevel.radar.data.MapStyle
import galmevel.radar.data.MapTileClient
import galmevel.radar.data.OtaUpdateClient
import galmevel.radar.data.OtaUpdateStatus
import galmevel.radar.data.PasskeyAuthManager
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.TrackedFlightTelemetry
import galmevel.radar.data.WeatherClient
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AircraftPhotoMetadata
import galmevel.radar.domain.AirframeCatalog
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.domain.AvionicsPhysics
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.FlightRouteInfo
import galmevel.radar.domain.HorizonPassEntry
import galmevel.radar.domain.InterestingAircraftEngine
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.domain.RawAircraftState

/**
 * The ADS-B loop waits 5 s between polls; the ship loop waits 60 s between AIS fetches.
 */
private const val POLL_INTERVAL_MS = 5_000L
private const val SHIP_INTERVAL_MS = 60_000L
private val PanelBg = Color(0xE0081420)
/**
 * Border colour of whatever the TV zone and index currently point at.
 */
private val FocusMark = Color(0xFFFFD166)
/** The drawer's text fields, which come first in the TV's walk of the drawer. */
private const val DRAWER_FIELDS = 4

/** The whole app: state, the polling loop, the four tabs, the aircraft card and the drawer. */
@Composable
fun GalmevelApp(
    isTelevision: Boolean,
    storage: GalmevelStorage,
    adsbClient: AdsbClient,
    enrichmentClient: AircraftEnrichmentClient,
    mapTileClient: MapTileClient,
    weatherClient: WeatherClient,
    flightSearchClient: FlightSearchClient,
    liveOverride: ObserverLocation?,
    notificationTargetHex: String?,
    notificationTargetCallsign: String?,
    notificationTargetLat: Double,
    notificationTargetLon: Double,
    notificationOpenCockpitHud: Boolean,
    notificationTapNonce: Long,
    onNotificationTargetConsumed: () -> Unit,
    onToggleBackgroundAlerts: (Boolean) -> Unit,
    onPostTestNotification: (ApproachAlert) -> Unit,
    onExitApp: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loadState reads the file on the composing thread, once, when this state is first remembered.
    val persistedState = remember { mutableStateOf(storage.loadState()) }
    // The active profile and the profile list are read once here and refreshed by the profile
    // actions and the drawer's callsign edit.
    val passkeyAuthManager = remember { PasskeyAuthManager(context.filesDir) }
    val activeUserProfile = remember { mutableStateOf(passkeyAuthManager.getActiveProfile()) }
    val allUserProfiles = remember { mutableStateOf(passkeyAuthManager.listProfiles()) }
    val passkeyStatusBanner = remember { mutableStateOf<String?>(null) }
    val activeGeneratedLinkCode = remember { mutableStateOf<String?>(null) }
    val aisMarineClient = remember { AisMarineClient() }
    val atcPlayer = remember { AtcAudioPlayer(context) }
    // Bumped by the player's state listener and by toggleAtc; the card reads it so the ATC line
    // recomposes when playback changes.
    var atcTick by remember { mutableIntStateOf(0) }

    var activeTab by remember { mutableStateOf(GalmevelTab.RADAR) }
    var drawerOpen by remember { mutableStateOf(false) }
    // A live fix takes precedence over the stored home location for every calculation.
    val observer = liveOverride ?: persistedState.value.observer
    // A live GPS fix is the stored observer, so later saves keep it.
    LaunchedEffect(liveOverride) { liveOverride?.let { persistedState.value = persistedState.value.copy(observer = it) } }
    // The camera starts on the observer; later observer moves re-centre it only while the user has
    // not panned.
    val cameraLat = remember { mutableDoubleStateOf(observer.lat) }
    val cameraLon = remember { mutableDoubleStateOf(observer.lon) }
    var cameraZoom by remember { mutableDoubleStateOf(10.0) }
    val userHasPannedMap = remember { mutableStateOf(false) }
    // Settled copies trail the camera by 1.2 s and key the weather and ship fetches, so a drag
    // does not start a fetch per frame.
    val settledCameraLat = remember { mutableDoubleStateOf(observer.lat) }
    val settledCameraLon = remember { mutableDoubleStateOf(observer.lon) }
    // An unknown stored style id falls back to the dark style.
    var mapStyle by remember { mutableStateOf(MapStyle.entries.firstOrNull { it.id == persistedState.value.mapStyle } ?: MapStyle.TACTICAL_DARK) }
    var showWeatherRadar by remember { mutableStateOf(false) }
    var weatherSnapshot by remember { mutableStateOf<AviationWeatherSnapshot?>(null) }

    val enrichedAircraft = remember { mutableStateOf<List<EnrichedAircraft>>(emptyList()) }
    var ships by remember { mutableStateOf<List<RawAircraftState>>(emptyList()) }
    var lastPoll by remember { mutableStateOf<AdsbClient.PollResult?>(null) }
    var lastPollAtMs by remember { mutableLongStateOf(0L) }
    // Seconds since the last poll, refreshed every 250 ms, so the map can advance positions
    // between polls.
    var elapsedSecondsSincePoll by remember { mutableDoubleStateOf(0.0) }
    var radarSweepAngleDeg by remember { mutableFloatStateOf(0f) }
    // Plain HashMaps changed from enrichAircraft and onPoll; they are not Compose state, so
    // changing them alone does not recompose.
    val headingHistory = remember { HashMap<String, MutableList<InterestingAircraftEngine.HeadingSample>>() }
    // Per upper-case hex, the time and emergency flag of the last alert; InterestingAircraftEngine
    // reads it to decide whether to alert again.
    val lastAlertByHex = remember { HashMap<String, Pair<Long, Boolean>>() }

    val selectedHex = remember { mutableStateOf<String?>(null) }
    // Null points are allowed here and filtered before the map draws the trail.
    val selectedFlightTrail = remember { mutableStateOf<List<Pair<Double, Double>?>>(emptyList()) }
    val selectedRouteInfo = remember { mutableStateOf<FlightRouteInfo?>(null) }
    val selectedPhotoMeta = remember { mutableStateOf<AircraftPhotoMetadata?>(null) }
    val selectedPhotoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    var vesselDetails by remember { mutableStateOf<EnrichedVesselClickInfo?>(null) }
    // Runs from 0 to 1 on each new selection and rests at 1; RadarCanvas reads its value.
    val flyIn = remember { Animatable(1f) }
    var cockpitHudEnabled by remember { mutableStateOf(false) }
    var pilotCameraMode by remember { mutableStateOf(PilotCameraMode.AUTO_SMART) }

    var searchQuery by remember { mutableStateOf("") }
    var searchStatus by remember { mutableStateOf<String?>(null) }
    // The tracked flight, its route and its telemetry are set by runSearch and refreshed by each
    // poll that contains the tracked hex.
    var trackedHex by remember { mutableStateOf<String?>(null) }
    var trackedRoute by remember { mutableStateOf<FlightRouteInfo?>(null) }
    var trackedFlightTelemetry by remember { mutableStateOf<TrackedFlightTelemetry?>(null) }
    var updateStatus by remember { mutableStateOf<OtaUpdateStatus?>(null) }

    // The TV zone and the index inside it; each zone's key branch keeps the index within its own
    // list.
    var tvZone by remember { mutableStateOf(TvFocusZone.AIRCRAFT_STRIP) }
    var tvIndex by remember { mutableIntStateOf(0) }
    // On TV, Enter on a drawer field gives it focus to type into until Back.
    var tvTyping by remember { mutableStateOf(false) }
    // The open tab's lists (SKYDEX has two), which the TV's up and down keys scroll.
    val tabListStates = remember(activeTab) { List(2) { LazyListState() } }

    // A zoom-10 view spans about 40 NM from centre to edge; each level halves it.
    val viewportRadiusNm = 40.0 * 2.0.pow(10.0 - cameraZoom)
    val displayed = enrichedAircraft.value
    // Sorted on each recomposition; tvIndex and the LazyRow both index this order, so an index
    // names whichever aircraft sorts there now.
    val stripList = displayed.sortedWith(
        HorizontalDistanceComparator(GroundDbaComparator(InterestScoreComparator(InterestingComparator(AircraftPriorityComparator()))))
    )
    // Matched case-insensitively; null when nothing is selected or the selected aircraft is absent
    // from the latest list.
    val selected = displayed.firstOrNull { it.raw.hex.equals(selectedHex.value, ignoreCase = true) }
    val selectedAvionics = selected?.let {
        // The heading window is three minutes long, so the summed turn over three gives degrees per minute.
        AvionicsPhysics.computeEnthusiastTelemetry(it, observer, it.cumulativeTurnDegrees / 3.0)
    }

    // The in-memory state changes at once; the file write and the worker push of state and
    // newPasses run on IO, and any exception there is swallowed.
    fun persist(next: PersistedGalmevelState, newPasses: List<HorizonPassEntry> = emptyList()) {
        persistedState.value = next
        scope.launch(Dispatchers.IO) { runCatching { saveAndPush(storage, next, newPasses) } }
    }

    // SelectAircraftAction is built per call and invoked at once with the current view radius and
    // camera states.
    fun select(item: EnrichedAircraft) = SelectAircraftAction(item, viewportRadiusNm, selectedHex, userHasPannedMap, cameraLat, cameraLon)()

    // Caught types and per-tail catch counts are rebuilt from persisted catches on each call,
    // upper-cased to match enrichAircraft's lookups.
    fun enrichAll(raws: List<RawAircraftState>, now: Long): List<EnrichedAircraft> {
        val state = persistedState.value
        val caughtTypes = state.catches.map { it.typeCode.uppercase() }.toHashSet()
        val tailCounts = state.catches.groupingBy { it.hex.uppercase() }.eachCount()
        return raws.map { enrichAircraft(it, observer, caughtTypes, tailCounts, headingHistory, now) }
    }

    fun onPoll(result: AdsbClient.PollResult) {
        val now = System.currentTimeMillis()
        // Ships from the slower AIS loop are enriched again with each poll, so they stay listed
        // and their figures use the current observer.
        val enriched = enrichAll(result.aircraft + ships, now)
        enrichedAircraft.value = enriched
        lastPoll = result
        lastPollAtMs = now
        elapsedSecondsSincePoll = 0.0
        val state = persistedState.value
        // Only aircraft inside the acoustic horizon make passes, and vessels never do. passId
        // joins the lower-case hex and now / 1,800,000 ms, a half-hour bucket, so polls in the
        // same bucket fold into one pass: 12:05 and 12:25 share one, 12:29 and 12:31 do not.
        val passes = enriched.filter { it.acoustic.isWithinAcousticHorizon && !it.raw.isMaritimeVessel }.map { e ->
            val hex = e.raw.hex.uppercase()
            HorizonPassEntry(
                "${hex.lowercase()}-${now / 1_800_000L}", hex, e.raw.callsign, e.raw.registration, e.species.typeCode,
                e.species.name, e.species.rarity.name, now, now, e.acoustic.horizontalDistanceNm, e.raw.altBaroFeet,
                e.acoustic.estimatedGroundDba, e.interest.primaryBadge, e.tailCatchCount > 0,
            )
        }
        // The filter finishes before map writes lastAlertByHex, so every aircraft is judged
        // against the cooldowns from before this poll.
        val alerts = enriched.filter { InterestingAircraftEngine.shouldTriggerAlert(it, now, lastAlertByHex) }.map {
            InterestingAircraftEngine.buildApproachAlert(it, now).also { alert -> lastAlertByHex[alert.hex] = now to alert.isEmergency }
        }
        // A poll with no passes and no alerts stores nothing.
        if (passes.isNotEmpty() || alerts.isNotEmpty()) {
            persist(
                state.copy(
                    horizonLog = foldHorizonPasses(state.horizonLog + passes),
                    alerts = (alerts + state.alerts).distinctBy { it.alertId }.sortedByDescending { it.triggeredAtEpochMs }.take(150),
                ),
                passes,
            )
        }
        // Telemetry is refreshed only when the tracked hex is in this poll; otherwise the last
        // figures stay.
        val tracked = enriched.firstOrNull { it.raw.hex.equals(trackedHex, ignoreCase = true) }
        if (tracked != null) trackedFlightTelemetry = FlightSearchClient.computeTrackedFlightTelemetry(tracked.raw, trackedRoute, observer)
        val current = enriched.firstOrNull { it.raw.hex.equals(selectedHex.value, ignoreCase = true) }
        // ATC playback gets the selected aircraft's fresh avionics each poll, using the same
        // three-minute divisor as selectedAvionics.
        if (current != null && atcPlayer.isPlaying) {
            val avionics = AvionicsPhysics.computeEnthusiastTelemetry(current, observer, current.cumulativeTurnDegrees / 3.0)
            atcPlayer.onLiveTelemetryTick(current, avionics, enriched, weatherSnapshot)
        }
    }

    // Seed alert cooldowns from stored alerts, sync with the worker and check for an update.
    LaunchedEffect(Unit) {
        // Seeds cooldowns so alerts stored in an earlier session still hold back repeats after a
        // restart.
        persistedState.value.alerts.forEach { lastAlertByHex[it.hex.uppercase()] = it.triggeredAtEpochMs to it.isEmergency }
        // A child coroutine, so the sync below does not wait for the update check.
        launch {
            updateStatus = OtaUpdateClient.checkUpdate(BuildConfig.DEFAULT_INSTALL_URL, BuildConfig.VERSION_CODE)
        }
        // The active profile is the one applied at start: its user id is synced and stored.
        val uid = activeUserProfile.value.userId
        // A state changed while the sync ran (a poll's alerts, a catch) is synced again rather than overwritten.
        var synced: PersistedGalmevelState
        // Compares references: each write replaces persistedState's object, so any write during
        // the sync makes the check fail and the sync runs again, e.g. a poll that stores an alert
        // mid-sync causes a second round that includes it.
        do {
            val before = persistedState.value
            synced = withContext(Dispatchers.IO) { syncState(storage, uid, persistedState) }
        } while (persistedState.value !== before)
        // persist saves the merged state to disk and pushes it, with the synced user id set.
        persist(synced.copy(userId = uid))
    }

    // The map style is kept with the settings.
    LaunchedEffect(mapStyle) { if (mapStyle.id != persistedState.value.mapStyle) persist(persistedState.value.copy(mapStyle = mapStyle.id)) }

    // The listener lives only while composed; on leaving it is removed before the player shuts
    // down.
    DisposableEffect(atcPlayer) {
        atcPlayer.setOnStateChangedListener { atcTick++ }
        onDispose {
            atcPlayer.setOnStateChangedListener(null)
            atcPlayer.shutdown()
        }
    }

    // Live traffic around the observer.
    LaunchedEffect(observer.lat, observer.lon) {
        // The effect restarts on each observer move; only an unpanned camera follows it.
        if (!userHasPannedMap.value) {
            cameraLat.doubleValue = observer.lat
            cameraLon.doubleValue = observer.lon
        }
        while (isActive) {
            // trackedHex and its last known raw state are read on the main thread before each IO
            // hop.
            val hex = trackedHex
            val last = enrichedAircraft.value.firstOrNull { it.raw.hex.equals(hex, ignoreCase = true) }?.raw
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The poll radius follows the view but never drops below 30 nm.
                    val slice = pollRadarSlice(adsbClient, observer, max(viewportRadiusNm, 30.0))
                    // A tracked flight outside the polled circle is looked up by its hex where it was last seen.
                    val far = if (hex == null || slice.aircraft.any { it.hex.equals(hex, ignoreCase = true) }) null
                    else runCatching { fetchLiveRaw(adsbClient, hex, last?.callsign, null, last?.lat ?: 0.0, last?.lon ?: 0.0) }.getOrNull()
                    slice.copy(aircraft = slice.aircraft + listOfNotNull(far))
                }
            }.getOrNull()
            // A failed poll is skipped and the loop tries again after the interval.
            if (result != null) onPoll(result)
            delay(POLL_INTERVAL_MS)
        }
    }

    // Dead-reckoning clock and radar sweep, a few times a second.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(250)
            // The sweep advances 15° per 250 ms tick, a full turn every 6 s.
            elapsedSecondsSincePoll = (System.currentTimeMillis() - lastPollAtMs) / 1000.0
            radarSweepAngleDeg = (radarSweepAngleDeg + 15f) % 360f
        }
    }

    // The camera counts as settled once it has rested for a moment.
    LaunchedEffect(cameraLat.doubleValue, cameraLon.doubleValue) {
        // A camera change restarts the effect and cancels this delay, so only a camera left still
        // for 1.2 s is copied.
        delay(1_200)
        settledCameraLat.doubleValue = cameraLat.doubleValue
        settledCameraLon.doubleValue = cameraLon.doubleValue
    }

    LaunchedEffect(settledCameraLat.doubleValue, settledCameraLon.doubleValue, viewportRadiusNm) {
        // A failed weather fetch keeps the previous snapshot.
        weatherSnapshot = withContext(Dispatchers.IO) {
            runCatching { fetchSnapshot(weatherClient, viewportRadiusNm, settledCameraLat, settledCameraLon) }.getOrNull()
        } ?: weatherSnapshot
        // Ships refresh every 60 s until the settled camera or the radius changes, which restarts
        // the effect and fetches weather and ships at once.
        while (isActive) {
            ships = withContext(Dispatchers.IO) {
                runCatching { fetchLiveShips(aisMarineClient, viewportRadiusNm, settledCameraLat, settledCameraLon) }.getOrNull()
            } ?: ships
            // Vessel entries are replaced by the freshly enriched ships; aircraft entries stay as
            // they are.
            enrichedAircraft.value = enrichedAircraft.value.filterNot { it.raw.isMaritimeVessel } + enrichAll(ships, System.currentTimeMillis())
            delay(SHIP_INTERVAL_MS)
        }
    }

    // A new selection flies in and loads its trail, route and photo, or a vessel's details and track.
    LaunchedEffect(selectedHex.value) {
        // Per-selection details are cleared first, so the card never shows the previous aircraft's
        // trail, route, photo or vessel data.
        selectedFlightTrail.value = emptyList()
        selectedRouteInfo.value = null
        selectedPhotoMeta.value = null
        selectedPhotoBitmap.value = null
        vesselDetails = null
        // A selection cleared mid fly-in ends the animation, else every blip stays drawn where it left off.
        val target = enrichedAircraft.value.firstOrNull { it.raw.hex.equals(selectedHex.value, ignoreCase = true) }
            ?: return@LaunchedEffect flyIn.snapTo(1f)
        // The fly-in runs in a child coroutine, so detail loading below starts alongside it.
        launch {
            flyIn.snapTo(0f)
            flyIn.animateTo(1f, tween(1_800))
        }
        withContext(Dispatchers.IO) {
            if (target.raw.isMaritimeVessel) {
                // Vessel hexes carry an MMSI_ prefix; a non-numeric rest gives no MMSI, no details
                // and an empty trail.
                val mmsi = target.raw.hex.removePrefix("MMSI_").toIntOrNull()
                vesselDetails = mmsi?.let { aisMarineClient.fetchVesselClickDetails(it) }
                // Null points and points with a null latitude or longitude are dropped from the
                // track.
                selectedFlightTrail.value = loadVesselHistoricalTrack(aisMarineClient, mmsi)
                    ?.mapNotNull { p -> p?.let { (lat, lon) -> if (lat != null && lon != null) lat to lon else null } }.orEmpty()
            } else {
                // Any exception from the enrichment load is swallowed, and the card shows without
                // the details it did not get.
                runCatching {
                    loadAircraftEnrichment(
                        enrichmentClient, target.raw.hex, target.raw.callsign, target.raw.registration, target,
                        selectedFlightTrail, selectedRouteInfo, selectedPhotoMeta, selectedPhotoBitmap,
                    )
                }
            }
        }
    }

    // A notification tap opens the app on its aircraft.
    LaunchedEffect(notificationTapNonce) {
        // The nonce keys the effect, so every tap reruns it, even on the same aircraft; a null hex
        // ends it at once.
        val hex = notificationTargetHex ?: return@LaunchedEffect
        val savedAlert = persistedState.value.alerts.firstOrNull { it.hex.equals(hex, ignoreCase = true) }
        val raw = withContext(Dispatchers.IO) {
            runCatching {
                fetchLiveRaw(adsbClient, hex, notificationTargetCallsign, savedAlert, notificationTargetLat, notificationTargetLon)
            }.getOrNull()
        }
        // An aircraft found only by this lookup is enriched and added so the selection has
        // something to show.
        if (raw != null && enrichedAircraft.value.none { it.raw.hex.equals(raw.hex, ignoreCase = true) }) {
            enrichedAircraft.value = enrichedAircraft.value + enrichAll(listOf(raw), System.currentTimeMillis())
        }
        activeTab = GalmevelTab.RADAR
        selectedHex.value = raw?.hex ?: hex
        userHasPannedMap.value = true
        // Position falls back from the live lookup to the saved alert to the notification's own
        // coordinates; a saved 0.0 counts as missing.
        cameraLat.doubleValue = raw?.lat ?: savedAlert?.lat?.takeIf { it != 0.0 } ?: notificationTargetLat
        cameraLon.doubleValue = raw?.lon ?: savedAlert?.lon?.takeIf { it != 0.0 } ?: notificationTargetLon
        cockpitHudEnabled = notificationOpenCockpitHud
        // Called after the tab, selection, camera and cockpit flag are set.
        onNotificationTargetConsumed()
    }

    // A blank query does nothing. The search runs on IO; a match gets its route, becomes the
    // tracked flight, is added to the list if absent and is selected.
    fun runSearch() {
        val trimmed = searchQuery.trim()
        if (trimmed.isEmpty()) return
        searchStatus = "Searching $trimmed…"
        scope.launch {
            val found = withContext(Dispatchers.IO) { runCatching { searchMatchedAircraft(flightSearchClient, trimmed, enrichedAircraft) }.getOrNull() }
            if (found == null) {
                searchStatus = "No flight matches '$trimmed'"
                return@launch
            }
            val route = withContext(Dispatchers.IO) { enrichmentClient.fetchRouteInfo(found.callsign) }
            trackedHex = found.hex
            trackedRoute = route
            val telemetry = FlightSearchClient.computeTrackedFlightTelemetry(found, route, observer)
            trackedFlightTelemetry = telemetry
            // The status line switches from the searching message to the telemetry's headline.
            searchStatus = telemetry.statusHeadline
            if (enrichedAircraft.value.none { it.raw.hex.equals(found.hex, ignoreCase = true) }) {
                enrichedAircraft.value = enrichedAircraft.value + enrichAll(listOf(found), System.currentTimeMillis())
            }
            enrichedAircraft.value.firstOrNull { it.raw.hex.equals(found.hex, ignoreCase = true) }?.let { select(it) }
        }
    }

    // Does nothing without a selection. evaluateCatch gets the caught type set and this tail's
    // prior catch count; the catch is prepended so catches stay newest first.
    fun catchSelected() {
        val target = selected ?: return
        val state = persistedState.value
        val catch = AirframeCatalog.evaluateCatch(
            target,
            state.catches.map { it.typeCode.uppercase() }.toSet(),
            state.catches.count { it.hex.equals(target.raw.hex, ignoreCase = true) },
            selectedPhotoMeta.value,
            selectedRouteInfo.value,
            observer.label,
        )
        persist(state.copy(catches = listOf(catch) + state.catches))
        searchStatus = "Caught ${catch.typeName} · +${catch.xpEarned} XP"
    }

    // Needs both a selection and its avionics; atcTick is bumped so the ATC line recomposes at
    // once.
    fun toggleAtc() {
        val target = selected ?: return
        val avionics = selectedAvionics ?: return
        atcPlayer.toggleAtcStream(target, avionics, displayed, weatherSnapshot)
        atcTick++
    }

    fun shareApp() {
        // Falls back to the build's default install page when no update check has answered.
        val text = OtaUpdateClient.buildShareAppText(updateStatus?.installPageUrl ?: BuildConfig.DEFAULT_INSTALL_URL, activeUserProfile.value.callsign)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Share Galmevel Radar").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Card actions, in the order the TV's left and right keys walk them.
    val cardActions: List<Pair<String, () -> Unit>> = if (selected == null) emptyList() else listOf(
        "CATCH" to { catchSelected() },
        (if (cockpitHudEnabled) "MAP VIEW" else "COCKPIT") to { cockpitHudEnabled = !cockpitHudEnabled },
        "ATC" to { toggleAtc() },
        "CLOSE" to { selectedHex.value = null; cockpitHudEnabled = false },
    ) + if (cockpitHudEnabled) PilotCameraMode.entries.map { mode -> mode.label to { pilotCameraMode = mode } } else emptyList()

    // True only on TV for the exact zone and index, so touch layouts never draw focus marks.
    fun focused(zone: TvFocusZone, index: Int = 0) = isTelevision && tvZone == zone && tvIndex == index

    // The new flag is saved first, then the host is told to start or stop background alerts.
    fun toggleBackgroundAlerts() {
        val enabled = !persistedState.value.backgroundAlertsEnabled
        persist(persistedState.value.copy(backgroundAlertsEnabled = enabled))
        onToggleBackgroundAlerts(enabled)
    }

    // Rebuilt on each recomposition; its order is the TV walk after the fields and style chips,
    // with one switch entry per other profile.
    val drawerActions: List<Pair<String, () -> Unit>> = buildList {
        add("Verify passkey" to {
            // Runs on IO; results show through the banner and profile states.
            scope.launch(Dispatchers.IO) { verifyPasskey(storage, passkeyAuthManager, persistedState, activeUserProfile, passkeyStatusBanner) }
            // Ends the lambda with Unit so it is () -> Unit instead of returning the Job.
            Unit
        })
        add("Link a device" to {
            scope.launch(Dispatchers.IO) { requestLinkCode(storage, persistedState, activeUserProfile, activeGeneratedLinkCode, passkeyStatusBanner) }
            Unit
        })
        add("New profile" to {
            // createNewProfile runs on the calling thread; the new profile is then applied as a
            // switch.
            val created = passkeyAuthManager.createNewProfile()
            switchOrApplyUserProfile(storage, passkeyAuthManager, scope, activeUserProfile, allUserProfiles, persistedState, passkeyStatusBanner, created, "✓ New profile ${created.callsign}")
        })
        // The active profile is left out, so each switch entry names another profile.
        allUserProfiles.value.filter { it.userId != activeUserProfile.value.userId }.forEach { profile ->
            add("Switch to ${profile.callsign}" to {
                switchOrApplyUserProfile(storage, passkeyAuthManager, scope, activeUserProfile, allUserProfiles, persistedState, passkeyStatusBanner, profile, "✓ Switched to ${profile.callsign}")
            })
        }
        add("Background alerts: ${if (persistedState.value.backgroundAlertsEnabled) "ON" else "OFF"}" to { toggleBackgroundAlerts() })
        add("Share app" to { shareApp() })
        add("Exit" to { onExitApp() })
    }

    // The open tab's chips, which the TV's top bar reaches past ☰.
    val tabChips: List<Pair<String, () -> Unit>> = when (activeTab) {
        // One chip per map style, then the weather toggle; the RADAR chip row relies on this order
        // to light the right chip.
        GalmevelTab.RADAR -> MapStyle.entries.map { style -> style.shortLabel to { mapStyle = style } } +
            ("WX RADAR" to { showWeatherRadar = !showWeatherRadar })
        GalmevelTab.ALERTS -> listOf(
            "SEND TEST NOTIFICATION" to {
                // Uses the newest stored alert, else builds one from the first strip aircraft;
                // with neither, the tap does nothing.
                val alert = persistedState.value.alerts.maxByOrNull { it.triggeredAtEpochMs }
                    ?: stripList.firstOrNull()?.let { InterestingAircraftEngine.buildApproachAlert(it, System.currentTimeMillis()) }
                if (alert != null) onPostTestNotification(alert)
            },
            "BACKGROUND ALERTS ${if (persistedState.value.backgroundAlertsEnabled) "ON" else "OFF"}" to { toggleBackgroundAlerts() },
        )
        else -> emptyList()
    }

    // Sets zone and index together, so a new zone never starts at the previous zone's index.
    fun moveFocus(zone: TvFocusZone, index: Int = 0) {
        tvZone = zone
        tvIndex = index
    }

    // D-pad navigation between the zones of the TV layout.
    fun onTvKey(key: Key): Boolean {
        val left = key == Key.DirectionLeft
        val right = key == Key.DirectionRight
        val up = key == Key.DirectionUp
        val down = key == Key.DirectionDown
        // The D-pad centre and both Enter keys activate; Back and Escape go back.
        val enter = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
        val back = key == Key.Back || key == Key.Escape
        val tabs = GalmevelTab.entries
        when (tvZone) {
            TvFocusZone.TOP_BAR -> when {
                left -> tvIndex = (tvIndex - 1).coerceAtLeast(0)
                // Top bar indices: tabs first, then tabs.size for the finder, tabs.size + 1 for ☰,
                // and chips from tabs.size + 2. With four tabs and five chips the index stops at 4
                // + 1 + 5 = 10, the last chip.
                right -> tvIndex = (tvIndex + 1).coerceAtMost(tabs.size + 1 + tabChips.size)
                enter -> when (tvIndex) {
                    in tabs.indices -> activeTab = tabs[tvIndex]
                    tabs.size -> moveFocus(TvFocusZone.FLIGHT_FINDER)
                    // Focus enters the drawer at index 0, its first field.
                    tabs.size + 1 -> { drawerOpen = true; moveFocus(TvFocusZone.DRAWER_MODAL) }
                    else -> tabChips.getOrNull(tvIndex - tabs.size - 2)?.second?.invoke()
                }
                // Off the radar there is no strip: up and down scroll the tab's lists.
                (up || down) && activeTab != GalmevelTab.RADAR -> scope.launch { tabListStates.forEach { it.scrollBy(if (down) 400f else -400f) } }
                // On the radar tab, down leaves the top bar for the strip.
                down -> moveFocus(TvFocusZone.AIRCRAFT_STRIP)
                else -> return false
            }
            TvFocusZone.AIRCRAFT_STRIP -> when {
                left -> tvIndex = (tvIndex - 1).coerceAtLeast(0)
                // An empty strip keeps the index at 0.
                right -> tvIndex = (tvIndex + 1).coerceAtMost((stripList.size - 1).coerceAtLeast(0))
                // Selecting moves focus to the card's first action.
                enter -> stripList.getOrNull(tvIndex)?.let { select(it); moveFocus(TvFocusZone.FLIGHT_DECK_CARD) }
                up -> moveFocus(TvFocusZone.TOP_BAR)
                down -> moveFocus(TvFocusZone.MAP_PAN_MODE)
                else -> return false
            }
            TvFocusZone.FLIGHT_DECK_CARD -> when {
                left -> tvIndex = (tvIndex - 1).coerceAtLeast(0)
                right -> tvIndex = (tvIndex + 1).coerceAtMost((cardActions.size - 1).coerceAtLeast(0))
                enter -> cardActions.getOrNull(tvIndex)?.second?.invoke()
                // Back or up returns to the strip at index 0.
                back || up -> moveFocus(TvFocusZone.AIRCRAFT_STRIP)
                else -> return false
            }
            TvFocusZone.MAP_PAN_MODE -> when {
                left || right || up || down -> {
                    // Each press pans 120 screen pixels at a fixed density of 1.5; left gives a
                    // positive dx, which moves the camera west, and up a positive dy, which moves
                    // it north.
                    val step = 120f
                    val (lat, lon) = MapTileClient.panCameraByScreenDelta(
                        cameraLat.doubleValue, cameraLon.doubleValue, cameraZoom,
                        if (left) step else if (right) -step else 0f, if (up) step else if (down) -step else 0f, 1.5f,
                    )
                    userHasPannedMap.value = true
                    cameraLat.doubleValue = lat
                    cameraLon.doubleValue = lon
                }
                // Enter zooms in one level per press and stops at 15.5.
                enter -> cameraZoom = (cameraZoom + 1.0).coerceAtMost(15.5)
                back -> moveFocus(TvFocusZone.AIRCRAFT_STRIP)
                else -> return false
            }
            TvFocusZone.FLIGHT_FINDER -> when {
                enter -> runSearch()
                // Leaving the finder returns to the top bar on the finder's own index.
                back || down -> moveFocus(TvFocusZone.TOP_BAR, tabs.size)
                else -> return false
            }
            // The drawer's walk: its fields, the map style chips, then the actions.
            TvFocusZone.DRAWER_MODAL -> when {
                // While typing, keys but Back reach the field, whose Enter submits it.
                tvTyping -> if (back) tvTyping = false else return false
                // Drawer walk: indices below DRAWER_FIELDS are the fields, then one per map style,
                // then the actions.
                up -> tvIndex = (tvIndex - 1).coerceAtLeast(0)
                // The bound is the last action; e.g. four fields, four styles and seven actions
                // stop at 14.
                down -> tvIndex = (tvIndex + 1).coerceAtMost(DRAWER_FIELDS + MapStyle.entries.size + drawerActions.size - 1)
                enter -> when {
                    // Enter on a field starts typing; the focus effect below then moves real focus
                    // into that field.
                    tvIndex < DRAWER_FIELDS -> tvTyping = true
                    tvIndex < DRAWER_FIELDS + MapStyle.entries.size -> mapStyle = MapStyle.entries[tvIndex - DRAWER_FIELDS]
                    else -> drawerActions.getOrNull(tvIndex - DRAWER_FIELDS - MapStyle.entries.size)?.second?.invoke()
                }
                // Closing returns focus to the ☰ button at tabs.size + 1.
                back -> { drawerOpen = false; moveFocus(TvFocusZone.TOP_BAR, tabs.size + 1) }
                else -> return false
            }
        }
        // Each handled key is consumed; a key a zone does not handle returns false above and
        // passes on.
        return true
    }

    // On TV the whole layout holds focus, so every D-pad key reaches onTvKey.
    val rootFocus = remember { FocusRequester() }
    // The flight finder zone hands focus to the search field, so the TV's keyboard types into it.
    val searchFocus = remember { FocusRequester() }
    val finderFocused = tvZone == TvFocusZone.FLIGHT_FINDER
    // One requester per drawer field, in the order of the walk's first DRAWER_FIELDS indices.
    val drawerFieldFocus = remember { List(DRAWER_FIELDS) { FocusRequester() } }
    LaunchedEffect(isTelevision, finderFocused, tvTyping) {
        // Reruns when the finder gains or loses the zone or typing starts or stops. Typing only
        // starts with tvIndex below DRAWER_FIELDS, and while typing every key but Back passes to
        // the field, so the index names a field.
        if (isTelevision) (if (finderFocused) searchFocus else if (tvTyping) drawerFieldFocus[tvIndex] else rootFocus).requestFocus()
    }
    // Preview events reach this handler before children; only KeyDown on TV goes to onTvKey, and a
    // true result stops the event.
    Column(
        Modifier.fillMaxSize().background(Color(0xFF050911)).onPreviewKeyEvent { event ->
            isTelevision && event.type == KeyEventType.KeyDown && onTvKey(event.key)
        }.focusRequester(rootFocus).focusable(isTelevision),
    ) {
        // Top bar: the tabs, then the flight finder and the drawer.
        Row(Modifier.fillMaxWidth().background(PanelBg).padding(4.dp)) {
            // Tab chip i carries top bar index i, matching onTvKey.
            GalmevelTab.entries.forEachIndexed { i, tab ->
                Chip(tab.label, selected = activeTab == tab, focused = focused(TvFocusZone.TOP_BAR, i)) { activeTab = tab }
            }
        }
        Row(Modifier.fillMaxWidth().background(PanelBg).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Marked both while the top bar index rests on the finder and while the finder zone
            // holds focus.
            Box(
                Modifier.weight(1f).padding(horizontal = 6.dp)
                    .border(1.dp, if (focused(TvFocusZone.TOP_BAR, GalmevelTab.entries.size) || (isTelevision && tvZone == TvFocusZone.FLIGHT_FINDER)) FocusMark else TacticalCyan.copy(alpha = 0.5f))
                    .padding(6.dp),
            ) {
                BasicTextField(
                    searchQuery, { searchQuery = it }, singleLine = true,
                    textStyle = TextStyle(Color.White, 13.sp, fontFamily = FontFamily.Monospace), cursorBrush = SolidColor(TacticalCyan),
                    modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                    decorationBox = { inner -> if (searchQuery.isEmpty()) Label("Callsign, registration or hex", Color.Gray); inner() },
                )
            }
            // FIND has no TV index; on TV, Enter in the finder zone runs the search.
            Chip("FIND", focused = false) { runSearch() }
            // The ☰ chip is top bar index tabs.size + 1, matching onTvKey.
            Chip("☰", selected = drawerOpen, focused = focused(TvFocusZone.TOP_BAR, GalmevelTab.entries.size + 1)) { drawerOpen = !drawerOpen }
        }
        val banner = passkeyStatusBanner.value
        // Shown only when the update check reports a newer version.
        updateStatus?.takeIf { it.isUpdateAvailable }?.let {
            Label("⬆ Update ${it.remoteVersionName} available · ${it.releaseNotes} · ${it.installPageUrl}", FocusMark, Modifier.fillMaxWidth().background(PanelBg).padding(6.dp))
        }
        if (banner != null) Label(banner, AcousticEmerald, Modifier.fillMaxWidth().background(PanelBg).padding(6.dp))
        searchStatus?.let { Label(it, TacticalCyan, Modifier.fillMaxWidth().background(PanelBg).padding(6.dp)) }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (activeTab) {
                GalmevelTab.RADAR -> Box(Modifier.fillMaxSize()) {
                    // Gets the camera, the displayed list and the animation values on each
                    // recomposition and reports taps, clears and gestures through callbacks; a
                    // gesture marks the map as panned, so observer moves stop re-centring it.
                    RadarCanvas(
                        observer = observer,
                        cameraLat = cameraLat.doubleValue,
                        cameraLon = cameraLon.doubleValue,
                        cameraZoom = cameraZoom,
                        mapStyle = mapStyle,
                        mapTileClient = mapTileClient,
                        showWeatherRadar = showWeatherRadar,
                        weatherSnapshot = weatherSnapshot,
                        aircraftList = displayed,
                        selectedHex = selectedHex.value,
                        previewHex = if (isTelevision && tvZone == TvFocusZone.AIRCRAFT_STRIP) stripList.getOrNull(tvIndex)?.raw?.hex else null,
                        trackedFlightTelemetry = trackedFlightTelemetry,
                        selectedRouteOrigin = FlightSearchClient.resolveOriginAirport(selectedRouteInfo.value),
                        selectedRouteDestination = FlightSearchClient.resolveDestinationAirport(selectedRouteInfo.value),
                        selectedFlightTrail = selectedFlightTrail.value.filterNotNull(),
                        cockpitHudEnabled = cockpitHudEnabled && selected != null,
                        pilotCameraMode = pilotCameraMode,
                        externalLookYawDeg = 0f,
                        externalLookPitchDeg = 0f,
                        externalFovZoom = 1f,
                        selectedAvionics = selectedAvionics,
                        flyInProgress = flyIn.value,
                        elapsedSecondsSincePoll = elapsedSecondsSincePoll,
                        radarSweepAngleDeg = radarSweepAngleDeg,
                        onSelectAircraft = { hex -> displayed.firstOrNull { it.raw.hex == hex }?.let { select(it) } },
                        onClearSelection = { selectedHex.value = null; cockpitHudEnabled = false },
                        onPanAndZoom = { lat, lon, zoom ->
                            userHasPannedMap.value = true
                            cameraLat.doubleValue = lat
                            cameraLon.doubleValue = lon
                            cameraZoom = zoom
                        },
                        modifier = Modifier.fillMaxSize().semantics { contentDescription = "Live radar map" }
                            .border(2.dp, if (isTelevision && tvZone == TvFocusZone.MAP_PAN_MODE) FocusMark else Color.Transparent),
                    )
                    Column(Modifier.align(Alignment.TopStart).padding(6.dp)) {
                        // Aircraft are counted from displayed without vessels, vessels from ships.
                        Label(
                            lastPoll?.let { "${it.sourceName} · ${it.latencyMs} ms · ${displayed.count { a -> !a.raw.isMaritimeVessel }} aircraft · ${ships.size} vessels" + (it.errorMessage?.let { e -> " · $e" } ?: "") }
                                ?: "Polling live traffic…",
                            TacticalCyan, Modifier.background(PanelBg).padding(4.dp),
                        )
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale.
                        Label("CAM ${"%.4f, %.4f".format(Locale.US, cameraLat.doubleValue, cameraLon.doubleValue)} · Z${"%.1f".format(Locale.US, cameraZoom)} · ${mapStyle.label}", Color.LightGray, Modifier.background(PanelBg).padding(4.dp))
                        weatherSnapshot?.let { Label("WX ${it.primarySummary}", AcousticEmerald, Modifier.background(PanelBg).padding(4.dp)) }
                        trackedFlightTelemetry?.let {
                            Label("TRACK ${it.resolvedCallsign} · ${it.originAirport?.iata ?: "?"}→${it.destinationAirport.iata} · ${(it.routeProgressFraction * 100).toInt()}% · ETA ${it.etaMinutes}m (${it.etaClockFormatted})", FocusMark, Modifier.background(PanelBg).padding(4.dp))
                        }
                        Row {
                            // These chips carry top bar indices from tabs.size + 2. A style chip
                            // lights when it equals mapStyle; past the styles getOrNull is null,
                            // so the weather chip lights with showWeatherRadar.
                            tabChips.forEachIndexed { i, (label, action) ->
                                val on = MapStyle.entries.getOrNull(i)?.let { it == mapStyle } ?: showWeatherRadar
                                Chip(label, selected = on, focused = focused(TvFocusZone.TOP_BAR, GalmevelTab.entries.size + 2 + i)) { action() }
                            }
                        }
                    }
                    Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()) {
                        if (selected != null) {
                            // Shown only while the selected hex matches an aircraft in the latest
                            // list.
                            AircraftCard(
                                selected, selectedAvionics, selectedRouteInfo.value, selectedPhotoMeta.value, selectedPhotoBitmap.value, vesselDetails,
                                atcLine = atcTick.let { if (atcPlayer.isPlaying) "📻 ${atcPlayer.activeFrequencyLabel} · ${atcPlayer.activeTranscriptLine}" else null },
                                actions = cardActions,
                                focusedAction = if (isTelevision && tvZone == TvFocusZone.FLIGHT_DECK_CARD) tvIndex else -1,
                            )
                        }
                        LazyRow(Modifier.fillMaxWidth().background(PanelBg).padding(4.dp)) {
                            // Items are keyed by hex, so a row keeps its identity as the sorted
                            // order shifts between polls.
                            items(
                                stripList.size,
                                IndexedItemKey({ (it as EnrichedAircraft).raw.hex }, stripList),
                                IndexedContentType(NoContentType, stripList),
                            ) { i ->
                                val item = stripList[i]
                                val isSel = item.raw.hex == selectedHex.value
                                // Border precedence: TV focus, then selection, then the aircraft's
                                // own colour faded.
                                Column(
                                    Modifier.padding(3.dp).width(150.dp)
                                        .border(if (focused(TvFocusZone.AIRCRAFT_STRIP, i)) 2.dp else 1.dp, if (focused(TvFocusZone.AIRCRAFT_STRIP, i)) FocusMark else if (isSel) TacticalCyan else resolveAircraftColor(item).copy(alpha = 0.4f))
                                        .clickable { select(item) }.padding(4.dp),
                                ) {
                                    Label(item.displayTitle, resolveAircraftColor(item), weight = FontWeight.Bold)
                                    Label("${item.species.typeCode} · ${"%.1f".format(Locale.US, item.acoustic.horizontalDistanceNm)} NM ${item.acoustic.cardinalDirection}", Color.White)
                                    Label("${item.raw.altBaroFeet} ft · ${item.acoustic.estimatedGroundDba.toInt()} dBA", Color.LightGray)
                                    if (item.interest.isInteresting) Label(item.interest.primaryBadge, FocusMark)
                                }
                            }
                        }
                    }
                }
                // SKYDEX gets both list states, one per column, so the TV's scroll keys move both
                // lists.
                GalmevelTab.SKYDEX -> SkyDexTab(persistedState.value, tabListStates)
                // Passes are re-sorted for display; the log uses the first list state, which the
                // TV's up and down keys scroll.
                GalmevelTab.HORIZON_LOG -> ListTab(persistedState.value.horizonLog.sortedWith(HorizonPassLastHeardComparator()), "No passes heard yet", tabListStates[0]) { p ->
                    Label("${p.callsign ?: p.hex} · ${p.typeName} (${p.rarity})", Color.White, weight = FontWeight.Bold)
                    Label("${timeLabel(p.lastHeardEpochMs)} · ${"%.1f".format(Locale.US, p.minDistanceNm)} NM · ${p.minAltitudeFeet} ft · ${p.peakDba.toInt()} dBA · ${p.primaryInterestBadge}", Color.LightGray)
                }
                GalmevelTab.ALERTS -> Column {
                    Row {
                        tabChips.forEachIndexed { i, (label, action) ->
                            val on = i == 1 && persistedState.value.backgroundAlertsEnabled
                            Chip(label, selected = on, focused = focused(TvFocusZone.TOP_BAR, GalmevelTab.entries.size + 2 + i)) { action() }
                        }
                    }
                    ListTab(persistedState.value.alerts.sortedWith(ApproachAlertTriggeredComparator()), "No approach alerts yet", tabListStates[0]) { a ->
                        Label(a.headline, if (a.isEmergency) EmergencyCrimson else FocusMark, weight = FontWeight.Bold)
                        Label("${timeLabel(a.triggeredAtEpochMs)} · ${"%.1f".format(Locale.US, a.distanceNm)} NM ${a.azimuthCardinal} · ${a.altitudeFeet} ft · ${a.reasons.joinToString()}", Color.LightGray)
                    }
                }
            }
            // Drawn last in the Box, so it sits over the tab content.
            if (drawerOpen) {
                // Gets the state holder itself, so its fields save from the latest value rather
                // than the one at composition.
                SettingsDrawer(
                    persistedState, activeUserProfile.value, allUserProfiles.value.size, activeGeneratedLinkCode.value, mapStyle,
                    actions = drawerActions,
                    focusedControl = if (isTelevision && tvZone == TvFocusZone.DRAWER_MODAL) tvIndex else -1,
                    fieldFocus = drawerFieldFocus,
                    onMapStyle = { mapStyle = it },
                    onCallsign = { activeUserProfile.value = passkeyAuthManager.updateCallsign(it); allUserProfiles.value = passkeyAuthManager.listProfiles() },
                    onClaimCode = { code ->
                        scope.launch(Dispatchers.IO) {
                            claimLinkCode(storage, code, passkeyAuthManager, scope, activeUserProfile, allUserProfiles, persistedState, passkeyStatusBanner)
                        }
                    },
                    onSave = { next -> persist(next) },
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }
}

/** Applies a profile: it becomes active, its user id goes into the persisted state, then a sync runs. */
internal fun switchOrApplyUserProfile(
    storage: GalmevelStorage,
    passkeyAuthManager: PasskeyAuthManager,
    coroutineScope: CoroutineScope,
    activeUserProfile: MutableState<GalmevelUserProfile>,
    allUserProfiles: MutableState<List<GalmevelUserProfile>>,
    persistedState: MutableState<PersistedGalmevelState>,
    passkeyStatusBanner: MutableState<String?>,
    nextProfile: GalmevelUserProfile,
    statusMessage: String,
) {
    // switchProfile returns the profile that is applied; that, not nextProfile, becomes active and
    // stored.
    val applied = passkeyAuthManager.switchProfile(nextProfile.userId)
    activeUserProfile.value = applied
    allUserProfiles.value = passkeyAuthManager.listProfiles()
    passkeyStatusBanner.value = statusMessage
    // The new user id goes into the state at once, before the sync returns.
    persistedState.value = persistedState.value.copy(userId = applied.userId)
    coroutineScope.launch {
        // The sync result replaces the state and is saved to the file on IO; unlike persist,
        // nothing is pushed afterwards.
        val synced = withContext(Dispatchers.IO) { syncState(storage, applied.userId, persistedState) }
        persistedState.value = synced
        withContext(Dispatchers.IO) { storage.saveState(synced) }
    }
}

/** Species, acoustics and interest for one polled aircraft, with its heading history advanced. */
private fun enrichAircraft(
    raw: RawAircraftState,
    observer: ObserverLocation,
    caughtTypes: Set<String>,
    tailCounts: Map<String, Int>,
    headingHistory: MutableMap<String, MutableList<InterestingAircraftEngine.HeadingSample>>,
    now: Long,
): EnrichedAircraft {
    // Upper-casing the hex lets history and tail counts share keys whatever case the source sends.
    val hex = raw.hex.uppercase()
    val species = AirframeCatalog.resolveSpecies(raw.typeCode, raw.description, raw.category, raw.isMilitaryFlag)
    val acoustic = AcousticPhysics.computeAcousticTelemetry(observer, raw, species)
    val samples = headingHistory.getOrPut(hex) { mutableListOf() }
    // Samples older than the circling window go first, so the turn sum covers only that window.
    samples.removeAll { now - it.timestampMs > InterestingAircraftEngine.CIRCLING_WINDOW_MS }
    val heading = raw.trackDeg
    // A sample needs a track and an airborne aircraft, and at most one is kept per timestamp, so
    // enriching an aircraft twice with one now adds one turn, not two.
    if (heading != null && !raw.isOnGround && samples.lastOrNull()?.timestampMs != now) {
        // The first sample in the window carries a delta of 0, so a newly seen aircraft starts
        // with no turn.
        val delta = samples.lastOrNull()?.let { InterestingAircraftEngine.shortestAngleDeltaDegrees(it.trackDeg, heading) } ?: 0.0
        samples.add(InterestingAircraftEngine.HeadingSample(now, heading, delta))
    }
    val turn = samples.sumOf { it.turnDeltaDeg }
    // New means the type is absent from the caught set, compared upper-case on both sides.
    val isNew = species.typeCode.uppercase() !in caughtTypes
    val interest = InterestingAircraftEngine.evaluateInterest(raw, species, acoustic, isNew, turn)
    return EnrichedAircraft(raw, species, acoustic, interest, isNew, tailCounts[hex] ?: 0, turn)
}

/** Folds passes sharing a passId the way the alert service does, newest 400 kept. */
private fun foldHorizonPasses(entries: List<HorizonPassEntry>): List<HorizonPassEntry> = entries.groupBy { it.passId }.map { (_, group) ->
    group.reduce { acc, e ->
        acc.copy(
            firstHeardEpochMs = minOf(acc.firstHeardEpochMs, e.firstHeardEpochMs),
            lastHeardEpochMs = maxOf(acc.lastHeardEpochMs, e.lastHeardEpochMs),
            minDistanceNm = minOf(acc.minDistanceNm, e.minDistanceNm),
            minAltitudeFeet = minOf(acc.minAltitudeFeet, e.minAltitudeFeet),
            peakDba = maxOf(acc.peakDba, e.peakDba),
            wasCaught = acc.wasCaught || e.wasCaught,
        )
    }
}.sortedByDescending { it.lastHeardEpochMs }.take(400)

/**
 * Formats in the device's time zone with US month names; a new formatter is built per call.
 */
private fun timeLabel(epochMs: Long) = SimpleDateFormat("MMM d h:mm a", Locale.US).format(Date(epochMs))

@Composable
private fun Label(text: String, color: Color, modifier: Modifier = Modifier, weight: FontWeight = FontWeight.Normal) {
    Text(text, modifier, color = color, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = weight)
}

@Composable
private fun Chip(text: String, selected: Boolean = false, focused: Boolean, onClick: () -> Unit) {
    // inViewWhen scrolls a focused chip into view inside a scrolling row or drawer.
    Box(
        Modifier.inViewWhen(focused).padding(2.dp).background(if (selected) TacticalCyan.copy(alpha = 0.35f) else PanelBg)
            .border(if (focused) 2.dp else 1.dp, if (focused) FocusMark else TacticalCyan.copy(alpha = 0.6f))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp),
    ) { Label(text, Color.White, weight = FontWeight.Bold) }
}

/** Scrolls the control into view when the TV's walk focuses it. */
@Composable
private fun Modifier.inViewWhen(focused: Boolean): Modifier {
    // The requester is remembered so the same one stays attached; the effect reruns only when
    // focus changes and scrolls once on gaining it.
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(focused) { if (focused) requester.bringIntoView() }
    return bringIntoViewRequester(requester)
}

@Composable
private fun <T> ListTab(items: List<T>, emptyText: String, state: LazyListState, row: @Composable (T) -> Unit) {
    // The empty text sits above the LazyColumn, which still fills the rest of the space.
    if (items.isEmpty()) Label(emptyText, Color.Gray, Modifier.padding(12.dp))
    LazyColumn(Modifier.fillMaxSize().padding(6.dp), state) {
        // Rows are indexed by position without keys.
        items(items.size) { i -> Column(Modifier.fillMaxWidth().padding(vertical = 3.dp).background(PanelBg).padding(6.dp)) { row(items[i]) } }
    }
}

@Composable
private fun AircraftCard(
    item: EnrichedAircraft,
    avionics: galmevel.radar.domain.EnthusiastAvionicsTelemetry?,
    route: FlightRouteInfo?,
    photo: AircraftPhotoMetadata?,
    bitmap: ImageBitmap?,
    vessel: EnrichedVesselClickInfo?,
    atcLine: String?,
    actions: List<Pair<String, () -> Unit>>,
    focusedAction: Int,
) {
    Row(Modifier.fillMaxWidth().background(PanelBg).border(1.dp, TacticalCyan).padding(6.dp)) {
        // The photographer doubles as the image's content description.
        if (bitmap != null) Image(bitmap, photo?.photographer, Modifier.size(96.dp, 64.dp).padding(end = 6.dp))
        Column(Modifier.weight(1f)) {
            Label("${item.displayTitle} · ${item.species.name} · ${item.species.rarity.displayName}", resolveAircraftColor(item), weight = FontWeight.Bold)
            Label("${item.raw.altBaroFeet} ft · ${item.raw.groundSpeedKnots.toInt()} kt · ${item.acoustic.estimatedGroundDba.toInt()} dBA · sound lag ${"%.1f".format(Locale.US, item.acoustic.soundLagSeconds)} s · ${item.interest.summary}", Color.White)
            route?.let { Label("ROUTE ${it.originIata ?: "?"} ${it.originName ?: ""} → ${it.destinationIata ?: "?"} ${it.destinationName ?: ""} ${it.airlineName ?: ""}", TacticalCyan) }
            photo?.let { Label("📷 ${it.photographer}", Color.LightGray) }
            vessel?.let { Label("⚓ ${it.name} · ${it.vesselType} · ${it.country} · ${it.sogKnots} kn → ${it.destination} · ${it.lengthMeters}×${it.beamMeters} m", TacticalCyan) }
            avionics?.let {
                Label("OAT ${it.outsideAirTempCelsius}°C · M${"%.2f".format(Locale.US, it.estimatedMach)}${if (it.contrailActive) " · CONTRAIL" else ""} · Doppler ${it.dopplerDescription} · bank ${it.bankAngleDeg.toInt()}° · ${"%.2f".format(Locale.US, it.gLoad)} g", Color.White)
                Label("SQUAWK ${it.squawkMeaning} · ${it.vhfFrequencyLabel} · ${it.pilotWindowCallout}", Color.LightGray)
            }
            atcLine?.let { Label(it, AcousticEmerald) }
            // Chip i is focused when it equals focusedAction, which is -1 outside the card zone,
            // so no chip is marked there.
            FlowRow { actions.forEachIndexed { i, (label, action) -> Chip(label, focused = i == focusedAction) { action() } } }
        }
    }
}

@Composable
private fun SkyDexTab(state: PersistedGalmevelState, listStates: List<LazyListState>) {
    val groups = SkyDexCatchGrouping(state.catches).fold(emptyList<galmevel.radar.domain.SkyDexCatch>()) { acc, c -> acc + c }
    // Upper-cased so the species list matches catches whatever case either uses.
    val caughtTypes = state.catches.map { it.typeCode.uppercase() }.toSet()
    val species = AirframeCatalog.allCuratedSpecies()
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            ListTab(groups.entries.toList(), "No catches yet: select an aircraft and press CATCH", listStates[0]) { (hex, catches) ->
                val first = catches.first()
                Label("${first.registration ?: first.callsign ?: hex} · ${first.typeName} (${first.rarity}) ×${catches.size}", FocusMark, weight = FontWeight.Bold)
                Label("${catches.sumOf { it.xpEarned }} XP · ${catches.flatMap { it.badges }.distinct().joinToString()} · ${first.observerLabel}", Color.LightGray)
            }
        }
        Box(Modifier.weight(1f)) {
            ListTab(species, "", listStates[1]) { s ->
                val caught = s.typeCode.uppercase() in caughtTypes
                Label("${if (caught) "✓" else "·"} ${s.typeCode} ${s.name} · ${s.rarity.displayName}", if (caught) AcousticEmerald else Color.Gray)
            }
        }
    }
}

@Composable
private fun SettingsDrawer(
    persistedState: MutableState<PersistedGalmevelState>,
    profile: GalmevelUserProfile,
    profileCount: Int,
    linkCode: String?,
    mapStyle: MapStyle,
    actions: List<Pair<String, () -> Unit>>,
    focusedControl: Int,
    fieldFocus: List<FocusRequester>,
    onMapStyle: (MapStyle) -> Unit,
    onCallsign: (String) -> Unit,
    onClaimCode: (String) -> Unit,
    onSave: (PersistedGalmevelState) -> Unit,
    modifier: Modifier,
) {
    val state = persistedState.value
    // Keyed by user id, so a profile switch resets the callsign field; the other fields keep their
    // typed text.
    var callsign by remember(profile.userId) { mutableStateOf(profile.callsign) }
    var code by remember { mutableStateOf("") }
    // Initial text comes from the state once; later saves do not overwrite what is typed.
    var workerUrl by remember { mutableStateOf(state.workerUrl) }
    var home by remember { mutableStateOf("${state.observer.lat}, ${state.observer.lon}, ${state.observer.label}") }
    var status by remember { mutableStateOf<String?>(null) }
    Column(modifier.width(360.dp).background(Color(0xF2081420)).border(1.dp, TacticalCyan).verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label("PROFILE ${profile.callsign} · ${profile.userId} · ${profileCount} on this device", TacticalCyan, weight = FontWeight.Bold)
        linkCode?.let { Label("Link code: $it", FocusMark, weight = FontWeight.Bold) }
        Field("Callsign", callsign, { callsign = it }, fieldFocus[0], focusedControl == 0) { onCallsign(callsign) }
        Field("Enter a link code", code, { code = it }, fieldFocus[1], focusedControl == 1) { if (code.isNotBlank()) onClaimCode(code.trim()) }
        Field("Worker URL", workerUrl, { workerUrl = it }, fieldFocus[2], focusedControl == 2) {
            // A blank URL is refused; otherwise the trimmed URL is saved through onSave.
            if (workerUrl.isBlank()) status = "Worker URL can't be blank" else {
                onSave(persistedState.value.copy(workerUrl = workerUrl.trim()))
                status = "Worker URL saved"
            }
        }
        Field("Home: lat, lon, label", home, { home = it }, fieldFocus[3], focusedControl == 3) {
            // '10, 20, Ridge, East' gives lat 10, lon 20 and label 'Ridge, East', since the parts
            // after the second comma are joined again with ', '.
            val parts = home.split(",").map { it.trim() }
            val lat = parts.getOrNull(0)?.toDoubleOrNull()
            val lon = parts.getOrNull(1)?.toDoubleOrNull()
            // Both coordinates must parse and lie in range; a missing label becomes 'Home'.
            if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) status = "Home needs a latitude and longitude" else {
                onSave(persistedState.value.copy(observer = ObserverLocation(lat, lon, label = parts.drop(2).joinToString(", ").ifBlank { "Home" })))
                status = "Home saved"
            }
        }
        status?.let { Label(it, FocusMark) }
        // Style chips follow the fields in the TV index, and actions follow the styles, matching
        // onTvKey's drawer walk.
        Row { MapStyle.entries.forEachIndexed { i, style -> Chip(style.shortLabel, selected = style == mapStyle, focused = focusedControl == DRAWER_FIELDS + i) { onMapStyle(style) } } }
        actions.forEachIndexed { i, (label, action) -> Chip(label, focused = focusedControl == DRAWER_FIELDS + MapStyle.entries.size + i) { action() } }
        Label("v${BuildConfig.VERSION_NAME}", Color.Gray)
    }
}

@Composable
private fun Field(label: String, value: String, onValue: (String) -> Unit, focus: FocusRequester, focused: Boolean, onSubmit: () -> Unit) {
    Row(Modifier.inViewWhen(focused), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Label(label, Color.Gray)
            BasicTextField(
                value, onValue, singleLine = true,
                textStyle = TextStyle(Color.White, 13.sp, fontFamily = FontFamily.Monospace), cursorBrush = SolidColor(TacticalCyan),
                modifier = Modifier.fillMaxWidth().border(if (focused) 2.dp else 1.dp, if (focused) FocusMark else TacticalCyan.copy(alpha = 0.5f))
                    .padding(4.dp).height(18.dp).focusRequester(focus).onPreviewKeyEvent {
                        // On TV, Enter while typing submits the field as its OK does.
                        val submit = focused && it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.DirectionCenter)
                        // Returning true consumes the key, so the field does not also handle this
                        // Enter.
                        if (submit) onSubmit()
                        submit
                    },
            )
        }
        // OK submits by touch and has no TV index of its own.
        Chip("OK", focused = false, onClick = onSubmit)
    }
}
