package video.player

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.SurfaceView
import io.flutter.embedding.android.i_2
import io.flutter.view.TextureRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Does the host's part: mvn -q test -Dtest=VideoPlayerExample prints each event and each call's return. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(i_2::class.java).setup().get()
        val channel = y6.d_2()
        val texture = object : TextureRegistry.SurfaceTextureEntry {
            val surfaceTexture = SurfaceTexture(0)
            override fun surfaceTexture() = surfaceTexture
            override fun release() = println("texture released")
        }
        val player = VideoPlayer(activity, 0, channel, SurfaceView(activity), texture, null)
        channel.handler!!.onListen(null, object : y6.d_2.b_2 {
            override fun success(event: Any?) = println("event: $event")
            override fun error(code: String, message: String?, details: Any?) = println("error: $message $details")
        })

        // The device's part: the file holds a 1280x720 video of 60 s and two audio tracks.
        val uri = "file:///sdcard/movie.mp4"
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720).apply { setLong(MediaFormat.KEY_DURATION, 60_000_000) }
        val audio = (1..2).map { id -> MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2).apply { setInteger(MediaFormat.KEY_TRACK_ID, id) } }
        (listOf(video) + audio).forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), it, ByteArray(0)) }

        fun call(name: String, block: () -> Any?) = println("$name returned ${block()}")
        call("setDataSource") {
            player.setDataSource(activity, activity, "movie", uri, null, null, { println("result: $it") }, false, 0, null,
                null, null, null, null, null, false, "Movie", null, null, false, false)
        }
        call("play2") { player.play2() }
        call("seekTo(30000)") { player.seekTo(30000) }
        call("selectTrack(audio 1)") { player.selectTrack("", 1, false, activity) }
        call("setVolume(0.5)") { player.setVolume(0.5) }
        call("getPosition") { player.getPosition() }
        call("pause2") { player.pause2() }
        call("dispose") { player.dispose() }
    }
}
