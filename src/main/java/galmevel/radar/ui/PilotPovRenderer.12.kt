package galmevel.radar.ui

object PilotPovRenderer {

    private data class Runway3D(
        val code: String,
        val name: String,
        val rwyLabel: String,
        val lat: Double,
        val lon: Double,
        val elevationFeet: Double,
        val headingDeg: Double,
        val lengthNm: Double,
        val widthNm: Double,
    )

    data class TerrainPeak(
        val name: String,
        val lat: Double,
        val lon: Double,
        val peakFeet: Double,
        val sigmaLat: Double,
        val sigmaLon: Double,
    )

}
