/*
 * Plays live air-traffic-control audio for a selected aircraft and synthesises short radio squelch
 * clicks around it. start builds an ordered list of feed mounts from the aircraft's nearest
 * airport, and a single background worker tries each mount in turn. For each mount it probes one
 * redirect over HttpURLConnection, opens its own TLS socket, writes a raw HTTP request and skips
 * the response headers. It then cuts MPEG Layer 3 frames out of the body and pushes them through a
 * MediaCodec decoder into a streaming AudioTrack. Callers and the worker share volatile state
 * (isPlaying, a session id, the open socket and display labels), and the worker re-checks
 * isPlaying and the session id so that stop or a new start makes an older worker quit.
 */
package galmevel.radar.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlin.text.Charsets
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry

/**
 * Driven by start, stop, toggleAtcStream and finally shutdown; after shutdown both executors
 * reject new tasks, so any later call that queues work on them fails in the executor.
 */
class AtcAudioPlayer(context: Context) {
    /**
     * A feed to try: mount is the path segment appended to the d.liveatc.net base URL, and label
     * is the text shown while tuning and playing.
     */
    data class LiveAtcFeedCandidate(
        val mount: String,
        val label: String
    )

    /**
     * A mount after the redirect probe; directStreamUrl is either the Location target or the base
     * URL itself when the server answered 200.
     */
    data class ResolvedLiveAtcStream(
        val mount: String,
        val label: String,
        val directStreamUrl: String
    )

    /**
     * Fields decoded from one 4-byte MPEG audio header; frameSizeBytes includes those 4 header
     * bytes, so it is the full byte count readNextMp3Frame pulls for the frame.
     */
    data class Mp3FrameHeader(
        val sampleRate: Int,
        val channels: Int,
        val bitrateKbps: Int,
        val frameSizeBytes: Int
    )

    private val appContext = context.applicationContext
    /**
     * Used to post listener callbacks to the main thread; stop clears every pending post on it
     * before queuing a fresh one.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so streaming tasks run one after another; a new session's task starts only
     * after the previous worker notices the session change and returns.
     */
    private val streamExecutor = Executors.newSingleThreadExecutor()
    /**
     * A second single thread for squelch bursts and socket closes, so a burst's sleep and a close
     * that interrupts a blocked read never run on the caller's thread or wait behind a stream.
     */
    private val sfxExecutor = Executors.newSingleThreadExecutor()
    private var onStateChangedCallback: (() -> Unit)? = null

    @Volatile var isPlaying: Boolean = false; private set
    @Volatile var activeAircraftHex: String? = null; private set
    @Volatile var activeFrequencyLabel: String = ""; private set
    @Volatile var activeTranscriptLine: String = ""; private set
    /**
     * start stamps this with the wall-clock time and stop resets it to 0, so a worker holding an
     * older id exits at its next check even if isPlaying is true again.
     */
    @Volatile private var activeSessionId: Long = 0L
    /**
     * The socket the active worker is reading from, published after the TLS handshake, so stop or
     * a new start can close it and unblock that worker's pending read.
     */
    @Volatile private var activeStreamSocket: Socket? = null

    /**
     * Only one listener is held, and passing null removes it; notifyStateChanged invokes it later
     * on the main thread.
     */
    fun setOnStateChangedListener(listener: (() -> Unit)?) { onStateChangedCallback = listener }

    fun toggleAtcStream(
        aircraft: EnrichedAircraft,
        avionics: EnthusiastAvionicsTelemetry,
        allTraffic: List<EnrichedAircraft>,
        weatherSnapshot: AviationWeatherSnapshot?
    ): Boolean {
        // Returns the new state: false after stopping, true after starting.
        if (isPlaying) { stop(); return false }
        start(aircraft, avionics, allTraffic, weatherSnapshot)
        return true
    }

    fun start(
        aircraft: EnrichedAircraft,
        avionics: EnthusiastAvionicsTelemetry,
        allTraffic: List<EnrichedAircraft>,
        weatherSnapshot: AviationWeatherSnapshot?
    ) {
        // Starting again for the aircraft already playing does nothing; a different aircraft
        // replaces the current session without calling stop, so no key-out burst plays.
        if (isPlaying && activeAircraftHex.equals(aircraft.raw.hex, ignoreCase = true)) return

        // Publishing the new id first makes any older worker's next session check fail.
        val sessionId = System.currentTimeMillis()
        activeSessionId = sessionId
        isPlaying = true
        activeAircraftHex = aircraft.raw.hex
        activeFrequencyLabel = avionics.vhfFrequencyLabel
        val previousSocket = activeStreamSocket
        activeStreamSocket = null
        // The close happens on sfxExecutor rather than here; closing makes the old worker's
        // blocking read throw, which lets it return and frees the single stream thread for this
        // session.
        if (previousSocket != null) sfxExecutor.execute { runCatching { previousSocket.close() } }

        playVhfSquelchBurst(durationMs = 90, isKeyIn = true)

        // Never empty, because resolveCandidateMounts always appends its fixed fallback mounts, so
        // first() cannot throw.
        val candidates = resolveCandidateMounts(aircraft, avionics)
        activeTranscriptLine = "TUNING LIVE ATC · ${candidates.first().label}…"
        notifyStateChanged()

        // Mounts are tried in order. A true result means PCM was written before the stream ended
        // or was stopped, so no further feed is tried; false means the mount failed before any
        // audio, and the next one is tried.
        streamExecutor.execute {
            for (candidate in candidates) {
                if (!isPlaying || activeSessionId != sessionId) break
                val streamedAudio = streamLiveAtcCandidate(candidate, sessionId)
                if (streamedAudio) return@execute
                if (!isPlaying || activeSessionId != sessionId) break
            }
        }
    }

    fun onLiveTelemetryTick(
        aircraft: EnrichedAircraft,
        avionics: EnthusiastAvionicsTelemetry,
        allTraffic: List<EnrichedAircraft>,
        weatherSnapshot: AviationWeatherSnapshot?
    ) {
        // Only refreshes the labels while playing; it neither reconnects when the aircraft changes
        // nor notifies the listener.
        if (!isPlaying) return
        activeAircraftHex = aircraft.raw.hex
        activeFrequencyLabel = avionics.vhfFrequencyLabel
    }

    fun stop() {
        // A second stop while idle does nothing and plays no burst.
        if (!isPlaying) return
        isPlaying = false
        activeSessionId = 0L
        activeTranscriptLine = ""
        // Drops listener posts still queued by the worker, then posts a fresh one below.
        mainHandler.removeCallbacksAndMessages(null)
        val socketToClose = activeStreamSocket
        activeStreamSocket = null
        // Queued even when socketToClose is null; the ?. call makes that case do nothing.
        sfxExecutor.execute { runCatching { socketToClose?.close() } }
        playVhfSquelchBurst(durationMs = 85, isKeyIn = false)
        notifyStateChanged()
    }

    /**
     * stop runs first so its key-out burst and socket close are queued before shutdown;
     * ExecutorService.shutdown still runs tasks already submitted but accepts no new ones.
     */
    fun shutdown() { stop(); streamExecutor.shutdown(); sfxExecutor.shutdown() }

    /**
     * Opens a native Android [Socket] + [SSLSocket], writes the HTTP request manually,
     * consumes (and logs) the response headers to find the exact MP3 byte-offset,
     * then slices the raw MPEG frames out of that stream and feeds them directly
     * to a [MediaCodec] MP3 decoder.
     */
    private fun streamLiveAtcCandidate(
        candidate: LiveAtcFeedCandidate,
        sessionId: Long
    ): Boolean {
        // Returns false without touching audio when the probe fails, so start's loop moves on to
        // the next mount.
        val resolved = resolveIcecastRedirect(candidate) ?: return false
        if (!isPlaying || activeSessionId != sessionId) return false

        Log.i(TAG, "Opening LiveATC Icecast HTTP/1.1 TLS stream: ${resolved.mount} -> ${resolved.directStreamUrl}")

        var socket: SSLSocket? = null
        var codec: MediaCodec? = null
        var audioTrack: AudioTrack? = null
        // Becomes true at the first non-empty PCM write and is the return value, whether the
        // stream then ends, throws or is stopped.
        var emittedAudio = false

        try {
            val uri = Uri.parse(resolved.directStreamUrl)
            val host = uri.host ?: return false
            // Uri.port is -1 when the URL carries no port, so 443 is used.
            val port = if (uri.port > 0) uri.port else 443
            // An empty or missing path becomes "/" so the request line stays well formed; the
            // query keeps its encoded form after a leading '?'.
            val path = uri.encodedPath?.ifEmpty { "/" } ?: "/"
            val query = uri.encodedQuery?.let { "?$it" } ?: ""
            val requestPath = "$path$query"

            // 1. Open raw TCP socket and wrap in SSL for TLS handshake
            val rawSocket = Socket()
            // The connect waits at most 4 s; after that, each read waits at most 8 s before
            // throwing, which ends the stream through the catch below.
            rawSocket.connect(java.net.InetSocketAddress(host, port), 4000)
            rawSocket.soTimeout = 8000
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // autoClose = true means closing sslSocket also closes rawSocket, so the single close
            // in finally or from stop ends the connection.
            val sslSocket = factory.createSocket(rawSocket, host, port, true) as SSLSocket
            socket = sslSocket
            sslSocket.startHandshake()
            // SSLSocket does not check the certificate's host name on its own
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.session)) {
                throw SSLPeerUnverifiedException("Host name not verified: $host")
            }
            // Published only after the handshake, so a stop during connecting cannot close this
            // socket; the session check after the AudioTrack starts covers that case instead.
            activeStreamSocket = sslSocket

            // 2. Write HTTP/1.1 GET request manually
            val httpRequest = buildString {
                // Connection: close asks the server to end the body by closing the socket, which
                // the loop below treats as the end of the feed.
                append("GET $requestPath HTTP/1.1\r\n")
                append("Host: $host\r\n")
                append("User-Agent: $CHROME_USER_AGENT\r\n")
                append("Referer: $LIVEATC_REFERER\r\n")
                append("Accept: */*\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            // The request is pure ASCII; the path and query are already percent-encoded by Uri.
            sslSocket.outputStream.write(httpRequest.toByteArray(Charsets.US_ASCII))
            sslSocket.outputStream.flush()

            // 3. Read and log response headers — find the exact byte offset where MP3 starts
            val headerBuffer = readHttpResponseHeaders(sslSocket.inputStream)
            // Each header byte became one char, so the first line is the status line, for example
            // "HTTP/1.1 200 OK".
            val statusLine = headerBuffer.lineSequence().firstOrNull() ?: ""
            Log.i(TAG, "Step 1: ${candidate.mount} status='$statusLine'")
            // Any status line containing "200" is accepted; every other status, including a
            // further redirect, fails this mount.
            if (!statusLine.contains("200")) {
                Log.w(TAG, "Mount ${candidate.mount} returned non-200: $statusLine")
                return false
            }

            val icyName = headerBuffer.lineSequence()
                .firstOrNull { it.startsWith("icy-name:", ignoreCase = true) }
                ?.substringAfter(":")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            // The icy-name is appended only when the label lacks it: for label "KMIA MIAMI TOWER ·
            // 118.30 MHz" and icy-name "Tower", the ignore-case match keeps the label unchanged.
            val displayLabel = if (icyName != null && !candidate.label.contains(icyName, ignoreCase = true)) {
                "${candidate.label} ($icyName)"
            } else {
                candidate.label
            }

            // 4. Read the first MP3 frame to configure MediaCodec
            val firstFrameResult = readNextMp3Frame(sslSocket.inputStream)
            if (firstFrameResult == null) {
                Log.w(TAG, "Step 2: No MP3 frame found on ${candidate.mount}")
                return false
            }
            val (firstHeader, firstFrameBytes) = firstFrameResult
            Log.i(TAG, "Step 2: First MP3 frame read on ${candidate.mount} (${firstHeader.sampleRate}Hz, ${firstHeader.bitrateKbps}kbps, ${firstHeader.frameSizeBytes}B)")

            // 5. Configure MediaCodec MP3 decoder from the first frame header
            val mediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_MPEG,
                firstHeader.sampleRate,
                firstHeader.channels
            )
            val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG)
            codec = decoder
            // No output surface, crypto or flags: decoded PCM is read back from the output
            // buffers.
            decoder.configure(mediaFormat, null, null, 0)
            decoder.start()

            // 6. Create a streaming AudioTrack to output decoded PCM
            var currentSampleRate = firstHeader.sampleRate
            // Header channels are 1 or 2, mapped to mono or stereo; the decoder may still report
            // another format, which the drain loop handles.
            var currentChannelMask = if (firstHeader.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            audioTrack = createStreamingAudioTrack(currentSampleRate, currentChannelMask)
            audioTrack.play()

            // A stop() while the stream was connecting has already cleared the label.
            if (!isPlaying || activeSessionId != sessionId) return false
            activeTranscriptLine = "LIVE ATC · $displayLabel"
            Log.i(TAG, "PLAYING LIVE ATC STREAM: $displayLabel (${firstHeader.sampleRate} Hz, ${firstHeader.bitrateKbps} kbps)")
            notifyStateChanged()

            val bufferInfo = MediaCodec.BufferInfo()
            var presentationTimeUs = 0L
            // The 10 ms waits for input and for the first output dequeue keep each pass short, so
            // the session checks run often.
            val timeoutUs = 10_000L
            
            // Feed the first frame immediately
            var pendingFrame: ByteArray? = firstFrameBytes
            
            // Each pass feeds at most one frame, drains all ready output, then blocks reading the
            // next frame from the socket; a stop is noticed once that read returns or throws.
            while (isPlaying && activeSessionId == sessionId) {
                // Feed the current frame to the decoder
                val feedingFrame = pendingFrame
                if (feedingFrame != null) {
                    val inputBufferIndex = decoder.dequeueInputBuffer(timeoutUs)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputBufferIndex)
                        if (inputBuffer != null) {
                            inputBuffer.clear()
                            inputBuffer.put(feedingFrame)
                            decoder.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                feedingFrame.size,
                                presentationTimeUs,
                                0
                            )
                            // Fixed presentation-time step per frame
                            presentationTimeUs += 72_000L
                        }
                    }
                    pendingFrame = null // Clear it; a frame that found no input buffer is dropped
                }

                // Drain decoder output to AudioTrack
                var outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
                // INFO_TRY_AGAIN_LATER and other negative codes end the drain; format changes are
                // handled inline and draining continues.
                while (outIndex >= 0 || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val outFormat = decoder.outputFormat
                        val newSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val newChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        val newChannelMask = if (newChannels <= 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                        // The track is rebuilt only when the rate or layout actually changed; for
                        // example, a stream whose header said 2 channels but whose decoder outputs
                        // 1 gets a new mono track.
                        if (newSampleRate != currentSampleRate || newChannelMask != currentChannelMask) {
                            currentSampleRate = newSampleRate
                            currentChannelMask = newChannelMask
                            runCatching {
                                audioTrack?.stop()
                                audioTrack?.release()
                            }
                            audioTrack = createStreamingAudioTrack(currentSampleRate, currentChannelMask)
                            audioTrack.play()
                        }
                    } else if (outIndex >= 0) {
                        val outputBuffer = decoder.getOutputBuffer(outIndex)
                        // Empty output buffers are released without a write and do not count as
                        // emitted audio.
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            val pcmBytes = ByteArray(bufferInfo.size)
                            // position and limit isolate the valid PCM region, offset to offset +
                            // size, before copying.
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.get(pcmBytes)
                            // In MODE_STREAM this write blocks until the track has room, which
                            // paces the whole loop to playback speed.
                            audioTrack?.write(pcmBytes, 0, pcmBytes.size)
                            emittedAudio = true
                        }
                        // Every dequeued index goes back to the codec, even when nothing was
                        // written, or the decoder runs out of output buffers.
                        decoder.releaseOutputBuffer(outIndex, false)
                    }
                    outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0L)
                }

                // Read next MP3 frame from Icecast stream
                val nextFrame = readNextMp3Frame(sslSocket.inputStream)
                if (nextFrame == null) {
                    break // Stream ended
                }
                pendingFrame = nextFrame.second
            }
        } catch (error: Exception) {
            // Exceptions after stop or a session change are expected, since the socket was closed
            // under the read, and are not logged.
            if (isPlaying && activeSessionId == sessionId) {
                Log.w(TAG, "Stream error on ${candidate.mount}: ${error.javaClass.simpleName}: ${error.message}")
            }
        } finally {
            // Each release has its own runCatching, so one failure still lets the others run; the
            // socket is closed here even if it was never published.
            runCatching { audioTrack?.stop(); audioTrack?.release() }
            runCatching { codec?.stop(); codec?.release() }
            runCatching { socket?.close() }
        }

        return emittedAudio
    }

    /**
     * Reads HTTP response headers byte-by-byte from [input] until the blank line
     * (\r\n\r\n) that separates headers from body, and returns the full header string.
     * This leaves [input] positioned exactly at the first byte of the MP3 body.
     */
    private fun readHttpResponseHeaders(input: InputStream): String {
        val buffer = StringBuilder(512)
        var matchState = 0 // tracks partial \r\n\r\n sequence
        // Headers are capped at 8192 chars; hitting the cap or end of stream returns whatever was
        // read, and the caller's status check and frame scan work on that.
        while (buffer.length < 8192) {
            val byte = input.read()
            if (byte < 0) break
            // Each byte maps to exactly one char, so reading never runs past the blank line into
            // the body.
            val ch = byte.toChar()
            buffer.append(ch)
            
            // State Machine for detecting \r\n\r\n
            // matchState: 0 (Not started) -> 1 (saw \r) -> 2 (saw \r\n) -> 3 (saw \r\n\r) -> 4 (saw \r\n\r\n)
            matchState = when {
                // For "OK\r\n\r\n" the state stays 0 through O and K, then goes 1, 2, 3, 4, and
                // the loop stops with the stream right after the final \n.
                matchState == 0 && ch == '\r' -> 1
                matchState == 1 && ch == '\n' -> 2
                matchState == 2 && ch == '\r' -> 3
                matchState == 3 && ch == '\n' -> 4
                ch == '\r' -> 1 // A new \r could start a new sequence instead of falling back to 0
                else -> 0
            }

            if (matchState == 4) break
        }
        return buffer.toString()
    }

    /**
     * getMinBufferSize returns a negative error code for unsupported formats; coerceAtLeast(2048)
     * then gives 2048, and the builder gets a positive 4096-byte buffer, twice the minimum.
     */
    private fun createStreamingAudioTrack(sampleRate: Int, channelMask: Int): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(2048)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(minBuf * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /**
     * Scans [input] byte-by-byte until it finds the next valid MPEG frame sync word,
     * reads the complete frame (header + payload), and returns the header + raw frame bytes.
     * Returns null if the stream ends before a valid frame is found.
     */
    private fun readNextMp3Frame(input: InputStream): Pair<Mp3FrameHeader, ByteArray>? {
        // Scan for the 4-byte MPEG sync word: 0xFF 0xFB / 0xFF 0xF3 / 0xFF 0xF2 etc.
        // We scan for the 0xFF first byte then validate the full 4-byte header.
        // Fill initial 4-byte window
        val headerBytes = intArrayOf(input.read(), input.read(), input.read(), input.read())
        // A stream with fewer than four bytes left yields null.
        if (headerBytes.any { it < 0 }) return null

        var scanAttempts = 0
        // At most 16384 one-byte slides are tried, so a body with no frame sync ends the read
        // after about 16 KB instead of scanning forever.
        while (scanAttempts < 16384) {
            val header = parseMp3FrameHeader(headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3])
            if (header != null) {
                // Valid sync found — read the rest of the frame payload
                val frameBytes = ByteArray(header.frameSizeBytes)
                frameBytes[0] = headerBytes[0].toByte()
                frameBytes[1] = headerBytes[1].toByte()
                frameBytes[2] = headerBytes[2].toByte()
                frameBytes[3] = headerBytes[3].toByte()
                var offset = 4
                while (offset < header.frameSizeBytes) {
                    // read may return fewer bytes than asked for, so the loop repeats until the
                    // frame is full; end of stream mid-frame returns null and drops the partial
                    // frame.
                    val read = input.read(frameBytes, offset, header.frameSizeBytes - offset)
                    if (read <= 0) return null
                    offset += read
                }
                return header to frameBytes
            }
            // No sync yet — slide window forward by one byte
            headerBytes[0] = headerBytes[1]
            headerBytes[1] = headerBytes[2]
            headerBytes[2] = headerBytes[3]
            val nextByte = input.read()
            if (nextByte < 0) return null
            headerBytes[3] = nextByte
            scanAttempts++
        }
        return null
    }

    /**
     * Probes the mount once without following redirects. A 301–308 response with a Location header
     * gives that target, and 200 keeps the base URL; any other code, a redirect without Location,
     * or any exception caught by runCatching gives null. The 2.5 s timeouts bound how long one
     * dead mount holds up the loop.
     */
    private fun resolveIcecastRedirect(candidate: LiveAtcFeedCandidate): ResolvedLiveAtcStream? {
        return runCatching {
            val connection = (URL("https://d.liveatc.net/${candidate.mount}").openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 2500
                readTimeout = 2500
                requestMethod = "GET"
                setRequestProperty("User-Agent", CHROME_USER_AGENT)
                setRequestProperty("Referer", LIVEATC_REFERER)
                setRequestProperty("Accept", "*/*")
            }
            // Reading responseCode sends the request; the body is never read before disconnect.
            val code = connection.responseCode
            val redirect = connection.getHeaderField("Location")?.trim()
            connection.disconnect()
            when {
                code in 301..308 && !redirect.isNullOrBlank() ->
                    ResolvedLiveAtcStream(candidate.mount, candidate.label, redirect)
                code == 200 ->
                    ResolvedLiveAtcStream(candidate.mount, candidate.label, "https://d.liveatc.net/${candidate.mount}")
                else -> null
            }
        }.getOrNull()
    }

    private fun playVhfSquelchBurst(durationMs: Int, isKeyIn: Boolean) {
        sfxExecutor.execute {
            runCatching {
                val sampleRate = 22050
                // For 90 ms this is 22050 * 90 / 1000 = 1984 mono samples.
                val frameCount = sampleRate * durationMs / 1000
                val pcmBuffer = ShortArray(frameCount)
                val fundamentalHz = if (isKeyIn) 1040.0 else 880.0
                var noiseState = 0.0
                for (i in pcmBuffer.indices) {
                    val envelope = when {
                        // A linear rise over the first fifth (396 samples of 1984), then a linear
                        // fall spread over 0.85 of the length, so the last sample still has
                        // envelope 1 - (1983 - 396.8) / 1686.4 ≈ 0.06.
                        i < frameCount / 5 -> i / (frameCount / 5.0)
                        else -> 1.0 - ((i - frameCount / 5.0) / (frameCount * 0.85)).coerceIn(0.0, 1.0)
                    }
                    // A one-pole low-pass over white noise: each sample keeps 35% of the previous
                    // one, and the state stays within -1 to 1.
                    noiseState = noiseState * 0.35 + Random.nextDouble(-1.0, 1.0) * 0.65
                    val sine = sin(2.0 * PI * fundamentalHz * i / sampleRate) * 0.28
                    // The peak stays far below the 16-bit range: (0.28 + 0.42) * 9500 = 6650 at
                    // most, and the clamp bounds the conversion anyway.
                    val raw = (sine + noiseState * 0.42) * envelope * 9500
                    pcmBuffer[i] = raw.roundToInt().coerceIn(-32768, 32767).toShort()
                }
                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(pcmBuffer.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // In MODE_STATIC the buffer, sized at 2 bytes per sample, is written in full
                // before play.
                audioTrack.write(pcmBuffer, 0, pcmBuffer.size)
                audioTrack.play()
                // Sleeping for the burst length plus 40 ms before stop lets the static track
                // finish; this blocks sfxExecutor, so socket closes queued behind a burst wait for
                // it.
                Thread.sleep(durationMs + 40L)
                audioTrack.stop()
                audioTrack.release()
            }
        }
    }

    /**
     * Posting means the listener always runs on the main looper, and it is read when the post
     * runs, so a listener set after posting still gets the call.
     */
    private fun notifyStateChanged() {
        mainHandler.post { onStateChangedCallback?.invoke() }
    }

    companion object {
        private const val TAG = "GalmevelATC"
        private const val CHROME_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        private const val LIVEATC_REFERER = "https://www.liveatc.net/"

        // MPEG-1 Layer 3 bitrate table (kbps). Index 0 and 15 are invalid.
        private val BITRATES_V1_L3 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        // MPEG-2/2.5 Layer 3 bitrate table (kbps)
        private val BITRATES_V2_L3 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)

        /**
         * Parses a 4-byte MPEG audio frame sync header and returns frame metadata,
         * or null if the bytes don't form a valid Layer 3 sync word.
         */
        fun parseMp3FrameHeader(b0: Int, b1: Int, b2: Int, b3: Int): Mp3FrameHeader? {
            // Sync word check: first 11 bits must be 1 (0xFF followed by 0xE0+)
            if ((b0 and 0xFF) != 0xFF || (b1 and 0xE0) != 0xE0) return null

            // For the common byte b1 = 0xFB, (0xFB shr 3) and 3 = 3, which is MPEG-1, and (0xFB
            // shr 1) and 3 = 1, which is Layer 3.
            val versionBits = (b1 shr 3) and 0x03   // 01 = reserved, skip
            if (versionBits == 0x01) return null
            val isV1 = versionBits == 0x03

            val layerBits = (b1 shr 1) and 0x03     // 01 = Layer 3 — we only handle Layer 3
            if (layerBits != 0x01) return null

            // For b2 = 0x90: bitrateIdx = 9, which is 128 kbps in the MPEG-1 table; sampleRateIdx
            // = 0, which is 44100 Hz; and padding = 0.
            val bitrateIdx = (b2 shr 4) and 0x0F
            if (bitrateIdx == 0 || bitrateIdx == 15) return null  // free / bad

            val sampleRateIdx = (b2 shr 2) and 0x03
            if (sampleRateIdx == 0x03) return null  // reserved

            val bitrateKbps = if (isV1) BITRATES_V1_L3[bitrateIdx] else BITRATES_V2_L3[bitrateIdx]
            if (bitrateKbps <= 0) return null

            val sampleRate = when (versionBits) {
                0x03 -> when (sampleRateIdx) { 0 -> 44100; 1 -> 48000; else -> 32000 }  // V1
                0x02 -> when (sampleRateIdx) { 0 -> 22050; 1 -> 24000; else -> 16000 }   // V2
                else -> when (sampleRateIdx) { 0 -> 11025; 1 -> 12000; else -> 8000  }   // V2.5
            }

            val padding = (b2 shr 1) and 0x01
            // Layer 3 frame size formula: 144 (MPEG-1) or 72 (MPEG-2/2.5) * bitrate / sampleRate + padding
            val coefficient = if (isV1) 144 else 72
            // Integer division truncates: MPEG-1 at 128 kbps and 44100 Hz without padding gives
            // 144 * 128000 / 44100 = 417 bytes, or 418 with padding.
            val frameSizeBytes = (coefficient * bitrateKbps * 1000 / sampleRate) + padding
            if (frameSizeBytes < 24 || frameSizeBytes > 2880) return null

            val channelMode = (b3 shr 6) and 0x03
            // Stereo, joint stereo and dual channel all count as 2 channels.
            val channels = if (channelMode == 0x03) 1 else 2  // 0x03 = mono

            return Mp3FrameHeader(
                sampleRate = sampleRate,
                channels = channels,
                bitrateKbps = bitrateKbps,
                frameSizeBytes = frameSizeBytes
            )
        }

        /**
         * Builds the ordered feed list for start. It has the local guesses for the nearest
         * airport, or the San Juan mounts inside that region, followed by four fixed fallbacks,
         * with each mount kept once.
         */
        fun resolveCandidateMounts(
            aircraft: EnrichedAircraft,
            avionics: EnthusiastAvionicsTelemetry
        ): List<LiveAtcFeedCandidate> {
            val nearestAirport = FlightSearchClient.findNearestAirport(aircraft.raw.lat, aircraft.raw.lon)
            val icao = nearestAirport.icao.lowercase(Locale.US)
            // Keeps the text before " ·"; a label without that separator is used whole, trimmed.
            val freq = avionics.vhfFrequencyLabel.substringBefore(" ·").trim()
            val primary = mutableListOf<LiveAtcFeedCandidate>()
            // The region holds when the nearest code starts with tj or ti, or when the aircraft
            // sits inside the 17–19.5 latitude, −68 to −64 longitude box.
            val isSanJuanRegion = icao.startsWith("tj") || icao.startsWith("ti") ||
                (aircraft.raw.lat in 17.0..19.5 && aircraft.raw.lon in -68.0..-64.0)
            if (isSanJuanRegion) {
                // On the ground the ground mount goes first; the later tjsj1_gnd is then dropped
                // by de-duplication, so the order becomes gnd, twr, atis.
                if (aircraft.raw.isOnGround) primary += LiveAtcFeedCandidate("tjsj1_gnd", "TJSJ SAN JUAN GND · 121.90 MHz")
                primary += LiveAtcFeedCandidate("tjsj1_twr", "TJSJ SAN JUAN TOWER · $freq")
                primary += LiveAtcFeedCandidate("tjsj1_gnd", "TJSJ SAN JUAN GND · 121.90 MHz")
                primary += LiveAtcFeedCandidate("tjsj1_atis", "TJSJ SAN JUAN ATIS · 125.80 MHz")
            } else {
                // Several numbered mount-name patterns are guessed; a guess that does not exist
                // fails at the redirect probe, and the next one is tried.
                primary += LiveAtcFeedCandidate("${icao}1_twr", "${nearestAirport.icao} TOWER · $freq")
                primary += LiveAtcFeedCandidate("${icao}_twr", "${nearestAirport.icao} TOWER · $freq")
                primary += LiveAtcFeedCandidate("${icao}3_twr", "${nearestAirport.icao} TOWER · $freq")
                primary += LiveAtcFeedCandidate("${icao}9_s", "${nearestAirport.icao} TOWER/GND · $freq")
            }
            primary += LiveAtcFeedCandidate("tjsj1_twr", "TJSJ SAN JUAN TOWER · 119.40 MHz")
            primary += LiveAtcFeedCandidate("kmia3_twr", "KMIA MIAMI TOWER · 118.30 MHz")
            primary += LiveAtcFeedCandidate("kjfk_twr", "KJFK NEW YORK TOWER · 119.10 MHz")
            primary += LiveAtcFeedCandidate("katl_twr", "KATL ATLANTA TOWER · 119.10 MHz")
            // Keeps the first entry per mount along with its label. For kmia the guesses
            // kmia1_twr, kmia_twr, kmia3_twr and kmia9_s come first, and the later kmia3_twr
            // fallback is dropped, keeping the label with the current frequency.
            val seen = HashSet<String>()
            return buildList { primary.forEach { if (seen.add(it.mount)) add(it) } }
        }

        /**
         * Composes a simulated controller call from the callsign, nearest airport, frequency
         * label, position relative to the observer, current flight values and the closest METAR.
         */
        fun buildControllerContactTransmission(
            aircraft: EnrichedAircraft,
            avionics: EnthusiastAvionicsTelemetry,
            weatherSnapshot: AviationWeatherSnapshot?
        ): String {
            val spokenCallsign = toSpokenAviationCallsign(aircraft.displayTitle)
            val apt = FlightSearchClient.findNearestAirport(aircraft.raw.lat, aircraft.raw.lon)
            // Only the first word of the airport name is spoken, so "Miami International" becomes
            // "Miami".
            val aptSpoken = apt.name.substringBefore(" ")
            // Checks run in order, so a label containing both Center and Departure yields Center.
            val facility = when {
                avionics.vhfFrequencyLabel.contains("Center", true) -> "$aptSpoken Center"
                avionics.vhfFrequencyLabel.contains("Departure", true) -> "$aptSpoken Departure"
                avionics.vhfFrequencyLabel.contains("CTAF", true) -> "${apt.iata} Tower"
                else -> "$aptSpoken Approach"
            }
            // "118.30 MHz" becomes "118 point 30"; a label without " MHz" is used whole, with
            // every dot replaced.
            val freqSpoken = avionics.vhfFrequencyLabel.substringBefore(" MHz").replace(".", " point ")
            // Rounded to the nearest mile and never below 1, so 0.3 nm is spoken as 1 mile.
            val distNm = aircraft.acoustic.horizontalDistanceNm.roundToInt().coerceAtLeast(1)
            val cardinal = toSpokenCardinal(aircraft.acoustic.cardinalDirection)
            val altBase100 = (aircraft.raw.altBaroFeet / 100) * 100
            // A missing track falls back to heading 90.
            val hdg = aircraft.raw.trackDeg?.roundToInt() ?: 90
            val spd = aircraft.raw.groundSpeedKnots.roundToInt()
            // Nearest METAR by straight-line distance in raw degrees; a null snapshot or empty map
            // leaves metar null and uses the shorter phrase.
            val metar = weatherSnapshot?.metarsByIata?.values?.minByOrNull {
                Math.hypot(aircraft.raw.lat - it.lat, aircraft.raw.lon - it.lon)
            }
            val weatherPhrase = if (metar != null) {
                // The wind direction is zero-padded to three digits, so 50 is spoken as 050.
                val dirStr = String.format(Locale.US, "%03d", metar.windDirDeg)
                "${metar.iataCode} wind $dirStr at ${metar.windSpeedKt}, altimeter 2 9 9 8."
            } else "Altimeter 2 9 9 8."
            return "$spokenCallsign, $facility on $freqSpoken. Radar contact $distNm miles $cardinal of observer. Maintain $altBase100 feet, heading $hdg, speed $spd knots. $weatherPhrase"
        }

        /**
         * Converts raw ICAO airline callsigns to spoken phonetics for ATC audio readability.
         * e.g., 'AAL123' → 'American 1 2 3'; 'N738AY' → 'November 7 3 8 Alpha Yankee'
         */
        fun toSpokenAviationCallsign(rawCallsign: String): String {
            val clean = rawCallsign.trim().uppercase(Locale.US)
            // The airline path needs at least four characters so the three-letter prefix leaves a
            // suffix; every suffix character is spaced out, letters included, so "FDX12A" becomes
            // "FedEx 1 2 A".
            if (clean.length >= 4) {
                val prefix = clean.take(3)
                val digitsSuffix = clean.drop(3).trim()
                val airlineName = when (prefix) {
                    "AAL" -> "American"
                    "UAL" -> "United"
                    "DAL" -> "Delta"
                    "SWA" -> "Southwest"
                    "JBU" -> "JetBlue"
                    "NKS" -> "Spirit"
                    "FFT" -> "Frontier"
                    "AVA" -> "Avianca"
                    "CMP" -> "Copa"
                    "SCX" -> "Sun Country"
                    "BEZ", "MXY" -> "Breeze"
                    "RCH" -> "Reach"
                    "CNV" -> "Convoy"
                    "FDX" -> "FedEx"
                    "UPS" -> "U P S"
                    "KAP" -> "Cair"
                    "JLG" -> "Jetstream"
                    "VAL" -> "Vieques Air Link"
                    "VQS" -> "Vieques"
                    "CGC" -> "Coast Guard"
                    else -> null
                }
                if (airlineName != null && digitsSuffix.isNotEmpty()) {
                    val spaced = digitsSuffix.toCharArray().joinToString(" ")
                    return "$airlineName $spaced"
                }
            }
            // Reached for unknown prefixes: "N12AB" becomes "November 1 2 Alpha Bravo", while the
            // 7-character "N1234AB" fails the length check and is returned unchanged.
            if (clean.startsWith("N") && clean.length in 3..6 && clean[1].isDigit()) {
                val rest = clean.drop(1).map { c ->
                    if (c in '0'..'9') c.toString() else natoPhonetic(c)
                }.joinToString(" ")
                return "November $rest"
            }
            // Anything else is returned trimmed and upper-cased.
            return clean
        }

        /**
         * Sixteen-point directions fold onto the adjacent intercardinal, so NNE and ENE both
         * become northeast; unknown strings pass through unchanged.
         */
        private fun toSpokenCardinal(card: String): String = when (card.uppercase(Locale.US)) {
            "N" -> "north"; "NE" -> "northeast"; "E" -> "east"; "SE" -> "southeast"
            "S" -> "south"; "SW" -> "southwest"; "W" -> "west"; "NW" -> "northwest"
            "NNE" -> "northeast"; "ENE" -> "northeast"; "ESE" -> "southeast"; "SSE" -> "southeast"
            "SSW" -> "southwest"; "WSW" -> "southwest"; "WNW" -> "northwest"; "NNW" -> "northwest"
            else -> card
        }

        /**
         * Only called for non-digit characters; anything that is not a letter, such as a hyphen,
         * is returned as itself.
         */
        private fun natoPhonetic(ch: Char): String = when (ch.uppercaseChar()) {
            'A' -> "Alpha"; 'B' -> "Bravo"; 'C' -> "Charlie"; 'D' -> "Delta"
            'E' -> "Echo"; 'F' -> "Foxtrot"; 'G' -> "Golf"; 'H' -> "Hotel"
            'I' -> "India"; 'J' -> "Juliet"; 'K' -> "Kilo"; 'L' -> "Lima"
            'M' -> "Mike"; 'N' -> "November"; 'O' -> "Oscar"; 'P' -> "Papa"
            'Q' -> "Quebec"; 'R' -> "Romeo"; 'S' -> "Sierra"; 'T' -> "Tango"
            'U' -> "Uniform"; 'V' -> "Victor"; 'W' -> "Whiskey"; 'X' -> "X-ray"
            'Y' -> "Yankee"; 'Z' -> "Zulu"; else -> ch.toString()
        }
    }
}
