/*
 * Feeds hand-written feed text to AdsbParser.parseV2Response and checks which entries survive and
 * how their fields are normalised.
 */
package galmevel.radar.data

import galmevel.radar.domain.RawAircraftState
import org.junit.Assert.assertEquals
import org.junit.Test

class AdsbParserTest {
    @Test fun parsesV2Text() {
        val text = """{"now":1,"ac":[
          {"hex":" A1B2C3 ","flight":"JBU123  ","r":"N123","t":"a320","desc":"AIRBUS A-320","ownOp":"JetBlue","lat":18.4,"lon":-66.0,
           "alt_baro":3500,"gs":250.5,"track":-10,"baro_rate":-640,"squawk":"1200","category":"a3","dbFlags":8,"seen":1.5,"rssi":-20.1,"extra":[1]},
          {"hex":"b00001","lastPosition":{"lat":18.45,"lon":-66.01},"alt_baro":"ground","gs":12,"true_heading":370},
          {"hex":"c00001","lat":18.5,"lon":-65.9,"alt_geom":3500.4,"gs":300,"geom_rate":640},
          {"hex":"d00001","lat":18.5,"lon":-65.9,"gs":20},
          {"flight":"NOHEX","lat":18.0,"lon":-66.0},
          {"hex":null,"lat":18.0,"lon":-66.0},
          {"hex":"f00001","flight":null,"r":null,"squawk":null,"lat":18.5,"lon":-65.9},
          {"hex":"e00001","lat":95.0,"lon":-66.0}]}"""
        val list = AdsbParser.parseV2Response(text)
        // Entries with no hex or a JSON null hex, and the one at latitude 95, are dropped. Hex
        // values are trimmed and lower-cased, and the order follows the input.
        assertEquals(listOf("a1b2c3", "b00001", "c00001", "d00001", "f00001"), list.map { it.hex })
        // The callsign is trimmed, the type and category are upper-cased, extra keys are ignored,
        // and a track of -10 wraps to 350.
        assertEquals(RawAircraftState("a1b2c3", "JBU123", "N123", "A320", "AIRBUS A-320", "JetBlue", 18.4, -66.0, 3500, false,
            250.5, 350.0, -640, "1200", "A3", 8, 1.5, -20.1), list[0])
        // "ground" and no altitude while slow both mean on the ground; alt_geom is used without alt_baro
        assertEquals(listOf(18.45, -66.01, 0, true, 10.0), list[1].run { listOf(lat, lon, altBaroFeet, isOnGround, trackDeg) })
        // An alt_geom of 3500.4 becomes 3500, geom_rate fills the climb rate, and a missing track
        // leaves trackDeg null.
        assertEquals(listOf(3500, false, 640, null), list[2].run { listOf(altBaroFeet, isOnGround, baroRateFpm, trackDeg) })
        assertEquals(listOf(0, true), list[3].run { listOf(altBaroFeet, isOnGround) })
        // JSON null text fields are missing, not the text "null"
        assertEquals(listOf(null, null, null), list[4].run { listOf(callsign, registration, squawk) })
        // The 'aircraft' key is read as well as 'ac'.
        assertEquals(1, AdsbParser.parseV2Response("""{"aircraft":[{"hex":"abc","lat":1,"lon":2}]}""").size)
        // Empty, malformed, non-object and wrongly typed inputs give an empty list rather than
        // throwing.
        for (bad in listOf("", "not json", "[]", """{"ac":5}""")) assertEquals(0, AdsbParser.parseV2Response(bad).size)
    }
}
