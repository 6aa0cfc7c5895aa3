/*
 * Runs a background scanner that, every 15 seconds, polls live aircraft around the device and
 * decides which ones deserve an approach alert. A sticky foreground service owns one daemon worker
 * thread. On each pass the thread loads persisted state and resolves the observer position from
 * the newest permitted fix. It then enriches each aircraft with species, acoustic and interest
 * data and records horizon passes and alerts. New results are merged into storage and pushed to a
 * worker URL, and the status notification is refreshed. The in-memory cooldown map and heading
 * history live as long as the service instance and are touched only by the worker thread.
 */
package galmevel.radar.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.IBinder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import galmevel.radar.data.AdsbClient
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeCatalog
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.HorizonPassEntry
import galmevel.radar.domain.InterestingAircraftEngine
import galmevel.radar.domain.ObserverLocation

/**
 * Started service with no binding; a start intent carrying ACTION_STOP shuts it down, and any
 * other start ensures the scanner thread is running.
 */
class GalmevelAlertService : Service() {
    companion object {
        private const val FOREGROUND_NOTIFICATION_ID = 4100
        const val ACTION_STOP = "galmevel.radar.action.STOP_SERVICE"
        private const val SCAN_INTERVAL_MS = 15_000L
        private const val MAX_ALERT_DISTANCE_NM = 22.0
    }

    private var workerThread: Thread? = null
    @Volatile private var running = false
    /**
     * Keyed by uppercase ICAO hex, each value holds the epoch ms of that aircraft's newest alert
     * and whether it was an emergency; shouldTriggerAlert reads it to apply cooldowns.
     */
    private val lastAlertByHex = mutableMapOf<String, Pair<Long, Boolean>>()
    /**
     * Per-aircraft heading samples whose summed turn deltas feed circling detection; an entry is
     * created on first sight of a hex.
     */
    private val headingHistory = mutableMapOf<String, MutableList<InterestingAircraftEngine.HeadingSample>>()

    override fun onCreate() {
        super.onCreate()
        GalmevelNotifications.ensureChannels(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Repeated start commands only refresh the foreground notification, because the running flag
     * keeps a second worker from being created.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Failures to enter the foreground are swallowed, so the scanner still starts even if
        // startForeground throws.
        try {
            val startNote = "Scanning 25 NM perimeter for approaching interesting aircraft…"
            val startNotification = GalmevelNotifications.buildForegroundWatchNotification(this, startNote)
            startForeground(FOREGROUND_NOTIFICATION_ID, startNotification)
        } catch (_: Exception) {
        }

        // running is volatile so the worker sees the false written by onDestroy and leaves its
        // loop.
        if (!running) {
            running = true
            val storage = GalmevelStorage(filesDir)
            val client = AdsbClient()
            val timeFormat = SimpleDateFormat("h:mm a", Locale.US)

            workerThread = Thread {
                while (running) {
                    try {
                        val state = storage.loadState()

                        // Seed alert cooldowns from persisted alerts so they are not retriggered
                        state.alerts.forEach { persistedAlert ->
                            val hexKey = persistedAlert.hex.uppercase()
                            val existing = lastAlertByHex[hexKey]
                            // The newer timestamp wins, so a restart cannot shorten a cooldown:
                            // with 1000 in memory and a persisted alert at 900, the entry stays at
                            // 1000.
                            if (existing == null || persistedAlert.triggeredAtEpochMs > existing.first) {
                                lastAlertByHex[hexKey] = Pair(persistedAlert.triggeredAtEpochMs, persistedAlert.isEmergency)
                            }
                        }

                        // Poll aircraft within 25 NM of the current location
                        val deviceLocation = resolveLatestDeviceLocation(state.observer)
                        val payload = client.fetchRadarSlice(deviceLocation, 25.0, includeDemoTraffic = false)

                        // Type codes already caught, upper-cased so the isNewSpecies check ignores
                        // case.
                        val catchesSet = state.catches.map { it.typeCode.uppercase() }.toHashSet()
                        // Number of catches per tail, e.g. two catches of hex abc123 map "ABC123"
                        // to 2; a tail that was never caught falls back to 0 below.
                        val tailCountMap = state.catches
                            .groupingBy { it.hex.uppercase() }
                            .eachCount()

                        val currentTimeMs = System.currentTimeMillis()
                        val newAlertsList = mutableListOf<ApproachAlert>()
                        val newHorizonEntries = mutableListOf<HorizonPassEntry>()
                        var notableCount = 0

                        payload.aircraft.forEach { liveAircraft ->
                            val icaoHex = liveAircraft.hex.uppercase()
                            val identity = AirframeCatalog.resolveSpecies(
                                liveAircraft.typeCode,
                                liveAircraft.description,
                                liveAircraft.category,
                                liveAircraft.isMilitaryFlag
                            )

                            val acoustic = AcousticPhysics.computeAcousticTelemetry(deviceLocation, liveAircraft, identity)

                            // Keep only the last 3 minutes of heading samples
                            val samples = headingHistory.getOrPut(icaoHex) { mutableListOf() }
                            // Samples are dropped by age against the current scan time, so an
                            // aircraft that vanishes and returns later starts with an empty or
                            // shortened history.
                            samples.removeAll { currentTimeMs - it.timestampMs > InterestingAircraftEngine.CIRCLING_WINDOW_MS }

                            val newHeading = liveAircraft.trackDeg
                            // Only airborne aircraft reporting a track add samples; the first
                            // retained sample gets delta 0 because there is nothing earlier to
                            // compare against.
                            if (newHeading != null && !liveAircraft.isOnGround) {
                                val prevHeading = samples.lastOrNull()?.trackDeg
                                val delta = if (prevHeading != null) {
                                    InterestingAircraftEngine.shortestAngleDeltaDegrees(prevHeading, newHeading)
                                } else 0.0

                                samples.add(InterestingAircraftEngine.HeadingSample(currentTimeMs, newHeading, delta))
                            }

                            // If the shortest-angle helper yields +20 from 350 to 10 and +30 from
                            // 10 to 40, then headings 350, 10, 40 sum to 0+20+30 = 50 degrees of
                            // turn.
                            val cumulativeTurnSum = samples.sumOf { it.turnDeltaDeg }

                            val isNewSpecies = !catchesSet.contains(identity.typeCode.uppercase())
                            val interest = InterestingAircraftEngine.evaluateInterest(
                                raw = liveAircraft,
                                species = identity,
                                acoustic = acoustic,
                                isNewSpecies = isNewSpecies,
                                cumulativeTurnDegrees = cumulativeTurnSum
                            )

                            if (interest.isInteresting) notableCount++

                            val enrichedAircraft = EnrichedAircraft(
                                raw = liveAircraft,
                                species = identity,
                                acoustic = acoustic,
                                interest = interest,
                                isNewSpecies = isNewSpecies,
                                tailCatchCount = tailCountMap[icaoHex] ?: 0,
                                cumulativeTurnDegrees = cumulativeTurnSum
                            )

                            // Record a horizon pass, bucketed into 30-minute windows
                            if (acoustic.isWithinAcousticHorizon) {
                                // Integer division by 1,800,000 ms gives a 30-minute bucket
                                // number: 5,399,999 ms and 3,600,000 ms both give 2, while
                                // 5,400,000 gives 3. Hearings of one tail within a bucket
                                // therefore share a passId and are merged below.
                                val passTimeWindow = currentTimeMs / 1_800_000L
                                val passId = "${icaoHex.lowercase()}-$passTimeWindow"
                                newHorizonEntries.add(
                                    HorizonPassEntry(
                                        passId = passId,
                                        hex = icaoHex,
                                        callsign = liveAircraft.callsign,
                                        registration = liveAircraft.registration,
                                        typeCode = identity.typeCode,
                                        typeName = identity.name,
                                        rarity = identity.rarity.name,
                                        firstHeardEpochMs = currentTimeMs,
                                        lastHeardEpochMs = currentTimeMs,
                                        minDistanceNm = acoustic.horizontalDistanceNm,
                                        minAltitudeFeet = liveAircraft.altBaroFeet,
                                        peakDba = acoustic.estimatedGroundDba,
                                        primaryInterestBadge = interest.primaryBadge,
                                        wasCaught = (tailCountMap[icaoHex] ?: 0) > 0
                                    )
                                )
                            }

                            // Post an approach alert when the engine decides one is due
                            val shouldAlert = InterestingAircraftEngine.shouldTriggerAlert(
                                aircraft = enrichedAircraft,
                                nowEpochMs = currentTimeMs,
                                lastAlertByHex = lastAlertByHex,
                                maxAlertDistanceNm = MAX_ALERT_DISTANCE_NM
                            )

                            if (shouldAlert) {
                                val generatedAlert = InterestingAircraftEngine.buildApproachAlert(enrichedAircraft, currentTimeMs)
                                // The cooldown is recorded at once, so the next scan's
                                // shouldTriggerAlert sees this alert even before the state is
                                // saved.
                                lastAlertByHex[icaoHex] = Pair(currentTimeMs, generatedAlert.isEmergency)
                                newAlertsList.add(generatedAlert)

                                GalmevelNotifications.postApproachAlert(this, generatedAlert)
                            }
                        }

                        // Merge and persist new entries, then push new passes to the worker
                        if (newAlertsList.isNotEmpty() || newHorizonEntries.isNotEmpty()) {
                            // Entries sharing a passId fold into one: first/last heard widen,
                            // distance and altitude take the minimum, dBA takes the peak, and
                            // caught is OR-ed. Other fields stay from the first entry, which is
                            // the stored one because state.horizonLog comes first. Only the 400
                            // most recently heard passes are kept.
                            val mergedHorizonLog = (state.horizonLog + newHorizonEntries)
                                .groupBy { it.passId }
                                .map { (_, passesGroup) ->
                                    passesGroup.reduce { acc, entry ->
                                        acc.copy(
                                            firstHeardEpochMs = minOf(acc.firstHeardEpochMs, entry.firstHeardEpochMs),
                                            lastHeardEpochMs = maxOf(acc.lastHeardEpochMs, entry.lastHeardEpochMs),
                                            minDistanceNm = minOf(acc.minDistanceNm, entry.minDistanceNm),
                                            minAltitudeFeet = minOf(acc.minAltitudeFeet, entry.minAltitudeFeet),
                                            peakDba = maxOf(acc.peakDba, entry.peakDba),
                                            wasCaught = acc.wasCaught || entry.wasCaught
                                        )
                                    }
                                }.sortedByDescending { it.lastHeardEpochMs }.take(400)

                            // New alerts are placed first so distinctBy keeps them over stored
                            // ones with the same alertId; the list is capped at the 150 newest.
                            val mergedAlertsStore = (newAlertsList + state.alerts)
                                .distinctBy { it.alertId }
                                .sortedByDescending { it.triggeredAtEpochMs }
                                .take(150)

                            // The observer location is saved only when this scan produced
                            // something new.
                            val updatedState = state.copy(
                                observer = deviceLocation,
                                horizonLog = mergedHorizonLog,
                                alerts = mergedAlertsStore
                            )
                            storage.saveState(updatedState)

                            if (newHorizonEntries.isNotEmpty()) {
                                // Only this scan's raw entries are pushed, not the merged log.
                                storage.pushHorizonPassesToWorker(updatedState.workerUrl, newHorizonEntries)
                            }
                        }

                        // Update the foreground notification status line
                        val baseAirport = FlightSearchClient.findNearestAirport(deviceLocation.lat, deviceLocation.lon)
                        // The status line uses the nearest airport's IATA code, the aircraft
                        // count, the count of interesting aircraft and the local time, e.g. "SFO
                        // 25 NM Watch · 12 airborne (3 notable) · 4:05 PM".
                        val dynamicStatus = "${baseAirport.iata} 25 NM Watch · ${payload.aircraft.size} airborne ($notableCount notable) · ${timeFormat.format(Date(currentTimeMs))}"

                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        notificationManager?.notify(FOREGROUND_NOTIFICATION_ID, GalmevelNotifications.buildForegroundWatchNotification(this, dynamicStatus))
                    } catch (_: Exception) {
                        // Ignore failures; the next scan retries
                    }

                    // The sleep sits outside the scan's try, so an interrupt from onDestroy during
                    // the wait ends the loop instead of being swallowed.
                    try {
                        Thread.sleep(SCAN_INTERVAL_MS)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }.apply {
                // As a daemon thread it does not keep the process alive on its own.
                isDaemon = true
                name = "GalmevelBackgroundScanner"
                start()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // spins up a new worker.
        return START_STICKY
    }

    /**
     * Returns the freshest last-known device fix, rounded, or the given fallback when permissions,
     * the location manager or any fix are unavailable or a call throws.
     */
    private fun resolveLatestDeviceLocation(fallback: ObserverLocation): ObserverLocation {
        val fineGranted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!fineGranted && !coarseGranted) return fallback

        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return fallback
            // The GPS provider is queried only with fine permission, while the network provider is
            // tried under either grant.
            val lastGps = if (fineGranted) locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
            val lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            val resolvedMeasurement = when {
                // When both fixes exist, the one with the later timestamp wins, with ties going to
                // GPS.
                lastGps != null && lastNet != null -> if (lastGps.time >= lastNet.time) lastGps else lastNet
                lastGps != null -> lastGps
                else -> lastNet
            } ?: return fallback

            // Coordinates are rounded to three decimals, e.g. 37.61894 becomes
            // round(37618.94)/1000 = 37.619. Identical rounded positions give identical labels.
            val roundedLat = kotlin.math.round(resolvedMeasurement.latitude * 1000.0) / 1000.0
            val roundedLon = kotlin.math.round(resolvedMeasurement.longitude * 1000.0) / 1000.0
            val nearestAirport = FlightSearchClient.findNearestAirport(roundedLat, roundedLon)

            ObserverLocation(
                lat = roundedLat,
                lon = roundedLon,
                altitudeMeters = if (resolvedMeasurement.hasAltitude()) {
                    // Altitude is rounded to whole meters and clamped so negative readings become
                    // 0; fixes without altitude keep the fallback's value.
                    kotlin.math.round(resolvedMeasurement.altitude).coerceAtLeast(0.0)
                } else fallback.altitudeMeters,
                label = "Live GPS · ${nearestAirport.iata} (${roundedLat}, ${roundedLon})",
                isLiveGps = true
            )
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Clearing the flag and interrupting the thread stops the loop either at its next check or
     * during its sleep; the cooldown and heading maps are discarded with the instance.
     */
    override fun onDestroy() {
        running = false
        workerThread?.interrupt()
        workerThread = null
        super.onDestroy()
    }
}
