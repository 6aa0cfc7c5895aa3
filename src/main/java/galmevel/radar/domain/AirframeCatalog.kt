/*
 * Maps aircraft and vessel type codes to SpeciesEntry records and scores radar catches for a
 * collection game. A fixed list of curated entries, grouped from MYTHIC down to COMMON, is indexed
 * once by upper-cased type code. resolveSpecies returns the curated entry on an exact code match;
 * otherwise it builds one from the code, description, category and military flag, choosing the
 * silhouette first and deriving rarity and base noise from it. evaluateCatch reads the species
 * carried on an EnrichedAircraft, adds flat XP bonuses and badges for each condition it meets, and
 * packages the result with position, acoustic, photo and route data into a SkyDexCatch. The object
 * holds no mutable state: the caller passes in the set of caught types and the prior catch count
 * for the airframe.
 */
package galmevel.radar.domain

/**
 * Master aviation taxonomy & catalog database.
 * Translates raw transponder type codes into rich, rarity-tiered [SpeciesEntry] records
 * and calculates XP gains / trophy badges for Field SkyDex catches.
 */
object AirframeCatalog {

    // Built-in curated catalog covering common & rare Caribbean/US East Coast aircraft
    private val curatedSpecies = listOf(
        SpeciesEntry("B748", "Boeing 747-8", "Boeing", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 96.0, "The final and longest evolution of the Queen of the Skies; four GEnx engines produce a unmistakable deep harmonic roar."),
        SpeciesEntry("B744", "Boeing 747-400", "Boeing", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 97.5, "Iconic quad-jet freighter and long-haul legend; regular heavy cargo visitor into Aguadilla (BQN) and San Juan (SJU)."),
        SpeciesEntry("A388", "Airbus A380-800", "Airbus", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 94.0, "World's largest double-deck passenger airliner; 261-foot wingspan."),
        SpeciesEntry("C5M", "Lockheed C-5M Super Galaxy", "Lockheed Martin", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 99.0, "Strategic airlifter capable of carrying two M1 Abrams tanks; legendary high-bypass acoustic signature."),
        SpeciesEntry("V22", "Bell Boeing V-22 Osprey", "Bell / Boeing", RarityTier.MYTHIC, AirframeSilhouette.ROTORCRAFT, 98.0, "Tiltrotor aircraft combining vertical takeoff with turboprop cruise; produces deep proprotor thrum audible from 10+ NM."),
        SpeciesEntry("AN12", "Antonov An-124 Ruslan", "Antonov", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 99.0, "Heavy outsize cargo quad-jet airlifter."),
        SpeciesEntry("DC3", "Douglas DC-3 / C-47", "Douglas", RarityTier.MYTHIC, AirframeSilhouette.TURBOPROP, 93.0, "1930s radial-engine aviation icon still flying select Caribbean cargo hops."),
        SpeciesEntry("E3TF", "Boeing E-3 Sentry (AWACS)", "Boeing", RarityTier.MYTHIC, AirframeSilhouette.HEAVY_QUAD_JET, 98.5, "Airborne Warning and Control System with a 30-foot rotating radar rotodome."),

        SpeciesEntry("C17", "Boeing C-17A Globemaster III", "Boeing", RarityTier.LEGENDARY, AirframeSilhouette.HEAVY_QUAD_JET, 96.5, "Heavy tactical and strategic quad-jet transport; frequently flies Muniz ANGB / SJU missions."),
        SpeciesEntry("H47", "Boeing CH-47 Chinook", "Boeing", RarityTier.LEGENDARY, AirframeSilhouette.ROTORCRAFT, 97.0, "Tandem-rotor heavy-lift helicopter; counter-rotating blades create the deepest bass pulse in aviation."),
        SpeciesEntry("P8", "Boeing P-8A Poseidon", "Boeing", RarityTier.LEGENDARY, AirframeSilhouette.SWEPT_AIRLINER, 92.0, "Maritime patrol and anti-submarine warfare aircraft patrolling the Atlantic & Caribbean basin."),
        SpeciesEntry("C130", "Lockheed C-130 Hercules", "Lockheed Martin", RarityTier.LEGENDARY, AirframeSilhouette.CARGO_TRANSPORT, 95.0, "Four-engine turboprop workhorse used by USCG search & rescue and Weather Reconnaissance Hurricane Hunters."),
        SpeciesEntry("C30J", "Lockheed C-130J Super Hercules", "Lockheed Martin", RarityTier.LEGENDARY, AirframeSilhouette.CARGO_TRANSPORT, 94.0, "Six-bladed composite scimitar propellers give the Super Hercules a distinct harmonic hum."),
        SpeciesEntry("MD11", "McDonnell Douglas MD-11F", "McDonnell Douglas", RarityTier.LEGENDARY, AirframeSilhouette.HEAVY_QUAD_JET, 95.5, "Classic tri-jet cargo widebody with tail-mounted #2 engine; high approach speed."),
        SpeciesEntry("F16", "General Dynamics F-16 Fighting Falcon", "Lockheed Martin", RarityTier.LEGENDARY, AirframeSilhouette.FIGHTER, 103.0, "Supersonic multirole tactical fighter; thunderous low-bypass turbofan roar."),
        SpeciesEntry("F35", "Lockheed Martin F-35 Lightning II", "Lockheed Martin", RarityTier.LEGENDARY, AirframeSilhouette.FIGHTER, 104.0, "Fifth-generation stealth fighter powered by the Pratt & Whitney F135 engine."),
        SpeciesEntry("K35R", "Boeing KC-135R Stratotanker", "Boeing", RarityTier.LEGENDARY, AirframeSilhouette.HEAVY_QUAD_JET, 95.0, "Aerial refueling tanker derived from the Boeing 367-80."),
        SpeciesEntry("E2", "Northrop Grumman E-2D Hawkeye", "Northrop Grumman", RarityTier.LEGENDARY, AirframeSilhouette.TURBOPROP, 93.5, "Twin-turboprop carrier-capable airborne early warning aircraft."),

        SpeciesEntry("H60", "Sikorsky UH-60 / MH-60T Jayhawk", "Sikorsky", RarityTier.EPIC, AirframeSilhouette.ROTORCRAFT, 92.5, "US Coast Guard Air Station Borinquen & Army National Guard medium-lift utility and rescue helicopter."),
        SpeciesEntry("CN35", "CASA HC-144 Ocean Sentry", "Airbus Military / CASA", RarityTier.EPIC, AirframeSilhouette.TURBOPROP, 88.5, "US Coast Guard maritime patrol twin-turboprop frequently patrolling the Vieques Passage."),
        SpeciesEntry("GLF6", "Gulfstream G650ER", "Gulfstream", RarityTier.EPIC, AirframeSilhouette.BIZJET, 85.0, "Ultra-long-range flagship business jet cruising at Mach 0.90 up to FL510."),
        SpeciesEntry("GLEX", "Bombardier Global Express / 7500", "Bombardier", RarityTier.EPIC, AirframeSilhouette.BIZJET, 85.5, "Ultra-long-range VIP business jet capable of 7,700 NM non-stop flights."),
        SpeciesEntry("B77W", "Boeing 777-300ER", "Boeing", RarityTier.EPIC, AirframeSilhouette.SWEPT_AIRLINER, 93.0, "Powered by twin GE90-115B engines—among the most powerful jet engines ever built."),
        SpeciesEntry("A359", "Airbus A350-900", "Airbus", RarityTier.EPIC, AirframeSilhouette.SWEPT_AIRLINER, 88.5, "Carbon-fiber long-range widebody with curved raked wingtips and whisper-quiet Trent XWB engines."),
        SpeciesEntry("B752", "Boeing 757-200", "Boeing", RarityTier.EPIC, AirframeSilhouette.SWEPT_AIRLINER, 91.5, "The 'Flying Pencil'—beloved by pilots for its sports-car thrust-to-weight ratio."),

        SpeciesEntry("BN2P", "Britten-Norman BN-2 Islander", "Britten-Norman", RarityTier.RARE, AirframeSilhouette.TURBOPROP, 87.5, "The quintessential Vieques & Culebra STOL island hopper flying out of Ceiba (RVR) right past Humacao!"),
        SpeciesEntry("PC12", "Pilatus PC-12 NGX", "Pilatus", RarityTier.RARE, AirframeSilhouette.TURBOPROP, 84.5, "Swiss single-engine pressurized turboprop flown across the Caribbean by Tradewind Aviation."),
        SpeciesEntry("B789", "Boeing 787-9 Dreamliner", "Boeing", RarityTier.RARE, AirframeSilhouette.SWEPT_AIRLINER, 87.5, "Composite widebody with serrated engine chevrons that reduce community noise footprint."),
        SpeciesEntry("B763", "Boeing 767-300ER / BDSF", "Boeing", RarityTier.RARE, AirframeSilhouette.SWEPT_AIRLINER, 91.0, "Backbone of trans-Atlantic passenger and Prime Air / UPS / DHL cargo routes into SJU."),
        SpeciesEntry("A332", "Airbus A330-200", "Airbus", RarityTier.RARE, AirframeSilhouette.SWEPT_AIRLINER, 90.0, "Widebody twin-aisle airliner connecting San Juan with Madrid and European hubs."),
        SpeciesEntry("C402", "Cessna 402C Utiliner", "Cessna", RarityTier.RARE, AirframeSilhouette.LIGHT_GA, 86.0, "Piston twin inter-island workhorse connecting SJU, Vieques, Culebra, and the Virgin Islands."),
        SpeciesEntry("AS65", "Eurocopter MH-65 Dolphin", "Airbus Helicopters", RarityTier.RARE, AirframeSilhouette.ROTORCRAFT, 89.5, "Distinctive Fenestron ducted tail-rotor acoustic whistle."),
        SpeciesEntry("EC35", "Airbus H135 / EC135", "Airbus Helicopters", RarityTier.RARE, AirframeSilhouette.ROTORCRAFT, 88.0, "Light twin-engine medevac and law-enforcement rotorcraft."),
        SpeciesEntry("CL60", "Bombardier Challenger 604/650", "Bombardier", RarityTier.RARE, AirframeSilhouette.BIZJET, 85.0, "Wide-cabin transcontinental business jet."),

        SpeciesEntry("AT76", "ATR 72-600", "ATR", RarityTier.UNCOMMON, AirframeSilhouette.TURBOPROP, 86.5, "Regional twin-turboprop connecting San Juan with the Lesser Antilles."),
        SpeciesEntry("C208", "Cessna 208B Grand Caravan", "Cessna", RarityTier.UNCOMMON, AirframeSilhouette.TURBOPROP, 85.0, "Single-engine Pratt & Whitney PT6A turboprop utility aircraft."),
        SpeciesEntry("E190", "Embraer E190", "Embraer", RarityTier.UNCOMMON, AirframeSilhouette.SWEPT_AIRLINER, 86.0, "Short-to-medium range narrowbody jet."),
        SpeciesEntry("C56X", "Cessna Citation Excel / XLS", "Cessna", RarityTier.UNCOMMON, AirframeSilhouette.BIZJET, 84.0, "Popular midsize private jet frequently operating into SJU and Isla Grande (SIG)."),
        SpeciesEntry("R44", "Robinson R44 Raven", "Robinson", RarityTier.UNCOMMON, AirframeSilhouette.ROTORCRAFT, 87.0, "Two-bladed light piston helicopter with a crisp, rapid rotor chop."),
        SpeciesEntry("SR22", "Cirrus SR22", "Cirrus", RarityTier.UNCOMMON, AirframeSilhouette.LIGHT_GA, 82.0, "Modern composite four-seat aircraft equipped with a whole-airframe ballistic parachute (CAPS)."),

        SpeciesEntry("A321", "Airbus A321 / A21N", "Airbus", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 88.0, "Stretched single-aisle workhorse; early-climb airflow over wing fuel vents creates the famous Airbus 'barking dog' hydraulic/acoustic hum."),
        SpeciesEntry("A21N", "Airbus A321neo", "Airbus", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 86.0, "Next-generation geared-turbofan or LEAP-1A single-aisle jet."),
        SpeciesEntry("A320", "Airbus A320-200", "Airbus", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 87.5, "Fly-by-wire narrowbody airliner dominating East Coast to Caribbean routes."),
        SpeciesEntry("A20N", "Airbus A320neo", "Airbus", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 85.5, "High-bypass neo engines produce a distinct whale-like harmonic spool note on takeoff."),
        SpeciesEntry("B738", "Boeing 737-800", "Boeing", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 88.5, "Most widespread Next Generation 737 variant worldwide."),
        SpeciesEntry("B38M", "Boeing 737 MAX 8", "Boeing", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 86.0, "Split-tip scimitar winglets and CFM LEAP-1B engines with chevrons."),
        SpeciesEntry("B739", "Boeing 737-900ER", "Boeing", RarityTier.COMMON, AirframeSilhouette.SWEPT_AIRLINER, 89.0, "Longest Next Generation 737 variant."),
        SpeciesEntry("C172", "Cessna 172 Skyhawk", "Cessna", RarityTier.COMMON, AirframeSilhouette.LIGHT_GA, 80.5, "Most produced aircraft in history; classic Lycoming piston hum.")
    )

    /**
     * Built once when the object is first used. Keys are upper-cased so they match the trimmed,
     * upper-cased code from resolveSpecies. If two entries shared a code, associateBy would keep
     * the later one.
     */
    private val speciesByCode = curatedSpecies.associateBy { it.typeCode.uppercase() }

    /**
     * Returns the backing list itself, in declared order, grouped by tier from MYTHIC down to
     * COMMON.
     */
    fun allCuratedSpecies(): List<SpeciesEntry> = curatedSpecies

    /**
     * Resolves any raw aircraft transponder record into a curated [SpeciesEntry] profile.
     * If the type code is unknown, it dynamically synthesizes a custom entry based on category flags.
     */
    fun resolveSpecies(typeCode: String?, description: String?, category: String?, isMilitary: Boolean): SpeciesEntry {
        // Trims and upper-cases the code, so " b748 " becomes "B748" and hits the curated Boeing
        // 747-8. A null code, an empty code or a whitespace-only code becomes null, and the lookup
        // below is skipped.
        val normalizedCode = typeCode?.trim()?.uppercase().takeIf { !it.isNullOrEmpty() }
        
        // Lookup existing curated match
        normalizedCode?.let { code ->
            speciesByCode[code]?.let { return it }
        }

        // Synthesize a custom local species taxonomy profile on-the-fly
        val code = normalizedCode ?: "UNKN"
        // Reached only when the curated lookup missed. The name is only a fallback label: a
        // non-blank description replaces it below. Unlisted codes get "Aircraft (CODE)", and a
        // missing code gives "Aircraft (UNKN)".
        val name = when (code) {
            "A20N" -> "Airbus A320neo"
            "A21N" -> "Airbus A321neo"
            "B38M" -> "Boeing 737 MAX 8"
            "B39M" -> "Boeing 737 MAX 9"
            "B737" -> "Boeing 737-700"
            "B739" -> "Boeing 737-900ER"
            "A319" -> "Airbus A319"
            "E190" -> "Embraer E190"
            "E195" -> "Embraer E190"
            "E170" -> "Embraer E175"
            "E75S" -> "Embraer E175"
            "E75L" -> "Embraer E175"
            "E290" -> "Embraer E190"
            "BCS1" -> "Airbus A220-100"
            "BCS3" -> "Airbus A220-300"
            "AS50", "AS55" -> "Airbus H125 Écureuil"
            "B407" -> "Bell 407 Helicopter"
            "B06" -> "Bell 206 JetRanger"
            "R66" -> "Robinson R66 Turbine"
            "GLF4", "GLF5" -> "Gulfstream IV / V"
            "GA5C", "GA6C" -> "Gulfstream G500 / G600"
            "CL35", "CL30" -> "Bombardier Challenger 350"
            "CL60" -> "Bombardier Challenger 650"
            "C680", "C68A" -> "Cessna Citation Sovereign / Latitude"
            "C700" -> "Cessna Citation Longitude"
            "C56X" -> "Cessna Citation Excel"
            "C25A", "C25B", "C25C" -> "Cessna Citation CJ"
            "E55P" -> "Embraer Phenom 300"
            "DH8D" -> "De Havilland Dash 8"
            "DH8C" -> "De Havilland Dash 8"
            "DH8A" -> "De Havilland Dash 8"
            "AT76" -> "ATR 72 Regional Turboprop"
            "AT75" -> "ATR 72 Regional Turboprop"
            "AT46" -> "ATR 42 Regional Turboprop"
            "AT45" -> "ATR 42 Regional Turboprop"
            "SF34" -> "Saab 340B Turboprop"
            "SH36" -> "Short 360 Cargo"
            "C182" -> "Cessna 182 Skylane"
            "C152" -> "Cessna 152"
            "C206" -> "Cessna 206 Stationair"
            "C210" -> "Cessna 210 Centurion"
            "PA28" -> "Piper PA-28 Cherokee"
            "PA34" -> "Piper PA-34 Seneca"
            "PA31" -> "Piper PA-31 Navajo"
            "PA32" -> "Piper PA-32 Cherokee Six"
            "PA46" -> "Piper M600 / Malibu"
            "BE20" -> "Beechcraft Super King Air"
            "BE30" -> "Beechcraft Super King Air"
            "BE9L" -> "Beechcraft King Air C90"
            "BE36" -> "Beechcraft Bonanza"
            "BE58" -> "Beechcraft Baron 58"
            else -> "Aircraft ($code)"
        }

        // A trimmed, non-empty description wins over the mapped name. Because desc is never empty,
        // extractManufacturer always receives at least one word. It also feeds the keyword checks:
        // a description containing "BELL" or "SIKORSKY" makes any code a rotorcraft.
        val desc = description?.trim()?.takeIf { it.isNotEmpty() } ?: name
        // The keyword checks below test this upper-cased text. In the silhouette and rarity blocks
        // the first matching branch wins, so a code matching several prefixes takes the earliest.
        // For example, the C-5's own code "C5" resolves as HEAVY_QUAD_JET, while Citation codes
        // that begin with C5 reach the bizjet check.
        val upperDesc = desc.uppercase()

        // Assign dynamic silhouettes based on category, flags, or type prefix identifiers
        val silhouette = when {
            // Marine AIS vessel categories
            category == "AIS" || code in setOf("SHIP", "CRUZ", "CARG", "TANK", "TUG", "YCHT") -> AirframeSilhouette.MARITIME_VESSEL

            // Rotorcraft check
            category == "A7" || code.startsWith("H") || code.startsWith("R4") || code.startsWith("R6") || code.startsWith("EC") || code.startsWith("AS") || code.startsWith("B06") || code.startsWith("B40") || upperDesc.contains("HELICOPTER") || upperDesc.contains("SIKORSKY") || upperDesc.contains("BELL") || upperDesc.contains("ÉCUREUIL") -> AirframeSilhouette.ROTORCRAFT

            // Fighter / Military Tactical check
            isMilitary && (code.startsWith("F") || upperDesc.contains("FIGHTER")) -> AirframeSilhouette.FIGHTER

            // Heavy Quad Jet / Heavy Transport check
            category == "A5" || code.startsWith("B74") || code.startsWith("A38") || code.startsWith("C17") || code == "C5" -> AirframeSilhouette.HEAVY_QUAD_JET

            // Bizjet check
            code.startsWith("GLF") || code.startsWith("CL") || code.startsWith("C5") || code.startsWith("C6") || code.startsWith("FA") || code.startsWith("LJ") || upperDesc.contains("GULFSTREAM") || upperDesc.contains("CITATION") || upperDesc.contains("LEARJET") -> AirframeSilhouette.BIZJET

            // Turboprop check
            code.startsWith("AT") || code.startsWith("DH8") || code.startsWith("PC12") || code.startsWith("B19") || code.startsWith("BN2") || code.startsWith("C208") -> AirframeSilhouette.TURBOPROP

            // Light GA check
            category == "A1" || code.startsWith("C1") || code.startsWith("PA") || code.startsWith("SR2") -> AirframeSilhouette.LIGHT_GA

            // Swept airliner fallback for common modern narrowbody/widebodies
            else -> AirframeSilhouette.SWEPT_AIRLINER
        }

        // Assign default rarity tier based on vessel code, military flag and silhouette
        val rarity = when {
            // Branches are tested in order, so the vessel codes and the military flag take
            // precedence over silhouette. A military-flagged aircraft with a HEAVY_QUAD_JET
            // silhouette is EPIC, not LEGENDARY, because isMilitary is checked first.
            code == "CRUZ" -> RarityTier.EPIC
            // These industrial vessel codes are RARE whatever their category.
            code in setOf("CARG", "TANK", "TUG") -> RarityTier.RARE // Industrial vessels
            // Any other maritime target, for example category "AIS" with code "YCHT" or "SHIP",
            // lands here as UNCOMMON.
            silhouette == AirframeSilhouette.MARITIME_VESSEL -> RarityTier.UNCOMMON
            // Applies to every non-vessel when the flag is set, including rotorcraft and fighters.
            isMilitary -> RarityTier.EPIC
            // Reached only by non-military heavies, such as category "A5" or a code starting with
            // "B74" or "A38".
            silhouette == AirframeSilhouette.HEAVY_QUAD_JET -> RarityTier.LEGENDARY
            // Civil rotorcraft matched by the "H", "R4", "EC", "AS" prefixes or by the helicopter
            // keywords get RARE.
            silhouette == AirframeSilhouette.ROTORCRAFT -> RarityTier.RARE
            // Civil bizjets get UNCOMMON.
            silhouette == AirframeSilhouette.BIZJET -> RarityTier.UNCOMMON
            // A missing code gives the same UNCOMMON tier as the fallback branch.
            code == "UNKN" -> RarityTier.UNCOMMON
            else -> RarityTier.UNCOMMON
        }

        // Estimate approximate total dBA base noise levels for synthesized aircraft
        val baseDba = when (silhouette) {
            // The when covers every silhouette constant without an else, so adding a silhouette
            // will not compile until it gets a noise value here. Values rise from vessels at 74.0
            // to fighters at 102.0.
            AirframeSilhouette.MARITIME_VESSEL -> 74.0
            // Light GA sits near the curated C172 (80.5) and SR22 (82.0).
            AirframeSilhouette.LIGHT_GA -> 81.0
            // Close to the curated midsize and long-range bizjets (84.0 to 85.5).
            AirframeSilhouette.BIZJET -> 84.5
            // Matches the curated ATR 72-600 figure of 86.5 within half a decibel.
            AirframeSilhouette.TURBOPROP -> 86.0
            // Also the level for every unmatched code, because SWEPT_AIRLINER is the silhouette
            // fallback.
            AirframeSilhouette.SWEPT_AIRLINER -> 88.0
            // Rotorcraft sit above airliners in this synthesized scale.
            AirframeSilhouette.ROTORCRAFT -> 90.0
            // Keeps the when exhaustive for the cargo silhouette used by curated C-130 entries.
            AirframeSilhouette.CARGO_TRANSPORT -> 94.0
            // Heavies, including category "A5" targets.
            AirframeSilhouette.HEAVY_QUAD_JET -> 95.5
            // Only military-flagged codes starting with "F", or descriptions containing "FIGHTER",
            // get this value.
            AirframeSilhouette.FIGHTER -> 102.0
        }

        // Traced example: code "PA28", no description and category "A1". The name is "Piper PA-28
        // Cherokee", the silhouette is LIGHT_GA, rarity falls through to UNCOMMON, and base noise
        // is 81.0. The manufacturer is "Piper" and the spotlight text is the ADS-B line. The type
        // code stored is the normalized code, or "UNKN" when the code was missing.
        return SpeciesEntry(
            typeCode = code,
            name = desc,
            manufacturer = if (silhouette == AirframeSilhouette.MARITIME_VESSEL) "Maritime AIS" else extractManufacturer(desc),
            rarity = rarity,
            silhouette = silhouette,
            baseSourceDbaAt1000Ft = baseDba,
            spotlightFact = if (silhouette == AirframeSilhouette.MARITIME_VESSEL) "Real-time VHF Marine AIS transponder target verified fresh (<10 min) on coastal waters." else "Live ADS-B airframe classified dynamically by Galmevel radar telemetry."
        )
    }

    /**
     * Takes the first whitespace-separated token as the maker, so "Airbus A220-100" gives "Airbus"
     * and "Aircraft (ZZZZ)" gives "Aircraft".
     */
    private fun extractManufacturer(description: String): String {
        // After trim, a blank input splits to a single empty token, not to an empty list. That
        // token is the one the next line replaces.
        val firstWord = description.trim().split(Regex("\\s+")).firstOrNull() ?: ""
        // Blank input yields "Aviation" instead of an empty maker.
        return firstWord.ifBlank { "Aviation" }
    }

    data class CatchScoreResult(
        val xpEarned: Int,
        val badges: List<String>,
        val isNewSpecies: Boolean
    )

    /**
     * Scores a live aircraft active radar catch, calculates bonus XP points,
     * and constructs the resulting [SkyDexCatch] record.
     */
    fun evaluateCatch(
        aircraft: EnrichedAircraft,
        existingCaughtTypes: Set<String>,
        existingTailCatchCount: Int,
        photoMetadata: AircraftPhotoMetadata? = null,
        routeInfo: FlightRouteInfo? = null,
        observerLabel: String = "Palmas del Mar / Humacao, PR"
    ): SkyDexCatch {
        /**
         * Badges are appended in the order of the checks below, so their order in the list is
         * fixed by this method.
         */
        val badges = mutableListOf<String>()
        /**
         * Every catch starts from 100 XP plus the tier's own bonus, before any condition is
         * checked.
         */
        var xp = 100 + aircraft.species.rarity.xpBonus

        /**
         * The caller's set must hold upper-cased codes for this membership test to succeed.
         * Curated and synthesized codes are already upper case.
         */
        val typeKey = aircraft.species.typeCode.uppercase()
        /**
         * A set that already holds the code means no first-sighting bonus and no NEW SKYDEX
         * SPECIES badge.
         */
        val isNewSpecies = !existingCaughtTypes.contains(typeKey)
        /**
         * A first sighting is the largest routine boost. A new species that is otherwise
         * unremarkable earns 350 plus the tier bonus.
         */
        if (isNewSpecies) {
            // Adds a flat 250 XP for a code the caller has not caught before.
            xp += 250
            // This badge alone prevents the rarity fallback badge at the end.
            badges.add("NEW SKYDEX SPECIES")
        }

        // Conditional XP for proximity & acoustic distances
        if (aircraft.acoustic.isDirectlyOverhead) {
            // Overhead and acoustic horizon are exclusive because of the else-if, so an overhead
            // pass earns 150, not 225.
            xp += 150
            // The badge text states the overhead threshold; the test itself comes from the
            // acoustic data.
            badges.add("DIRECT OVERHEAD (<2 NM)")
        } else if (aircraft.acoustic.isWithinAcousticHorizon) {
            // Reached only when the aircraft is not directly overhead but is still inside the
            // acoustic horizon.
            xp += 75
            // The horizon badge replaces the overhead badge and is never added alongside it.
            badges.add("ACOUSTIC HORIZON")
        }

        // Low altitude sound bonus (under 3,000 ft)
        if (!aircraft.raw.isOnGround && (aircraft.raw.altBaroFeet in 1..2999)) {
            // Both the on-ground flag and the 1 to 2999 ft range must agree, so an altitude of 0
            // or below never qualifies. Example: a new species passing overhead at 2,500 ft totals
            // 100 + bonus + 250 + 150 + 150 = 650 + bonus.
            xp += 150
            // 3,000 ft itself falls outside the range and earns no badge.
            badges.add("ROOF RATTLER (<3,000 FT)")
        }

        // Military / Coast Guard bonus
        if (aircraft.raw.isMilitaryFlag || aircraft.interest.reasons.contains(InterestReason.UNFILTERED_MILITARY) || aircraft.interest.reasons.contains(InterestReason.COAST_GUARD_RESCUE)) {
            // Any of the three conditions triggers it, but it is added only once, even when the
            // military flag and both interest reasons are present.
            xp += 200
            // The military flag here is the raw transponder flag, not the isMilitary argument used
            // in resolveSpecies.
            badges.add("UNFILTERED TACTICAL")
        }

        // LADD / PIA Stealth bonus
        if (aircraft.raw.isLaddFlag || aircraft.raw.isPiaFlag) {
            // LADD and PIA share one bonus, so an aircraft flagged both ways still gets a single
            // 175.
            xp += 175
            // Appended after the tactical badge when both apply.
            badges.add("LADD / PIA GHOST")
        }

        // Squawk emergency bonus
        if (aircraft.interest.reasons.contains(InterestReason.EMERGENCY_SQUAWK)) {
            // 300 XP, the largest single flat bonus in this method.
            xp += 300
            // Depends only on the interest reasons, not on reading a squawk code here.
            badges.add("EMERGENCY SQUAWK")
        }

        // High-speed bonus
        if (aircraft.raw.groundSpeedKnots >= 520.0) {
            // The comparison is inclusive, so exactly 520.0 knots qualifies.
            xp += 100
            // Speed is read from ground speed, so a tailwind can lift a slower aircraft over the
            // threshold.
            badges.add("HIGH-SPEED JET (>520 KTS)")
        }

        // Repeat fly-by multi-catch tracker
        if (existingTailCatchCount >= 1) {
            // existingTailCatchCount counts earlier catches of this airframe. Any count from 1
            // upward adds 50.
            xp += 50
            // The number shown includes this catch: a count of 2 produces "REPEAT VISITOR (#3)".
            badges.add("REPEAT VISITOR (#${existingTailCatchCount + 1})")
        }

        // Fallback rarity badge when no other badge applies
        if (badges.isEmpty()) {
            // Adds a badge but no XP. An already-caught type, seen far away at altitude with no
            // flags, gets a badge such as "<DISPLAYNAME> SPOT" and exactly 100 plus the tier
            // bonus.
            badges.add("${aircraft.species.rarity.displayName.uppercase()} SPOT")
        }

        /**
         * One timestamp feeds both the id and caughtAtEpochMs, so they always agree.
         */
        val now = System.currentTimeMillis()
        /**
         * The id joins the lower-cased hex to whole seconds, so ids for one airframe differ only
         * at one-second resolution.
         */
        val caughtId = "${aircraft.raw.hex.lowercase()}-${now / 1000}"

        /**
         * The hex is stored upper-cased even though the id uses lower case. Rarity is stored as
         * the enum constant's name. The photo URL prefers the large image over the thumbnail. The
         * elevation angle is truncated toward zero by toInt, so 12.9 degrees is stored as 12.
         */
        return SkyDexCatch(
            catchId = caughtId,
            hex = aircraft.raw.hex.uppercase(),
            registration = aircraft.raw.registration,
            callsign = aircraft.raw.callsign,
            typeCode = aircraft.species.typeCode,
            typeName = aircraft.species.name,
            rarity = aircraft.species.rarity.name,
            caughtAtEpochMs = now,
            distanceNm = aircraft.acoustic.horizontalDistanceNm,
            altitudeFeet = aircraft.raw.altBaroFeet,
            groundSpeedKnots = aircraft.raw.groundSpeedKnots,
            estimatedDba = aircraft.acoustic.estimatedGroundDba,
            azimuthCardinal = aircraft.acoustic.cardinalDirection,
            elevationDeg = aircraft.acoustic.elevationAngleDeg.toInt(),
            photoUrl = photoMetadata?.largeUrl ?: photoMetadata?.thumbnailUrl,
            photoPhotographer = photoMetadata?.photographer,
            photoLink = photoMetadata?.pageLink,
            routeOrigin = routeInfo?.originIata,
            routeDestination = routeInfo?.destinationIata,
            xpEarned = xp,
            badges = badges,
            observerLabel = observerLabel
        )
    }
}
