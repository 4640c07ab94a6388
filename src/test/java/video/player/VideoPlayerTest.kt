package video.player

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.SurfaceView
import io.flutter.embedding.android.i_2
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val host = Robolectric.buildActivity(i_2::class.java).setup().get()
    private val channel = y6.d_2()
    private val surfaceView = SurfaceView(host)
    private var textureReleased = false
    private val texture = object : TextureRegistry.SurfaceTextureEntry {
        val surfaceTexture = SurfaceTexture(0)
        override fun surfaceTexture() = surfaceTexture
        override fun release() { textureReleased = true }
    }
    private val events = mutableListOf<Any?>()
    private val sink = object : y6.d_2.b_2 {
        override fun success(event: Any?) { events.add(event) }
        override fun error(code: String, message: String?, details: Any?) { events.add(listOf(code, message, details)) }
    }
    private var results = 0

    private fun player(textureId: Long = 1, loadConfig: LoadConfig? = null) =
        VideoPlayer(host, textureId, channel, surfaceView, texture, loadConfig).also { channel.handler!!.onListen(null, sink) }

    private fun addMedia(uri: String, vararg formats: MediaFormat) =
        formats.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), it, ByteArray(0)) }

    private fun video(width: Int = 1920, height: Int = 1080, rotation: Int = 0) =
        MediaFormat.createVideoFormat("video/avc", width, height).apply {
            setInteger(MediaFormat.KEY_ROTATION, rotation)
            setLong(MediaFormat.KEY_DURATION, 10_000_000)
        }

    private fun audio(id: Int) = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2).apply { setInteger(MediaFormat.KEY_TRACK_ID, id) }

    private fun VideoPlayer.load(
        uri: String, key: String = "k", useCache: Boolean = false, downloadId: String? = null,
        subtitles: Map<String, Any?>? = null, useSurfaceView: Boolean = false, prev: Boolean = false, next: Boolean = false
    ) = setDataSource(host, host, key, uri, null, null, { results++ }, useCache, 0, null, null, null,
        downloadId, null, subtitles, useSurfaceView, "title", null, null, prev, next)

    private fun named(name: String) = events.filterIsInstance<Map<*, *>>().filter { it["event"] == name }

    @Test
    fun loadSendsInitializedWithRotatedSize() {
        addMedia("file:///a.mp4", video(rotation = 90), audio(2))
        player().load("file:///a.mp4")
        assertEquals(1, results)
        assertEquals(listOf(mapOf("event" to "initialized", "key" to "k", "duration" to 10_000L, "width" to 1080, "height" to 1920)), named("initialized"))
    }
}
