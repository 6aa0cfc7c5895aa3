// Stand-in for the lookup servers: Planespotters photo metadata (by hex and by registration) and
// the photo images themselves (PNGs drawn here, also served as the JetPhotos images FlightRadar24
// links), adsbdb's callsign routes, and the install site's version.json. All from the world file.
package galmevel.radar.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val INSTALL_HOSTS = listOf("galmevel-install.example", "app-install.example", "ota-downloads.example")

fun lookupStandIns(): Map<String, StandInHandler> = mapOf(
    "api.planespotters.net" to ::planespotters,
    "www.planespotters.net" to ::photoImage,
    "www.jetphotos.com" to ::photoImage,
    "api.adsbdb.com" to ::adsbdb,
) + INSTALL_HOSTS.associateWith { { c: StandInCall -> installSite(c) } }

private val PHOTO_SIZES = mapOf("thumb" to (200 to 133), "medium" to (300 to 200), "large" to (420 to 280))

fun photoImageUrl(host: String, index: Int, size: String) = "https://$host/photo/$index/$size.png"

/** /pub/photos/hex/{hex} and /pub/photos/reg/{registration}. */
private fun planespotters(c: StandInCall) {
    val s = c.segments
    if (s.size != 4 || s[0] != "pub" || s[1] != "photos") return
    val photos = when (s[2]) {
        "hex" -> c.world.photosOf(s[3], null)
        "reg" -> c.world.photosOf(null, s[3])
        else -> return
    }
    c.json(buildJsonObject {
        put("photos", JsonArray(photos.map { (i, p) ->
            buildJsonObject {
                put("id", i.toString())
                for ((key, tag) in listOf("thumbnail" to "thumb", "thumbnail_large" to "large")) {
                    // Every photo reports the same fixed thumbnail sizes from PHOTO_SIZES, unlike
                    // the real Planespotters API, which gives each photo's own width and height.
                    val (w, h) = PHOTO_SIZES.getValue(tag)
                    put(key, buildJsonObject {
                        put("src", photoImageUrl("www.planespotters.net", i, tag))
                        put("size", buildJsonObject { put("width", w); put("height", h) })
                    })
                }
                put("link", "https://www.planespotters.net/photo/$i")
                put("photographer", p.photographer)
            }
        }))
    })
}

/** /photo/{index}/{thumb|medium|large}.png: the photo's colour with a white top-view aircraft. */
private fun photoImage(c: StandInCall) {
    val s = c.segments
    if (s.size != 3 || s[0] != "photo") return
    val photo = s[1].toIntOrNull()?.let { c.world.photos.getOrNull(it) } ?: return
    val (w, h) = PHOTO_SIZES[s[2].removeSuffix(".png")] ?: return
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    with(img.createGraphics()) {
        color = Color.decode(photo.color)
        fillRect(0, 0, w, h)
        color = Color.WHITE
        fillRoundRect(w / 8, h * 9 / 20, w * 3 / 4, h / 10, h / 10, h / 10)
        fillPolygon(intArrayOf(w * 9 / 20, w * 11 / 20, w * 9 / 20, w * 7 / 20), intArrayOf(h / 2, h / 2, h * 17 / 20, h * 17 / 20), 4)
        fillPolygon(intArrayOf(w * 9 / 20, w * 11 / 20, w * 9 / 20, w * 7 / 20), intArrayOf(h / 2, h / 2, h * 3 / 20, h * 3 / 20), 4)
        fillPolygon(intArrayOf(w / 8, w / 5, w / 8), intArrayOf(h / 2, h / 2, h * 3 / 10), 3)
        dispose()
    }
    c.reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
}

private fun adsbdbAirport(c: StandInCall, code: String?): JsonObject? {
    code ?: return null
    val ap = c.world.airports[code]
    return buildJsonObject {
        put("country_name", ap?.country)
        put("elevation", ap?.elevationFt)
        put("iata_code", code)
        put("icao_code", ap?.icao ?: code)
        put("latitude", ap?.lat)
        put("longitude", ap?.lon)
        put("municipality", ap?.city)
        put("name", ap?.name ?: code)
    }
}

/** /v0/callsign/{callsign}: the world's route for that callsign. */
private fun adsbdb(c: StandInCall) {
    val s = c.segments
    if (s.size != 3 || s[0] != "v0" || s[1] != "callsign") return
    val route = c.world.routeOf(s[2]) ?: return c.json(buildJsonObject { put("response", "unknown callsign") }, 404)
    c.json(buildJsonObject {
        put("response", buildJsonObject {
            put("flightroute", buildJsonObject {
                put("callsign", route.callsign.uppercase())
                put("callsign_icao", route.callsign.uppercase())
                put("callsign_iata", route.flightNumber)
                put("airline", route.airline?.let {
                    buildJsonObject { put("name", it); put("icao", route.airlineIcao); put("iata", route.airlineIata) }
                } ?: JsonNull)
                put("origin", adsbdbAirport(c, route.origin) ?: JsonNull)
                put("destination", adsbdbAirport(c, route.destination) ?: JsonNull)
            })
        })
    })
}

/** /version.json: the world's install manifest; links default to the host that was asked. */
private fun installSite(c: StandInCall) {
    if (c.path != "/version.json") return
    val m = c.world.install ?: return
    val base = "https://${c.host}"
    c.json(buildJsonObject {
        put("versionCode", m.versionCode)
        put("versionName", m.versionName)
        put("apkUrl", m.apkUrl ?: "$base/galmevel-radar-${m.versionName}.apk")
        put("installPageUrl", m.installPageUrl ?: base)
        put("publishedAt", m.publishedAt)
        put("releaseNotes", m.releaseNotes)
    })
}
