/*
 * Drives VideoPlayer under Robolectric against bundled media, with a stub host activity, texture
 * entry and event channel. The tests check the events the player sends, the ExoPlayer state it
 * reaches, and its effects on audio, views and the media session. Each test builds its player
 * through player(), which also attaches the recording sink, and loads through load(). load()
 * returns when a new initialized event, a player error or an error entry arrives. Private fields
 * of VideoPlayer and SubtitleView are read by reflection, so renaming those fields breaks these
 * tests.
 */
package video.player

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.session.MediaSession
import androidx.media3.ui.SubtitleView
import io.flutter.embedding.android.i_2
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import video.player.Device.until

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    /**
     * JUnit creates one instance per test method, so each test gets a fresh activity. Its content
     * FrameLayout is where subtitle views attach.
     */
    private val host = Robolectric.buildActivity(i_2::class.java).setup().get()
    private val channel = y6.d_2()
    private val surfaceView = SurfaceView(host)
    /**
     * The texture entry's release sets this flag, so a test can check whether the player released
     * the texture.
     */
    private var textureReleased = false
    private val texture = object : TextureRegistry.SurfaceTextureEntry {
        val surfaceTexture = SurfaceTexture(0)
        override fun surfaceTexture() = surfaceTexture
        override fun release() { textureReleased = true }
    }
    private val events = mutableListOf<Any?>()
    /**
     * Success events are recorded as they arrive. Errors are recorded as a list of code, message
     * and details, which is how load() and names() tell them apart from event maps.
     */
    private val sink = object : y6.d_2.b_2 {
        override fun success(event: Any?) { events.add(event) }
        override fun error(code: String, message: String?, details: Any?) { events.add(listOf(code, message, details)) }
    }
    /**
     * Counts setDataSource result callbacks. A load adds one only when the player calls back.
     */
    private var results = 0
    /**
     * Lazy, so the file is copied after the activity exists and only by tests that use it.
     */
    private val movie by lazy { Device.file(host, "movie.mp4") }

    @Before
    fun addDecoders() = Device.addDecoders()

    /**
     * The sink is attached right after construction, which needs the constructor to have set the
     * channel's stream handler.
     */
    private fun player(textureId: Long = 1, loadConfig: LoadConfig? = null) =
        VideoPlayer(host, textureId, channel, surfaceView, texture, loadConfig).also { channel.handler!!.onListen(null, sink) }

    private fun VideoPlayer.load(
        uri: String = movie, key: String = "k", useCache: Boolean = false, downloadId: String? = null,
        subtitles: Map<String, Any?>? = null, useSurfaceView: Boolean = false, prev: Boolean = false, next: Boolean = false
    ) {
        // Counting earlier initialized events lets a second load on the same player wait for its
        // own event. Without this count, the wait would return at once.
        val initialized = named("initialized").size
        setDataSource(host, host, key, uri, null, null, { results++ }, useCache, 0, null, null, null,
            downloadId, null, subtitles, useSurfaceView, "title", null, null, prev, next)
        // The wait also ends on a player error, or when the last event is an error list. That way
        // a failing load returns instead of timing out after 10 s.
        until { named("initialized").size > initialized || exo.playerError != null || events.lastOrNull() is List<*> }
    }

    private fun named(name: String) = events.filterIsInstance<Map<*, *>>().filter { it["event"] == name }

    private val flutterView get() = host.findViewById<FrameLayout>(i_2.e)!!

    private fun names() = events.map { (it as? Map<*, *>)?.get("event") }

    /**
     * Reads a private VideoPlayer field by name. It throws NoSuchFieldException if the field is
     * renamed.
     */
    private fun VideoPlayer.field(name: String): Any? =
        VideoPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private val VideoPlayer.exo get() = field("player") as ExoPlayer

    /**
     * SubtitleView keeps its current cues privately. Reading them shows what would be on screen
     * without drawing anything.
     */
    private fun SubtitleView.cues() =
        SubtitleView::class.java.getDeclaredField("cues").apply { isAccessible = true }.get(this) as List<*>

    @Test
    fun loadSendsBufferingSizeAndInitialized() {
        // The default minBufferMs of 50000 exceeds this max of 1000, and construction is expected
        // to throw.
        assertThrows(IllegalArgumentException::class.java) { player(loadConfig = LoadConfig(maxBufferMs = 1000)) }
        // All four values at 1000 ms keep min no greater than max, so this config is accepted.
        val player = player(loadConfig = LoadConfig(minBufferMs = 1000, maxBufferMs = 1000, bufferForPlaybackMs = 1000, bufferForPlaybackAfterRebufferMs = 1000))
        // rotated.mp4 is expected to report 36 wide by 64 high and a 1000 ms duration.
        player.load(Device.file(host, "rotated.mp4"))
        assertEquals(1, results)
        assertEquals(listOf("bufferingUpdate", "bufferingStart", "onSizeChange", "initialized", "bufferingEnd"), names())
        assertEquals(mapOf("event" to "onSizeChange", "height" to 64, "width" to 36, "key" to "k"), named("onSizeChange")[0])
        assertEquals(mapOf("event" to "initialized", "key" to "k", "duration" to 1000L, "width" to 36, "height" to 64), named("initialized")[0])
        // A second load with a new key must send its own initialized event, carrying the 2 s,
        // 64x36 movie's values.
        player.load(key = "k2")
        assertEquals(mapOf("event" to "initialized", "key" to "k2", "duration" to 2000L, "width" to 64, "height" to 36), named("initialized")[1])
    }

    @Test
    fun surfaceViewOutputHoldsSubtitlesUntilATextureSource() {
        val player = player()
        // The fake holder's callback list shows whether the player is registered on the
        // SurfaceView's holder.
        val surfaceCallbacks = shadowOf(surfaceView).fakeSurfaceHolder.callbacks
        player.load()
        player.load(useSurfaceView = true)
        // On surface-view output, selecting text track 0 puts a SubtitleView first in the player's
        // container.
        player.selectTrack("", 0, true, host)
        assertEquals(1, surfaceCallbacks.size)
        assertTrue(player.container.getChildAt(0) is SubtitleView)
        // Returning to texture output is expected to drop the holder callback and the subtitle
        // view, while keeping the texture entry.
        player.load()
        assertEquals(0, surfaceCallbacks.size)
        assertEquals(0, player.container.childCount)
        assertFalse(textureReleased)
    }

    @Test
    fun downloadPlaysFromTheCacheThatHoldsItsUri() {
        val databaseProvider = StandaloneDatabaseProvider(host)
        // Marks a completed download in the index that is read through the database provider, with
        // its length unset.
        fun download(id: String, uri: String) = DefaultDownloadIndex(databaseProvider).putDownload(
            Download(DownloadRequest.Builder(id, Uri.parse(uri)).build(), Download.STATE_COMPLETED, 0, 0, C.LENGTH_UNSET.toLong(), 0, 0))
        // Writes the movie's bytes into the cache under the given key, so reads for that key are
        // served from the cache.
        fun cache(cache: androidx.media3.datasource.cache.Cache, key: String) =
            CacheWriter(CacheDataSource(cache, FileDataSource()), DataSpec.Builder().setUri(movie).setKey(key).build(), null, null).cache()
        download("fallback", FALLBACK)
        download("primary", PRIMARY)
        // Fallback data goes only into the fallback cache and primary data only into the main one.
        // Both loads initializing shows that each URI is found in whichever cache holds it.
        cache(CacheRegistry.getFallbackCache(host, databaseProvider), FALLBACK)
        cache(CacheRegistry.getCache(host, databaseProvider), PRIMARY)
        val player = player()
        player.load(FALLBACK, useCache = true, downloadId = "fallback")
        player.load(PRIMARY, useCache = true, downloadId = "primary")
        assertEquals(2, named("initialized").size)
        // An id with no download entry is expected to end in a VideoError entry with details 0.
        // The result callback still fires, which makes three results.
        player.load(PRIMARY, useCache = true, downloadId = "missing")
        assertEquals(listOf("VideoError", "Видео нет в локальном хранилище.", 0), events.last())
        assertEquals(3, results)
    }

    @Test
    fun selectTrackOverridesTheGroupOfTheRelativeId() {
        val player = player()
        // Two side-loaded subtitle files, keyed by URI with their language as the value.
        player.load(subtitles = mapOf(Device.file(host, "en.srt") to "en", Device.file(host, "fr.ass") to "fr"))
        // Only the side-loaded groups carry labels. Each is expected to show its language as the
        // label and the subtitle MIME type in codecs.
        val sideLoaded = player.exo.currentTracks.groups.map { it.getTrackFormat(0) }.filter { it.label != null }
        assertEquals(listOf("en application/x-subrip", "fr text/x-ssa"), sideLoaded.map { "${it.label} ${it.codecs}" })
        // The id of the first format in the single override of one track type shows which group
        // selectTrack chose.
        fun picked(type: Int) = player.getTrackSelectionParameters2().overrides.values.single { it.type == type }.mediaTrackGroup.getFormat(0).id
        // Relative audio index 1 is expected to map to format id 0:3, and text index 0 to 0:5, so
        // the index counts within its own type.
        player.selectTrack("", 1, false, host)
        assertEquals("0:3", picked(C.TRACK_TYPE_AUDIO))
        player.selectTrack("", 0, true, host)
        assertEquals("0:5", picked(C.TRACK_TYPE_TEXT))
        // Selecting a text track adds a SubtitleView as the first child of the Flutter view.
        val view = flutterView.getChildAt(0) as SubtitleView
        player.play2()
        until { view.cues().isNotEmpty() }
        assertEquals("Hi", (view.cues()[0] as Cue).text.toString())
        // -2 is expected to clear the cues but keep the view. -1 is expected to disable the text
        // type and detach the view.
        player.selectTrack("", -2, true, host)
        assertEquals(emptyList<Cue>(), view.cues())
        player.selectTrack("", -1, true, host)
        assertEquals(setOf(C.TRACK_TYPE_TEXT), player.getTrackSelectionParameters2().disabledTrackTypes)
        assertNull(view.parent)
    }

    @Test
    fun transportPlaysSeeksCompletesAndLoops() {
        val player = player()
        // Before any load, the absolute position is expected to be 0.
        assertEquals(0L, player.getAbsolutePosition())
        player.load()
        player.play2()
        until { player.exo.isPlaying }
        player.pause2()
        until { !player.exo.isPlaying }
        events.clear()
        player.seekTo(1000)
        until { names().contains("bufferingEnd") }
        assertEquals(listOf("bufferingUpdate", "bufferingStart", "bufferingEnd"), names())
        assertEquals(1000L, player.getPosition())
        assertEquals(C.TIME_UNSET + 1000, player.getAbsolutePosition())
        player.play2()
        until { events.last() == mapOf("event" to "completed", "key" to "k") }
        // With looping on, a seek to 1900 of the 2000 ms movie must wrap below 1000 ms and stay
        // READY instead of ending.
        player.setLooping(true)
        player.seekTo(1900)
        until { player.getPosition() < 1000 }
        assertEquals(Player.STATE_READY, player.exo.playbackState)
    }

    @Test
    fun settingsReachThePlayer() {
        val audio = shadowOf(host.getSystemService(AudioManager::class.java))
        val player = player()
        player.setVolume(0.5)
        assertEquals(0.5f, player.exo.volume)
        player.setPlaybackSpeed(1.5)
        assertEquals(1.5f, player.exo.playbackParameters.speed)
        player.load()
        player.play2()
        // Playing alone is expected to request no audio focus. setHandleAudioFocus(true) requests
        // it, and false abandons it.
        assertNull(audio.lastAudioFocusRequest)
        player.setHandleAudioFocus(true)
        assertTrue(audio.lastAudioFocusRequest != null)
        player.setHandleAudioFocus(false)
        assertTrue(audio.lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun volumePercentFollowsTheStreamMaximum() {
        val audio = host.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setStreamMaxVolume(15)
        val player = player()
        // 50 percent of a maximum of 15 is 7.5, which is expected to set the stream to 7. Reading
        // back gives 46, because 7/15 is 46.67 percent truncated. A maximum of 0 must give 0
        // rather than fail.
        player.setVolumePercent(50)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(46, player.getVolumePercent())
        shadowOf(audio).setStreamMaxVolume(0)
        assertEquals(0, player.getVolumePercent())
    }

    @Test
    fun bufferingLimitsTakeEachBranch() {
        val player = player()
        fun limits() = player.getTrackSelectionParameters2().run { listOf(maxVideoWidth, maxVideoHeight, forceHighestSupportedBitrate) }
        // With both limits positive, they are applied as given, along with the bitrate flag.
        player.setBufferingLimits(640, 360, false)
        assertEquals(listOf(640, 360, false), limits())
        // A width of 0 is expected to leave the width unbounded. The height reads back as 1100,
        // and the highest bitrate is forced.
        player.setBufferingLimits(0, 1080, true)
        assertEquals(listOf(Int.MAX_VALUE, 1100, true), limits())
        // A width of 5 with height 0 is expected to leave the previous limits unchanged.
        player.setBufferingLimits(5, 0, false)
        assertEquals(listOf(Int.MAX_VALUE, 1100, true), limits())
        // With both limits 0, both are expected to be removed, and the flag reads false even
        // though true was passed.
        player.setBufferingLimits(0, 0, true)
        assertEquals(listOf(Int.MAX_VALUE, Int.MAX_VALUE, false), limits())
    }

    @Test
    fun mediaSessionSendsControlsToDart() {
        // The default texture id 1 is expected to create no media session, while id 0 does.
        assertNull(player().field("mediaSession"))
        val player = player(textureId = 0)
        // With prev set, the session is expected to offer seek-to-next but not seek-to-previous.
        // Setting next does the reverse.
        player.load(prev = true)
        val controller = (player.field("mediaSession") as MediaSession).player
        assertTrue(controller.availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM))
        assertFalse(controller.availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
        events.clear()
        // Controller commands are expected to reach Dart as play, pause, next and prev events, and
        // to leave the player paused.
        controller.play()
        controller.pause()
        controller.seekToNext()
        controller.seekToPreviousMediaItem()
        assertEquals(listOf("play", "pause", "next", "prev"), names())
        assertFalse(player.exo.playWhenReady)
        player.load(next = true)
        assertFalse(controller.availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM))
        assertTrue(controller.availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
        player.releaseMediaSession()
        // Building and releasing a fresh session over the same player shows the old one was
        // released. media3 rejects a second live session with the same default id.
        MediaSession.Builder(host, player.exo).build().release()
    }

    @Test
    fun pipAutoEntersWhilePlaying() {
        val player = player()
        player.setPipAutoEnter(true)
        player.load()
        player.play2()
        // Auto-enter is expected to follow the playing state, seen through the params the stub
        // activity keeps.
        until { host.pipParams?.isAutoEnterEnabled == true }
        player.pause2()
        until { host.pipParams?.isAutoEnterEnabled == false }
    }

    @Test
    fun eventsWaitForAListenerAndErrorsCarryTheStackTrace() {
        // Built without player(), so no sink is attached yet.
        val player = VideoPlayer(host, 1, channel, surfaceView, texture, null)
        // An event sent before anyone listens is expected to be held and delivered once a sink
        // attaches.
        player.sendEvent("a")
        channel.handler!!.onListen(null, sink)
        player.sendEvent("b")
        channel.handler!!.onCancel(null)
        // After cancel, the failing load's error is expected to be held until the next listen.
        // names() ignores error lists.
        player.load("file:///unreadable.mp4")
        assertEquals(listOf("a", "b"), names())
        channel.handler!!.onListen(null, sink)
        val error = events.last() as List<*>
        // The error code is expected to hold the exception's text, and its details the media3
        // error code.
        assertTrue((error[0] as String).startsWith("androidx.media3.exoplayer.ExoPlaybackException: Source error"))
        assertEquals(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, error[2])
    }

    @Test
    fun disposeReleasesPlayerOutputsAndSession() {
        val player = player(textureId = 0)
        player.load()
        // Read before dispose so the test can check afterwards that the player's Surface was
        // released.
        val surface = player.field("surface") as Surface
        player.dispose()
        assertTrue(player.exo.isReleased && textureReleased)
        MediaSession.Builder(host, player.exo).build().release()
        assertFalse(surface.isValid)
        // Dispose is expected to clear the channel's stream handler.
        assertNull(channel.handler)
        val viewPlayer = player()
        // The SurfaceView is placed in the Flutter view by hand, and dispose must detach it.
        flutterView.addView(surfaceView)
        viewPlayer.load(useSurfaceView = true)
        viewPlayer.dispose()
        assertNull(surfaceView.parent)
    }

    companion object {
        /**
         * Hosts under .invalid never resolve, so these URIs can play only from cached data.
         */
        const val FALLBACK = "https://h.invalid/fallback.mp4"
        const val PRIMARY = "https://h.invalid/primary.mp4"
    }
}
