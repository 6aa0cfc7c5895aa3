package galmevel.radar.ui

/** Which region of the TV layout owns D-pad focus. */
enum class TvFocusZone {
    AIRCRAFT_STRIP,
    FLIGHT_DECK_CARD,
    TOP_BAR,
    MAP_PAN_MODE,
    FLIGHT_FINDER,
    DRAWER_MODAL,
}
