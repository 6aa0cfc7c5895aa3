package galmevel.radar.domain

// Observer at SJU; aircraft are placed due north (negative metres: south) of it.
val observer = ObserverLocation(18.4394, -66.0018, 48.0)

fun north(m: Double) = observer.lat + Math.toDegrees(m / AcousticPhysics.EARTH_RADIUS_METERS)

fun raw(m: Double, alt: Int = 10000, gs: Double = 200.0, roc: Int = 0, squawk: String? = null,
        callsign: String? = null, flags: Int = 0, ground: Boolean = false, hex: String = "a1b2c3") =
    RawAircraftState(hex, callsign, null, null, null, null, north(m), observer.lon, alt, ground, gs, 0.0,
        roc, squawk, null, flags, 0.0)

// Enriched the way the radar poll does it: species, acoustics, then interest.
fun enrich(r: RawAircraftState, type: String = "B738", isNew: Boolean = false, turn: Double = 0.0): EnrichedAircraft {
    val s = AirframeCatalog.resolveSpecies(type, null, null, r.isMilitaryFlag)
    val a = AcousticPhysics.computeAcousticTelemetry(observer, r, s)
    return EnrichedAircraft(r, s, a, InterestingAircraftEngine.evaluateInterest(r, s, a, isNew, turn), isNew, 0, turn)
}
