/*
 * Immutable polygon face with vertices, colors and rendering flags; every flag defaults to false.
 */
package galmevel.radar.ui

import androidx.compose.ui.graphics.Color

internal data class Face3D(
    val vertices: List<Vec3>,
    val baseColor: Color,
    val edgeColor: Color,
    val strokeWidth: Float = 0.65f,
    val isGlass: Boolean = false,
    val specularStrength: Float = 0.28f,
    val twoSided: Boolean = false
)
