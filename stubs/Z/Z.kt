// Stand-in for the media library's player (served only under its own names). Decoding and
// rendering happen on a device and are not rebuilt: the player learns what a source holds from
// the platform's MediaExtractor and keeps its state, its outputs and its settings readable.
package Z

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import androidx.media3.common.h_2
import androidx.media3.common.o_2
import androidx.media3.common.p_2
import androidx.media3.common.q_2
import androidx.media3.common.u_2
import androidx.media3.common.v_2
import androidx.media3.common.y_2
import androidx.media3.common.z_2

/** Load control. */
interface B0_2 {
    val maxBufferMs: Int
}

class r_2(val minBufferMs: Int, override val maxBufferMs: Int, val bufferForPlaybackMs: Int, val bufferForPlaybackAfterRebufferMs: Int) : B0_2 {
    class a_2 {
        private var times = intArrayOf(50000, 50000, 2500, 5000)
        fun b(min: Int, max: Int, forPlayback: Int, afterRebuffer: Int) = apply { times = intArrayOf(min, max, forPlayback, afterRebuffer) }
        fun a() = r_2(times[0], times[1], times[2], times[3])
    }
}

/** Renderers factory. */
class t_2(context: Context) {
    var flag = false
    fun j(value: Boolean) = apply { flag = value }
}

class x_2(private val context: Context, val renderersFactory: t_2) : q_2 {
    lateinit var trackSelector: n0.m_2
    lateinit var loadControl: B0_2
    var flag = false
    val listeners = mutableListOf<q_2.d_2>()
    var source: k0.a_2? = null
    var state = 1
    var playOnReady = false
    var isPlaying = false
    var position = 0L
    var durationMs = TIME_UNSET
    private var timeline = u_2(null)
    private var tracks = y_2(emptyList())
    private var videoFormat: h_2? = null
    var audioAttributes: androidx.media3.common.b_2? = null
    var handleAudioFocus = false
    var repeatMode = 0
    var playbackParameters = p_2(1f)
    var currentVolume = 1f
    var output: Any? = null
    var released = false

    fun g0(listener: q_2.d_2) {
        listeners.add(listener)
    }

    fun J(source: k0.a_2) {
        this.source = source
    }

    fun prepare() {
        position = 0
        durationMs = TIME_UNSET
        timeline = u_2(null)
        tracks = y_2(emptyList())
        videoFormat = null
        report(2)
        val item = source!!.mediaItem
        val formats = try {
            MediaExtractor().run {
                try {
                    setDataSource(context, item.uri, source!!.dataSourceFactory.a())
                    (0 until trackCount).map { getTrackFormat(it) }
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            return fail(o_2("Source error: ${item.uri}", e, 2000))
        }
        if (formats.isEmpty()) return fail(o_2("No track in ${item.uri}", null, 3003))
        val durations = formats.filter { it.containsKey(MediaFormat.KEY_DURATION) }.map { it.getLong(MediaFormat.KEY_DURATION) / 1000 }
        durationMs = durations.maxOrNull() ?: TIME_UNSET
        timeline = u_2(if (durations.isEmpty()) System.currentTimeMillis() else 0)
        val groups = formats.mapIndexed { i, f ->
            val mime = f.getString(MediaFormat.KEY_MIME).orEmpty()
            val type = if (mime.startsWith("video/")) 2 else if (mime.startsWith("audio/")) 1 else 3
            val id = if (f.containsKey(MediaFormat.KEY_TRACK_ID)) f.getInteger(MediaFormat.KEY_TRACK_ID) else i
            v_2(type, listOf(h_2("$id", mime, f.getInteger(MediaFormat.KEY_WIDTH, -1), f.getInteger(MediaFormat.KEY_HEIGHT, -1), f.getInteger(MediaFormat.KEY_ROTATION, 0))))
        } + item.subtitles.mapIndexed { n, s -> v_2(3, listOf(h_2("${n + 1}:${n + 1}", s.mimeType))) }
        tracks = y_2(groups.map { y_2.a_2(it) })
        videoFormat = groups.firstOrNull { it.type == 2 }?.formats?.get(0)
        videoFormat?.let { format -> toListeners { it.i(z_2(format.r, format.s)) } }
        report(3)
    }

    private fun fail(error: o_2) {
        toListeners { it.c0(error) }
        report(1)
    }

    private fun toListeners(event: (q_2.d_2) -> Unit) = listeners.toList().forEach(event)

    private fun report(state: Int) {
        this.state = state
        toListeners { it.onPlaybackStateChanged(state) }
        updatePlaying()
    }

    private fun updatePlaying() {
        val playing = state == 3 && playOnReady
        if (playing == isPlaying) return
        isPlaying = playing
        toListeners { it.onIsPlayingChanged(playing) }
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        playOnReady = playWhenReady
        updatePlaying()
    }

    override fun play() = setPlayWhenReady(true)
    override fun pause() = setPlayWhenReady(false)

    fun g(positionMs: Int) {
        position = positionMs.toLong()
        report(2)
        if (durationMs != TIME_UNSET && position >= durationMs) {
            if (repeatMode != 2) return report(4)
            position = 0
        }
        report(3)
    }

    fun getCurrentPosition() = position
    fun getDuration() = durationMs
    fun Q() = (position + loadControl.maxBufferMs).let { if (durationMs == TIME_UNSET) it else minOf(it, durationMs) }
    fun getCurrentTimeline() = timeline
    fun getCurrentTracks() = tracks
    fun T() = videoFormat

    fun d(): Boolean {
        val mime = videoFormat?.sampleMimeType ?: return false
        return MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any {
            !it.isEncoder && mime in it.supportedTypes &&
                it.getCapabilitiesForType(mime).isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)
        }
    }

    fun m0() = trackSelector.c()

    fun u(audioAttributes: androidx.media3.common.b_2, handleAudioFocus: Boolean) {
        this.audioAttributes = audioAttributes
        this.handleAudioFocus = handleAudioFocus
    }

    fun b(repeatMode: Int) {
        this.repeatMode = repeatMode
    }

    fun c(playbackParameters: p_2) {
        this.playbackParameters = playbackParameters
    }

    fun setVolume(volume: Float) {
        currentVolume = volume
    }

    fun D(surfaceView: SurfaceView) {
        output = surfaceView
    }

    fun d0(surfaceView: SurfaceView) {
        if (output == surfaceView) output = null
    }

    fun f(surface: Surface?) {
        output = surface
    }

    override fun j() = q_2.b_2(setOf(1, 5, 7, 9))

    fun stop() = report(1)

    fun release() {
        released = true
    }

    class b_2(context: Context, renderersFactory: t_2) {
        private val player = x_2(context, renderersFactory)
        fun p(trackSelector: n0.m_2) = apply { player.trackSelector = trackSelector }
        fun o(loadControl: B0_2) = apply { player.loadControl = loadControl }
        fun n(value: Boolean) = apply { player.flag = value }
        fun g() = player
    }

    companion object {
        const val TIME_UNSET = Long.MIN_VALUE + 1
    }
}
