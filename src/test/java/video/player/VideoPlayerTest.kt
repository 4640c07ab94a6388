package video.player

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.session.x_2
import androidx.media3.ui.SubtitleView
import io.flutter.embedding.android.i_2
import io.flutter.view.TextureRegistry
import java.io.File
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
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

    private val flutterView get() = host.findViewById<FrameLayout>(i_2.e)!!

    private fun names() = events.map { (it as? Map<*, *>)?.get("event") }

    private fun VideoPlayer.field(name: String): Any? =
        VideoPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private val VideoPlayer.device get() = field("player") as Z.x_2

    @Test
    fun loadSendsBufferingSizeAndInitialized() {
        addMedia(A, video(rotation = 90), audio(2))
        addMedia(B, video())
        val player = player(loadConfig = LoadConfig(maxBufferMs = 1000))
        player.load(A)
        assertEquals(1, results)
        assertEquals(listOf("bufferingUpdate", "bufferingStart", "onSizeChange", "initialized", "bufferingEnd"), names())
        assertEquals(listOf(listOf(0L, 1000L)), named("bufferingUpdate")[0]["values"])
        assertEquals(mapOf("event" to "onSizeChange", "height" to 1080, "width" to 1920, "key" to "k"), named("onSizeChange")[0])
        assertEquals(mapOf("event" to "initialized", "key" to "k", "duration" to 10_000L, "width" to 1080, "height" to 1920), named("initialized")[0])
        player.load(B, key = "k2")
        assertEquals(mapOf("event" to "initialized", "key" to "k2", "duration" to 10_000L, "width" to 1920, "height" to 1080), named("initialized")[1])
    }

    @Test
    fun surfaceViewOutputHoldsSubtitlesUntilATextureSource() {
        addMedia(A, video())
        val player = player()
        player.load(A)
        player.load(A, useSurfaceView = true, subtitles = mapOf(SRT to "en"))
        player.selectTrack("", 0, true, host)
        assertSame(surfaceView, player.device.output)
        assertTrue(player.container.getChildAt(0) is SubtitleView)
        player.load(A)
        assertTrue(player.device.output is Surface)
        assertEquals(0, player.container.childCount)
        assertFalse(textureReleased)
    }

    @Test
    fun downloadPlaysFromTheCacheThatHoldsItsUri() {
        addMedia(B, video())
        U.c_2(host).writableDatabase.execSQL("INSERT INTO downloads VALUES (?, ?)", arrayOf("d1", B))
        val player = player()
        val cacheFolder = { (player.device.source!!.dataSourceFactory as W.c_2.c_3).cache!!.folder.name }
        player.load(B, useCache = true, downloadId = "d1")
        assertEquals("video_cache_fallback", cacheFolder())
        File(host.filesDir, "video_cache/" + URLEncoder.encode(B, "UTF-8")).createNewFile()
        player.load(B, useCache = true, downloadId = "d1")
        assertEquals("video_cache", cacheFolder())
        assertEquals(2, named("initialized").size)
        player.load(B, useCache = true, downloadId = "d2")
        assertEquals(listOf("VideoError", "Видео нет в локальном хранилище.", 0), events.last())
        assertEquals(3, results)
    }

    @Test
    fun selectTrackOverridesTheGroupOfTheRelativeId() {
        addMedia(A, video(), audio(5), audio(6), audio(7))
        val player = player()
        player.load(A, subtitles = mapOf(SRT to "en", "https://s/fr.ass" to "fr"))
        fun picked(type: Int) = player.getTrackSelectionParameters2().overrides[type]!!.group.formats[0].run { "$b $sampleMimeType" }
        player.selectTrack("", 1, false, host)
        assertEquals("6 audio/mp4a-latm", picked(1))
        player.selectTrack("", 0, true, host)
        assertEquals("1:1 application/x-subrip", picked(3))
        player.selectTrack("", 1, true, host)
        assertEquals("2:2 text/x-ssa", picked(3))
        val view = flutterView.getChildAt(0) as SubtitleView
        player.device.listeners.forEach { it.q(R.d_2(listOf(R.a_2("Hi")))) }
        assertEquals("Hi", view.textView.text.toString())
        player.selectTrack("", -2, true, host)
        assertEquals("", view.textView.text.toString())
        player.selectTrack("", -1, true, host)
        assertEquals(setOf(3), player.getTrackSelectionParameters2().disabledTypes)
        assertNull(view.parent)
    }

    @Test
    fun transportPlaysSeeksCompletesAndLoops() {
        addMedia(A, video())
        addMedia(LIVE, MediaFormat.createVideoFormat("video/avc", 640, 360))
        val player = player()
        player.load(A)
        player.play2()
        assertTrue(player.device.isPlaying)
        player.pause2()
        assertFalse(player.device.isPlaying)
        events.clear()
        player.seekTo(4000)
        assertEquals(listOf("bufferingUpdate", "bufferingStart", "bufferingEnd"), names())
        assertEquals(4000L, player.getAbsolutePosition())
        player.seekTo(10_000)
        assertEquals(mapOf("event" to "completed", "key" to "k"), events.last())
        player.setLooping(true)
        player.seekTo(10_000)
        assertEquals(0L, player.getPosition())
        val start = System.currentTimeMillis()
        player.load(LIVE)
        player.seekTo(1000)
        assertTrue(player.getAbsolutePosition() - 1000 in start..System.currentTimeMillis())
    }

    @Test
    fun settingsReachThePlayer() {
        val player = player()
        player.setVolume(1.5)
        assertEquals(1f, player.device.currentVolume)
        player.setVolume(-0.2)
        assertEquals(0f, player.device.currentVolume)
        player.setPlaybackSpeed(1.5)
        assertEquals(1.5f, player.device.playbackParameters.speed)
        player.setHandleAudioFocus(true)
        assertTrue(player.device.handleAudioFocus)
        player.setHandleAudioFocus(false)
        assertFalse(player.device.handleAudioFocus)
    }

    @Test
    fun volumePercentFollowsTheStreamMaximum() {
        val audio = host.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setStreamMaxVolume(15)
        val player = player()
        player.setVolumePercent(50)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(46, player.getVolumePercent())
        shadowOf(audio).setStreamMaxVolume(0)
        assertEquals(0, player.getVolumePercent())
    }

    @Test
    fun bufferingLimitsTakeEachBranch() {
        val player = player()
        fun limits() = player.getTrackSelectionParameters2().run { listOf(maxVideoWidth, maxVideoHeight, flagK0) }
        player.setBufferingLimits(640, 360, false)
        assertEquals(listOf(640, 360, false), limits())
        player.setBufferingLimits(0, 1080, true)
        assertEquals(listOf(Int.MAX_VALUE, 1100, true), limits())
        player.setBufferingLimits(5, 0, false)
        assertEquals(listOf(Int.MAX_VALUE, 1100, true), limits())
        player.setBufferingLimits(0, 0, true)
        assertEquals(listOf(Int.MAX_VALUE, Int.MAX_VALUE, false), limits())
    }

    @Test
    fun tunnelingAppliesUnder1920WithATunnelingDecoder() {
        val format = MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setFeatureEnabled(FEATURE_TunneledPlayback, true) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(intArrayOf(21)).build()).build()
        )
        addMedia(A, video(1280, 720))
        addMedia(B, video())
        addMedia(LIVE, MediaFormat.createVideoFormat("video/hevc", 1280, 720))
        val player = player()
        player.load(LIVE)
        player.load(B)
        assertTrue(player.getTrackSelectionParameters2().flagV0)
        player.load(A)
        assertFalse(player.getTrackSelectionParameters2().flagV0)
    }

    @Test
    fun mediaSessionSendsControlsToDart() {
        addMedia(A, video())
        assertNull(player().field("mediaSession"))
        val player = player(textureId = 0)
        player.load(A, prev = true)
        val session = player.field("mediaSession") as x_2
        val controller = session.player
        assertEquals(setOf(1, 5, 7, 9, 8), controller.j().commands)
        events.clear()
        controller.play()
        controller.pause()
        controller.S()
        controller.K()
        assertEquals(listOf("play", "pause", "next", "prev"), names())
        assertFalse(player.device.playOnReady)
        player.load(A, next = true)
        assertEquals(setOf(1, 5, 7, 9, 6), controller.j().commands)
        player.releaseMediaSession()
        assertTrue(session.released)
    }

    @Test
    fun pipAutoEntersWhilePlaying() {
        addMedia(A, video())
        val player = player()
        player.setPipAutoEnter(true)
        player.load(A)
        player.play2()
        assertTrue(host.pipParams!!.isAutoEnterEnabled)
        player.pause2()
        assertFalse(host.pipParams!!.isAutoEnterEnabled)
    }

    @Test
    fun eventsWaitForAListenerAndErrorsCarryTheStackTrace() {
        val player = VideoPlayer(host, 1, channel, surfaceView, texture, null)
        player.sendEvent("a")
        channel.handler!!.onListen(null, sink)
        player.sendEvent("b")
        channel.handler!!.onCancel(null)
        player.load("file:///unreadable.mp4")
        assertEquals(listOf("a", "b"), names())
        channel.handler!!.onListen(null, sink)
        val error = events.last() as List<*>
        assertTrue((error[0] as String).startsWith("androidx.media3.common.o_2: No track"))
        assertEquals(3003, error[2])
    }

    @Test
    fun disposeReleasesPlayerOutputsAndSession() {
        addMedia(A, video())
        val player = player(textureId = 0)
        player.load(A)
        val surface = player.device.output as Surface
        val session = player.field("mediaSession") as x_2
        player.dispose()
        assertEquals(1, player.device.state)
        assertTrue(player.device.released && textureReleased && session.released)
        assertFalse(surface.isValid)
        assertNull(channel.handler)
        val viewPlayer = player()
        flutterView.addView(surfaceView)
        viewPlayer.load(A, useSurfaceView = true)
        viewPlayer.dispose()
        assertNull(surfaceView.parent)
    }

    companion object {
        const val A = "file:///a.mp4"
        const val B = "https://h/b.mp4"
        const val LIVE = "https://h/live"
        const val SRT = "https://s/en.srt"
    }
}
