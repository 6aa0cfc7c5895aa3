/*
 * Plain three-component float vector holding x, y and z.
 */
package galmevel.radar.ui

internal data class Vec3(
    val x: Float,
    val y: Float,
    val z: Float,
)
