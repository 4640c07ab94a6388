// Stand-in for the media library's common classes (served only under their own names): the player
// interface and its listener, media items, formats, tracks, timeline and track selection
// parameters, holding what the player and the code give them.
package androidx.media3.common

import android.net.Uri

/** Audio attributes. */
class b_2(val contentType: Int) {
    class e_2 {
        private var contentType = 0
        fun c(contentType: Int) = apply { this.contentType = contentType }
        fun a() = b_2(contentType)
    }
}

/** A track's format: id b, width r, height s, rotation u. */
class h_2(val b: String?, val sampleMimeType: String?, val r: Int = -1, val s: Int = -1, val u: Int = 0)

/** Forwarding player: each member passed to the player. */
open class i_2(private val player: q_2) : q_2 {
    override fun j() = player.j()
    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun S() = player.S()
    override fun K() = player.K()
    override fun p0() = player.p0()
    override fun v() = player.v()
}

/** Media item: its URI and subtitle configurations. */
class k_2(val uri: Uri, val subtitles: List<k_3>) {
    class c_2 {
        private var uri = Uri.EMPTY
        private var subtitles = emptyList<k_3>()
        fun k(uri: Uri) = apply { this.uri = uri }
        fun i(subtitles: List<k_3>) = apply { this.subtitles = subtitles }
        fun a() = k_2(uri, subtitles)
    }

    class k_3(val uri: Uri, val mimeType: String?, val k: String?, val l: String?) {
        class a_2(private val uri: Uri) {
            private var mimeType: String? = null
            private var k: String? = null
            private var l: String? = null
            fun k(k: String) = apply { this.k = k }
            fun l(l: String) = apply { this.l = l }
            fun n(mimeType: String) = apply { this.mimeType = mimeType }
            fun i() = k_3(uri, mimeType, k, l)
        }
    }
}

/** Playback exception with error code b. */
class o_2(message: String, cause: Throwable?, val b: Int) : Exception(message, cause)

/** Playback parameters. */
class p_2(val speed: Float)

/** Player. */
interface q_2 {
    fun j(): b_2
    fun play()
    fun pause()
    fun S() {}
    fun K() {}
    fun p0() {}
    fun v() {}

    /** Available commands. */
    class b_2(val commands: Set<Int>) {
        fun d() = a_2(commands.toMutableSet())

        class a_2(private val commands: MutableSet<Int>) {
            fun a(command: Int) = apply { commands.add(command) }
            fun g(command: Int) = apply { commands.remove(command) }
            fun f() = b_2(commands.toSet())
        }
    }

    interface d_2 {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun c0(error: o_2) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun i(videoSize: z_2) {}
        fun q(cueGroup: R.d_2) {}
    }
}

/** An immutable list. */
class s_2<T>(private val items: List<T>) {
    fun A_4() = items.iterator()
}

/** Timeline: empty, or one window starting at windowStartMs. */
class u_2(private val windowStartMs: Long?) {
    fun w() = windowStartMs == null
    fun t(index: Int, window: d_2) = window.apply { g = windowStartMs!! }

    class d_2 {
        var g = 0L
    }
}

/** Track group: formats of one track type. */
class v_2(val type: Int, val formats: List<h_2>)

/** Track selection override. */
class w_2(val group: v_2, val trackIndex: Int)

/** Track selection parameters; the builder makes a new instance. */
data class x_2(
    val flagV0: Boolean = true,
    val disabledTypes: Set<Int> = emptySet(),
    val overrides: Map<Int, w_2> = emptyMap(),
    val maxVideoWidth: Int = Int.MAX_VALUE,
    val maxVideoHeight: Int = Int.MAX_VALUE,
    val flagK0: Boolean = true,
    val maxVideoBitrate: Int = Int.MAX_VALUE
) {
    fun F() = a_2(this)

    class a_2(private var p: x_2) {
        fun V0(value: Boolean) = apply { p = p.copy(flagV0 = value) }
        fun U0(type: Int, disabled: Boolean) =
            apply { p = p.copy(disabledTypes = if (disabled) p.disabledTypes + type else p.disabledTypes - type) }
        fun O0(override: w_2) = apply { p = p.copy(overrides = p.overrides + (override.group.type to override)) }
        fun M(maxWidth: Int, maxHeight: Int) = apply { p = p.copy(maxVideoWidth = maxWidth, maxVideoHeight = maxHeight) }
        fun K0(value: Boolean) = apply { p = p.copy(flagK0 = value) }
        fun r0() = M(Int.MAX_VALUE, Int.MAX_VALUE)
        fun L0(maxBitrate: Int) = apply { p = p.copy(maxVideoBitrate = maxBitrate) }
        fun C() = p.copy()
    }
}

/** Tracks: the groups of the current source. */
class y_2(private val groups: List<a_2>) {
    fun b() = s_2(groups)

    /** A group of one track group: b tracks of type f(). */
    class a_2(private val group: v_2) {
        val b = group.formats.size
        fun f() = group.type
        fun e(i: Int) = group.formats[i]
        fun d() = group
    }
}

/** Video size. */
class z_2(val b: Int, val c: Int)
