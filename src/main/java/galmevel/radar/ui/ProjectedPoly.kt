/*
 * Holds one polygon projected to screen points, with average depth and its fill, edge and stroke
 * styling.
 */
package galmevel.radar.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

private data class ProjectedPoly(
    val points: List<Offset>,
    val avgZ: Float,
    val shadedFill: Color,
    val edgeColor: Color,
    val strokeWidth: Float,
)
