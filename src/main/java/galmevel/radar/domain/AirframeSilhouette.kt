/*
 * Fixed set of outline categories for craft, including one for sea vessels.
 */
package galmevel.radar.domain

enum class AirframeSilhouette {
    HEAVY_QUAD_JET,
    SWEPT_AIRLINER,
    BIZJET,
    TURBOPROP,
    LIGHT_GA,
    ROTORCRAFT,
    FIGHTER,
    CARGO_TRANSPORT,
    MARITIME_VESSEL
}
