/*
 * Enumerates map display styles, each pairing an id with full and abbreviated labels.
 */
package galmevel.radar.data

enum class MapStyle(val id: String, val label: String, val shortLabel: String) {
    TACTICAL_DARK("dark", "Tactical Dark", "DARK"),
    SATELLITE("sat", "Satellite Imagery", "SAT"),
    TERRAIN("topo", "Terrain / Relief", "TOPO"),
    AVIATION_VFR("vfr", "VFR Airspace HUD", "VFR");
}
