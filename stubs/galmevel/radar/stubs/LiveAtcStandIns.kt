// Stand-in for LiveATC: d.liveatc.net/{mount} redirects to the Icecast mount of a channel that an
// airport of the world lists under "atc"; the mount streams MP3 frames until the listener leaves.
// The audio is made once: a keyed 700 Hz tone encoded by Debian's lame (MPEG-2 layer III, 22.05 kHz
// mono, 32 kbps), looped and sent at its bitrate after a one-second burst.
package galmevel.radar.stubs

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlinx.serialization.Serializable

@Serializable
data class AtcChannel(val mount: String, val name: String, val freqMhz: Double = 0.0)

@Serializable
private class AirportAtc(val atc: List<AtcChannel> = emptyList())

fun liveAtcStandIns(): Map<String, StandInHandler> = mapOf("d.liveatc.net" to ::liveAtc)

private const val SAMPLE_RATE = 22050
private const val BYTES_PER_SEC = 32_000 / 8
private const val CHUNK = 400

private val listeners = AtomicInteger()

/** Streams being sent now; a listener that closed is gone once the next write to it fails. */
val liveAtcListeners: Int get() = listeners.get()

private val toneMp3: ByteArray by lazy {
    val pcm = ByteArray(SAMPLE_RATE * 4)
    for (i in 0 until SAMPLE_RATE * 2) {
        val t = i.toDouble() / SAMPLE_RATE
        val s = (sin(2 * PI * 700 * t) * max(0.0, sin(2 * PI * 2.5 * t)) * 9000).toInt()
        pcm[2 * i] = s.toByte()
        pcm[2 * i + 1] = (s shr 8).toByte()
    }
    val lame = ProcessBuilder("lame", "-r", "-s", "22.05", "--bitwidth", "16", "--signed", "--little-endian",
        "-m", "m", "-b", "32", "-t", "--quiet", "-", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    thread { lame.outputStream.use { it.write(pcm) } }
    val mp3 = lame.inputStream.use { it.readBytes() }
    check(lame.waitFor() == 0 && mp3.isNotEmpty()) { "lame failed" }
    mp3
}

private fun liveAtc(c: StandInCall) {
    val s = c.segments
    val mount = s.last()
    val channel = c.world.part<Map<String, AirportAtc>>("airports").orEmpty().values
        .flatMap { it.atc }.firstOrNull { it.mount.equals(mount, true) } ?: return
    when {
        s.size == 1 -> {
            c.exchange.responseHeaders.set("Location", "https://${c.host}/stream/${channel.mount}")
            c.reply(302, ByteArray(0), "text/html")
        }
        s.size == 2 && s[0] == "stream" -> stream(c, channel)
    }
}

private fun stream(c: StandInCall, channel: AtcChannel) {
    val mp3 = toneMp3
    c.exchange.responseHeaders.set("icy-name", "%s %.2f".format(Locale.US, channel.name, channel.freqMhz))
    c.exchange.responseHeaders.set("icy-br", "32")
    val out = c.stream("audio/mpeg")
    listeners.incrementAndGet()
    try {
        var sent = 0L
        while (true) {
            val at = (sent % mp3.size).toInt()
            val n = minOf(CHUNK, mp3.size - at)
            out.write(mp3, at, n)
            out.flush()
            sent += n
            if (sent > BYTES_PER_SEC) Thread.sleep(n * 1000L / BYTES_PER_SEC)
        }
    } catch (_: IOException) {
    } catch (_: InterruptedException) {
    } finally {
        listeners.decrementAndGet()
    }
}
