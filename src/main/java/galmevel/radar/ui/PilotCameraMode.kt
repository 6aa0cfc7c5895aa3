package galmevel.radar.ui

/**
 * Four camera modes, each carrying a short display label.
 */
enum class PilotCameraMode(val label: String) {
    NOSE_AHEAD("🎯 FWD"),
    AUTO_SMART("🕹️ SMART"),
    LOOK_AT_OBSERVER("🏠 HOME"),
    LOOK_AT_ISLAND("⛰️ PEAK")
}
