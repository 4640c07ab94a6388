package video.player

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The device's part under Robolectric: decoders for the test media, the media files, and time. */
object Device {
    /** Decoders for H.264 and AAC that pass each sample through. */
    fun addDecoders() {
        val video = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)
        for ((name, format) in listOf("avc" to video, "aac" to audio)) {
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            // Only the video codec gets color formats and profile levels.
            if (format == video) capabilities.setColorFormats(intArrayOf(21))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = 8; level = 0x10000 }))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
            // Each buffer holds 10_000 bytes, and every sample is copied through unchanged.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(10_000, 10_000) { input, output -> output.put(input) })
        }
    }

    /** Copies a test resource into the app's files and gives its URI. */
    fun file(context: Context, name: String): String =
        File(context.cacheDir, name).also { file ->
            javaClass.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        }.toURI().toString()

    /** Lets the main thread and the clock run until [done], for at most 10 s. */
    fun until(done: () -> Boolean) {
        // The deadline is wall-clock time, so a condition that never holds fails after 10 real
        // seconds, however far the shadow clock has run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each turn advances the paused main looper by 10 ms and runs what falls due, and the
            // sleep lets the player's own threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }
}
