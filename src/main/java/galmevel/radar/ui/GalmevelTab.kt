/*
 * Lists four top-level tabs, each paired with its display label.
 */
package galmevel.radar.ui

enum class GalmevelTab(val label: String) {
    RADAR("LIVE RADAR"),
    SKYDEX("SKYDEX"),
    HORIZON_LOG("HORIZON LOG"),
    ALERTS("ALERTS"),
}
