/*
 * Runs one scripted playback session under Robolectric and prints every event and call return
 * instead of asserting. It builds a player over a stub texture entry and event channel, starts
 * listening, and loads a bundled movie. It then plays, seeks, switches audio and changes volume,
 * and waits for completion before pausing and disposing. Each step that starts asynchronous work
 * is followed by a wait for the event it should produce.
 */
package video.player

import android.graphics.SurfaceTexture
import android.view.SurfaceView
import io.flutter.embedding.android.i_2
import io.flutter.view.TextureRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import video.player.Device.until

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
        // Texture id 0 is the id the test suite expects to get a media session.
        val player = VideoPlayer(activity, 0, channel, SurfaceView(activity), texture, null)
        val events = mutableListOf<Any?>()
        // handler!! works only if the player's constructor has already set a stream handler on the
        // channel.
        channel.handler!!.onListen(null, object : y6.d_2.b_2 {
            override fun success(event: Any?) = println("event: $event").also { events.add(event) }
            override fun error(code: String, message: String?, details: Any?) = println("error: $message $details")
        })

        // The device's part: decoders, and a file that holds a 64x36 video of 2 s, three audio tracks and a text track.
        Device.addDecoders()
        val uri = Device.file(activity, "movie.mp4")

        fun call(name: String, block: () -> Any?) = println("$name returned ${block()}")
        // This overload takes a string and waits until any received event map has that event name.
        // It then clears the list so the next wait only sees later events. The lambda call inside
        // resolves to Device.until.
        fun until(event: String) = until { events.any { (it as? Map<*, *>)?.get("event") == event } }.also { events.clear() }
        call("setDataSource") {
            // The positional arguments give key "movie", the copied file's URI, a result callback
            // that prints, no cache and title "Movie". The rest are null or false.
            player.setDataSource(activity, activity, "movie", uri, null, null, { println("result: $it") }, false, 0, null,
                null, null, null, null, null, false, "Movie", null, null, false, false)
        }
        until("bufferingEnd")
        call("play2") { player.play2() }
        call("seekTo(1000)") { player.seekTo(1000) }
        until("bufferingEnd")
        // An index of 1 with the flag false picks among the audio tracks, as the test suite
        // checks.
        call("selectTrack(audio 1)") { player.selectTrack("", 1, false, activity) }
        call("setVolume(0.5)") { player.setVolume(0.5) }
        call("getPosition") { player.getPosition() }
        until("completed")
        call("pause2") { player.pause2() }
        call("dispose") { player.dispose() }
    }
}
