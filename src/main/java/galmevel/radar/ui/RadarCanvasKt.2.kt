package galmevel.radar.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

// Small accessors that read and write the Compose state cells used by the radar canvas:
// tile invalidation tick, look offsets, field-of-view zoom, and the current map
// position, zoom, cockpit HUD flag and pan-and-zoom callback.

private fun MutableLongState.read(): Long = this.longValue
private fun MutableLongState.write(v: Long) { this.longValue = v }
private fun MutableFloatState.read(): Float = this.floatValue
/**
 * Internal, unlike its neighbours, so other files in this module can write float cells.
 */
internal fun MutableFloatState.write(v: Float) { this.floatValue = v }
private fun State<Double>.readDouble(): Double = this.value
private fun State<Boolean>.readBoolean(): Boolean = this.value
/**
 * Reads the state at call time, so the latest pan-and-zoom callback is always used.
 */
private fun State<(Double, Double, Double) -> Unit>.readCallback(): (Double, Double, Double) -> Unit = this.value
