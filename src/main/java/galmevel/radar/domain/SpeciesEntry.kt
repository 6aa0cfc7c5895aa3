package galmevel.radar.domain

/**
 * The actual game content: one entry per collectible aircraft species.
 *
 * @param typeCode ICAO type designator (e.g., "B738").
 * @param name Human-readable name shown in UI.
 * @param manufacturer Manufacturing entity.
 * @param rarity Tier classification.
 * @param silhouette Airframe shape classification.
 * @param baseSourceDbaAt1000Ft Reference sonic output at 1000 ft (dBA).
 * @param spotlightFact One sentence shown on capture, discovery, and trophy screens.
 */
data class SpeciesEntry(
    val typeCode: String,
    val name: String,
    val manufacturer: String,
    val rarity: RarityTier,
    val silhouette: AirframeSilhouette,
    val baseSourceDbaAt1000Ft: Double,
    val spotlightFact: String
)
