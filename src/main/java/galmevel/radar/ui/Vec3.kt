package galmevel.radar.ui

/**
 * Data class, so equality compares all three components.
 */
private data class Vec3(
    val x: Float,
    val y: Float,
    val z: Float,
)
