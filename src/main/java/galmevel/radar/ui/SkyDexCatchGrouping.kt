/*
 * Adapts SkyDex catches to Kotlin's Grouping so that operations such as eachCount can group them
 * by hex.
 */
package galmevel.radar.ui

import java.util.Locale
import kotlin.collections.Grouping
import galmevel.radar.domain.SkyDexCatch

class SkyDexCatchGrouping(
    private val catches: Iterable<SkyDexCatch>
) : Grouping<SkyDexCatch, String> {
    override fun sourceIterator(): Iterator<SkyDexCatch> {
        return catches.iterator()
    }

    /**
     * Uppercasing with Locale.ROOT puts "ab12" and "AB12" under one key whatever the device locale
     * is.
     */
    override fun keyOf(element: SkyDexCatch): String {
        return element.hex.uppercase(Locale.ROOT)
    }
}
