package galmevel.radar.data

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTileClientTest {

    @Test
    fun screenOffsetAndPanAreInverse() {
        val center = Offset(540f, 960f)
        val p = MapTileClient.latLonToScreenOffset(18.2, -66.4, 10.0, 18.3, -66.2, center, 2f)
        // East and north of the camera: right of and above the centre.
        assert(p.x > center.x && p.y < center.y)
        // Dragging the map by the opposite offset brings the target under the centre.
        val (lat, lon) = MapTileClient.panCameraByScreenDelta(18.2, -66.4, 10.0, center.x - p.x, center.y - p.y, 2f)
        assertEquals(18.3, lat, 1e-5)
        assertEquals(-66.2, lon, 1e-5)
        assertEquals(128.0, MapTileClient.latToWorldY(0.0, 0), 1e-9)
    }
}
