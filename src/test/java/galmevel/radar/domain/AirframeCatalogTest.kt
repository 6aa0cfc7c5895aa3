/*
 * Checks that AirframeCatalog.resolveSpecies normalises codes and builds fallback entries for
 * uncatalogued or missing ones. It also checks that evaluateCatch adds up XP and badges for a
 * sighting.
 */
package galmevel.radar.domain

import galmevel.radar.domain.AirframeCatalog.resolveSpecies
import galmevel.radar.domain.AirframeSilhouette.*
import galmevel.radar.domain.RarityTier.*
import org.junit.Assert.assertEquals
import org.junit.Test

class AirframeCatalogTest {
    private fun key(s: SpeciesEntry) = listOf(s.typeCode, s.name, s.manufacturer, s.rarity, s.silhouette, s.baseSourceDbaAt1000Ft)

    @Test fun speciesResolution() {
        // The type code is trimmed and uppercased before lookup.
        assertEquals(listOf("B744", "Boeing 747-400", "Boeing", MYTHIC, HEAVY_QUAD_JET, 97.5), key(resolveSpecies(" b744 ", null, null, false)))
        // A blank description does not replace the catalogue name.
        assertEquals(listOf("B407", "Bell 407 Helicopter", "Bell", RARE, ROTORCRAFT, 90.0), key(resolveSpecies("B407", " ", null, false)))
        assertEquals(listOf("F15", "Boeing F-15E", "Boeing", EPIC, FIGHTER, 102.0), key(resolveSpecies("F15", "Boeing F-15E", null, true)))
        assertEquals(listOf("C5", "Aircraft (C5)", "Aircraft", LEGENDARY, HEAVY_QUAD_JET, 95.5), key(resolveSpecies("c5", null, null, false)))
        // An uncatalogued Citation is a bizjet, though its code begins like the C-5's
        assertEquals(listOf("C525", "Aircraft (C525)", "Aircraft", UNCOMMON, BIZJET, 84.5), key(resolveSpecies("C525", null, null, false)))
        // A null type code resolves as UNKN.
        assertEquals(listOf("UNKN", "Aircraft (UNKN)", "Aircraft", UNCOMMON, SWEPT_AIRLINER, 88.0), key(resolveSpecies(null, null, null, false)))
        // Category AIS yields a vessel entry named from the description.
        assertEquals(listOf("CRUZ", "Oasis", "Maritime AIS", EPIC, MARITIME_VESSEL, 74.0), key(resolveSpecies("CRUZ", "Oasis", "AIS", true)))
    }

    @Test fun catchScoring() {
        // new species, overhead, low, military + LADD flags, 7700, 520 kt, third catch of the tail
        val hot = enrich(raw(1852.0, alt = 1500, gs = 520.0, squawk = "7700", flags = 9, hex = "AbC123"))
        // No species are known yet and the tail was caught twice before, hence NEW SKYDEX SPECIES
        // and REPEAT VISITOR (#3).
        val c = AirframeCatalog.evaluateCatch(hot, emptySet(), 2)
        // Ten terms for eight badges, totalling 1525.
        assertEquals(100 + 50 + 250 + 150 + 150 + 200 + 175 + 300 + 100 + 50, c.xpEarned)
        assertEquals(listOf("NEW SKYDEX SPECIES", "DIRECT OVERHEAD (<2 NM)", "ROOF RATTLER (<3,000 FT)", "UNFILTERED TACTICAL",
            "LADD / PIA GHOST", "EMERGENCY SQUAWK", "HIGH-SPEED JET (>520 KTS)", "REPEAT VISITOR (#3)"), c.badges)
        // The elevation is atan((457.2 − 48) / 1852) ≈ 12.46°, reported in whole degrees. The hex
        // is uppercased, but the catch id starts with it in lowercase.
        assertEquals(listOf("ABC123", true, 12), listOf(c.hex, c.catchId.startsWith("abc123-"), c.elevationDeg))
        // a known type far away earns the base and the rarity badge only
        val plain = AirframeCatalog.evaluateCatch(enrich(raw(30 * 1852.0, alt = 35000)), setOf("B738"), 0)
        assertEquals(listOf(150, listOf("COMMON SPOT")), listOf(plain.xpEarned, plain.badges))
    }
}
