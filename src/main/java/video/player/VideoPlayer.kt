/*
 * Drives one ExoPlayer for a Flutter video plugin. It draws into either a Flutter texture surface
 * or a SurfaceView, and reports playback state, sizes, buffering and errors as maps through
 * eventSink, whose delegate follows the event channel's listen and cancel calls. Construction
 * builds the load control and the player and registers the main listener; only when textureId is 0
 * does it also build a media session, whose transport commands come back as events instead of
 * driving the player. setDataSource must run before playback: it binds the video output, resets
 * isInitialized and prepares the source, and the first ready state then sends the initialized
 * event. Track, subtitle, speed, volume, size-limit and picture-in-picture calls all act on the
 * shared player and trackSelector, and dispose releases everything.
 */
package video.player

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import androidx.media3.ui.SubtitleView
import io.flutter.view.TextureRegistry
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.max
import kotlin.math.min

class VideoPlayer(
    context: Context,
    private val textureId: Long,
    private val eventChannel: y6.d_2,
    val surfaceView: SurfaceView,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    loadConfig: LoadConfig?
) {

    /**
     * Holds the session built by setupMediaSession; setupMediaSession and releaseMediaSession
     * release it before it is replaced or dropped.
     */
    private var mediaSession: MediaSession? = null

        init {
            // Events only reach Flutter while a listener is attached: onListen hands the sink to
            // eventSink, and onCancel clears it. dispose unregisters this handler by passing null.
            eventChannel.d(
                object: y6.d_2.d_3 {
                    override fun onListen(arguments: Any?, sink: y6.d_2.b_2) {
                        eventSink.setDelegate(sink)
                    }
                    override fun onCancel(arguments: Any?) {
                        eventSink.setDelegate(null)
                    }
                }
            )
        }


        private val trackSelector = DefaultTrackSelector(context)
        private val loadControl: LoadControl
        private val player: ExoPlayer

        private var usingSurfaceView = false
        private var surface: Surface? = null
        private var key: String? = null


        fun isTunnelingSupported(): Boolean =
            try {
                player.isTunnelingEnabled
            } catch (e: Exception) {
                false
            }

        init {
            val loadBuilder = DefaultLoadControl.Builder()
            // A null loadConfig falls back to LoadConfig's default buffer durations.
            val c = loadConfig ?: LoadConfig()
            loadBuilder.setBufferDurationsMs(
                c.minBufferMs,
                c.maxBufferMs,
                c.bufferForPlaybackMs,
                c.bufferForPlaybackAfterRebufferMs
            )
            loadControl = loadBuilder.build()

            // With decoder fallback enabled, a decoder that fails to initialize is followed by a
            // lower-priority one. Handling audio becoming noisy makes the player pause when audio
            // output switches away from headphones.
            player = DefaultRenderersFactory(context).setEnableDecoderFallback(true).let { renderersFactory ->
                ExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .setHandleAudioBecomingNoisy(true)
                    .build()
            }

            addPlayerListener()

            // A texture id of 0 is the only case that gets a media session at construction.
            if (textureId == 0L) {
                setupMediaSession(context)
            }

        }

        private var isInitialized = false

        /**
         * Acts only when tunnelingEnabled is true and the player reports tunneling. It then
         * rebuilds the selector's parameters with tunneling set to false.
         */
        private fun enableTunneling() {
            if (tunnelingEnabled && isTunnelingSupported())
                trackSelector.setParameters(
                    trackSelector.parameters.buildUpon().setTunnelingEnabled(false)
                )
        }
        private fun sendInitialized() {
            if (isInitialized) {
                val event = mapOf("event" to "initialized", "key" to key, "duration" to getDuration())

                // Exactly one event is sent. If videoFormat is non-null, the event carries width
                // and height; if it is null, the plain event is sent.
                if (player.videoFormat?.let {
                        // With rotationDegrees at 90 or 270, width and height swap places: 1920x1080
                        // reports width 1080, height 1920.
                        val isRotated = (it.rotationDegrees == 90 || it.rotationDegrees == 270)
                        val (width, height) = if (isRotated) Pair(it.height, it.width) else Pair(it.width, it.height)
                        event + mapOf("width" to width, "height" to height)
                    }?.also {
                        eventSink.success(it)
                    } == null) {
                    eventSink.success(event)
                }

            }
        }

    private fun addPlayerListener() {
        // Passing mixWithOthers as true turns audio focus handling off until setHandleAudioFocus
        // changes it.
        setAudioAttributes(player, true)
        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Buffering sends bufferingStart, ready sends bufferingEnd and ended sends
                    // completed. Every other state sends nothing.
                    val event = when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            // The true argument forces a bufferingUpdate event even if the
                            // buffered position has not moved since the last one.
                            sendBufferingUpdate(true)
                            "bufferingStart"
                        }

                        Player.STATE_READY -> {
                            // This runs only on the first ready state after setDataSource resets
                            // isInitialized. isInitialized must be set before sendInitialized,
                            // which returns early while it is false.
                            if (!isInitialized) {
                                // Tunneling is considered only when the video format is known and
                                // narrower than 1920 pixels. For example, a width of 1280
                                // qualifies and a width of 1920 does not.
                                if(this@VideoPlayer.player.videoFormat?.width != null && this@VideoPlayer.player.videoFormat!!.width < 1920)
                                    enableTunneling()
                                isInitialized = true
                                sendInitialized()
                            }
                            "bufferingEnd"
                        }

                        // Completion carries the key so the Dart side can tell which source ended.
                        // It returns early because it has no plain event to send through
                        // sendEvent.
                        Player.STATE_ENDED -> {
                            eventSink.success(
                                mapOf("event" to "completed", "key" to key)
                            )
                            return
                        }

                        else -> return
                    }

                    sendEvent(event)
                }

                // The full stack trace is both logged and sent as the error code, with the
                // localized message and errorCode as details.
                override fun onPlayerError(error: PlaybackException) {
                    val sw = StringWriter()
                    error.printStackTrace(PrintWriter(sw))
                    val stackTrace = sw.toString()
                    Log.e("BetterPlayer", stackTrace)
                    eventSink.error(stackTrace, error.localizedMessage, error.errorCode)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // With auto-enter on, each change in playing state sets the picture-in-picture
                    // auto-enter flag to match, so it is on only while the video plays.
                    if (autoEnterPip) { applyPipParams(isPlaying) }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Sizes with a height of 0 are dropped.
                    if (videoSize.height == 0) return
                    val event = mapOf("event" to "onSizeChange", "height" to videoSize.height, "width" to videoSize.width, "key" to key)

                    eventSink.success(event)
                }

            }
        )
    }

    private var isPrepared = false
    /**
     * Every outgoing event goes through this sink, and its delegate is the one set by the event
     * channel handler above.
     */
    private val eventSink: EventSinkQueue = EventSinkQueue()

    /**
     * This is the last buffered position sent, kept so that sendBufferingUpdate does not repeat an
     * unchanged value.
     */
    private var lastBufferedPosition:Long = 0

    companion object

    private var activity: Activity? = null

    fun pause2() {
        // These only flip playWhenReady. The player begins playing once it is also ready.
        player.setPlayWhenReady(false)

    }

    fun play2() {
        player.setPlayWhenReady(true)
    }

    fun seekTo(positionMs: Int) {
        player.seekTo(positionMs.toLong())
    }


    /**
     * For text tracks, tid -2 clears the cues on screen and then goes on to select nothing else
     * unless some track matches. tid -1 disables the text track type and removes the subtitle
     * view. Any other tid is an index counted from the first track of that type.
     */
    fun selectTrack(groupId:String, tid: Int, mIsInlineText: Boolean, ct: Context?) {
        val trackType = if(mIsInlineText) C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
        try {
            if (mIsInlineText && tid == -2)
                subtitleView?.setCues(null)
            if (mIsInlineText && tid == -1) {
                trackSelector.setParameters(
                    trackSelector.parameters.buildUpon().setTrackTypeDisabled(trackType, true).build()
                )
                removeSubtitleView()
                return
            }
            if (mIsInlineText && ct != null) initSubtitleView(ct)


            player.getCurrentTracks().let {
                // Track ids become numbers relative to the first matching track across all groups.
                // With ids "1:3", "1:4" and "1:5", the part after the colon gives 3, 4 and 5,
                // these become 0, 1 and 2, and tid 1 picks the track with id 4.
                var trackIndex = -1
                for (group in it.groups) {

                    for (i in 0 until group.length) {
                        if (group.type == trackType) {
                            val format = group.getTrackFormat(i)
                            var sid = format.id!!.let {
                                if(it.contains(":")) it.substringAfter(":") else it
                            }.toInt()
                            // The first match overrides its group with that track and returns. A
                            // non-numeric id throws and ends up logged below.
                            if (trackIndex == -1) trackIndex = sid
                            sid -= trackIndex

                            if (tid == sid) {
                                trackSelector.setParameters(
                                    trackSelector.parameters.buildUpon()
                                        .setTrackTypeDisabled(trackType, false)
                                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                        .build()
                                )
                                return
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("BetterPlayer", "selectTrack failed: $e")
        }
    }
        fun sendBufferingUpdate(isFromBufferingStart: Boolean) {
            val bufferedPosition = player.bufferedPosition
            // An event is sent on buffering start or when the position changed. The values hold
            // one range that starts at 0 and ends at the buffered position.
            if (isFromBufferingStart || bufferedPosition != lastBufferedPosition) {
                eventSink.success(
                    mapOf(
                        "event" to "bufferingUpdate",
                        "values" to listOf(listOf(0L, bufferedPosition))
                    )
                )

                lastBufferedPosition = bufferedPosition
            }
        }

        private fun getDuration(): Long {
            // Returns whatever the player reports, which is C.TIME_UNSET until the duration is
            // known.
            return player.getDuration()
        }
        fun getPosition(): Long {
            return player.getCurrentPosition()
        }

    fun sendEvent(event: String) {
        eventSink.success(mapOf("event" to event))
    }

    fun sendEventMap(event: Map<String, Any>) {
        eventSink.success(event)
    }


    private fun buildSubtitleConfig(rawUrl: String, label: String): MediaItem.SubtitleConfiguration {
        // Any URL containing ".srt" is treated as SubRip, and every other URL as SSA. The label is
        // also used as the track's language.
        val mime = if (rawUrl.contains(".srt")) "application/x-subrip" else "text/x-ssa"

        return MediaItem.SubtitleConfiguration
            .Builder(Uri.parse(rawUrl))
            .setLabel(label)
            .setMimeType(mime)
            .setLanguage(label)
            .build()
    }

    private fun buildMediaItem(
        uri: Uri,
        mimeType: String?,
        subtitles: Map<String, Any?>?
    ): MediaItem = MediaItem.Builder()
        .setUri(uri)
        .apply {
            // Each subtitle entry maps a URL key to a label value. A null or non-string value
            // fails the cast and throws.
            if (subtitles != null) {
                setSubtitleConfigurations(
                    subtitles.entries
                        .map { buildSubtitleConfig(it.key as String, it.value as String) }
                )
            }
        }
        .build()


        fun setPipAutoEnter(enabled: Boolean) {
            autoEnterPip = enabled
        }

        /**
         * Starts off, so no picture-in-picture parameters are sent until setPipAutoEnter(true) is
         * called.
         */
        private var autoEnterPip = false

        @TargetApi(Build.VERSION_CODES.S)
        private fun applyPipParams(active: Boolean) {
            // This does nothing below Android 12 (API 31) or before setDataSource has stored an
            // activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity?.setPictureInPictureParams(
                buildPipParams(active)
            )
        }

        @TargetApi(Build.VERSION_CODES.S)
        private fun buildPipParams(autoEnterPip: Boolean) =
             PipParamsFactory.create()
                .apply { setAutoEnterEnabled(autoEnterPip) }
                .build()

    /**
     * The second argument to setAudioAttributes is handleAudioFocus, so mixing with other apps
     * means the player does not take audio focus.
     */
    private fun setAudioAttributes(exo: ExoPlayer, mixWithOthers: Boolean) =
        exo.setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            !mixWithOthers
        )

    fun setDataSource(
        context: Context,
        activity: Activity,
        key: String?,
        dataSource: String?,
        sourceLabel: String?,
        formatHint: String?,
        result: y6.k_2.d_2,
        useCache: Boolean,
        maxCacheSize: Long,
        drmLicenseUrl: String?,
        drmHeaders: Map<String?, String?>?,
        extraHeaders: Map<String?, String?>?,
        downloadId: String?,
        clearKey: String?,
        subtitles: Map<String, Any?>?,
        useSurfaceView: Boolean,
        title: String,
        artist: String?,
        imageUrl: String?,
        prev: Boolean,
        next: Boolean
    ) {
        // The activity is kept for picture-in-picture and for finding the layout that hosts
        // subtitles in texture mode.
        this@VideoPlayer.activity = activity
        removeSubtitleView()

        // Switching between SurfaceView and texture output on a prepared player detaches the old
        // output without releasing the texture entry. The block below then binds the new output.
        if(isPrepared && useSurfaceView != usingSurfaceView) {
            releaseSurface(false)
            isPrepared = false
        }

        if (!isPrepared) {
            if (useSurfaceView) {
                usingSurfaceView = true
                player.setVideoSurfaceView(surfaceView)
                attachSubtitleView()
            } else {
                usingSurfaceView = false
                // A new Surface is made over the texture entry's SurfaceTexture each time texture
                // output is bound; releaseSurface releases it.
                surface = Surface(textureEntry.surfaceTexture())
                player.setVideoSurface(surface)
            }
            isPrepared = true
        }
        this@VideoPlayer.key = key
        prevEnabled = prev
        nextEnabled = next

        // Resetting this makes the next ready state send a fresh initialized event for the new
        // source.
        isInitialized = false

        val uri = Uri.parse(dataSource)

        var dataSourceFactory: DataSource.Factory =
            com.jhomlala.better_player.a_2.a(context, drmHeaders)

        lateinit var mediaItem: MediaItem
        // The cache path requires a non-null downloadId. A missing download sends an error event
        // and still completes the method call, without preparing anything.
        if (useCache) {
            // play a downloaded video from the local download index
            val downloadIndex = com.jhomlala.better_player.a_2.b(context, drmHeaders).downloadIndex
            val download = downloadIndex.getDownload(downloadId!!)
            if (download == null) {
                eventSink.error("VideoError", "Видео нет в локальном хранилище.", 0)
                result.success(null)
                return
            }
            mediaItem = download.request.toMediaItem()
            val databaseProvider = StandaloneDatabaseProvider(context)
            var cache = CacheRegistry.getCache(context, databaseProvider)
            // The primary cache is used only if one of its keys equals the data source string;
            // otherwise the fallback cache is read.
            if (!cache.keys.contains(dataSource)) {
                cache = CacheRegistry.getFallbackCache(context, databaseProvider)
            }
            // A null write sink makes this factory read-only. With FLAG_IGNORE_CACHE_ON_ERROR, a
            // cache read error switches to the upstream factory instead of failing playback.
            dataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } else {
            mediaItem = buildMediaItem(
                uri, formatHint, subtitles
            )
        }

        val mediaSource = DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)

        player.setMediaSource(mediaSource)
        player.prepare()
        // The call completes as soon as preparation starts; readiness is reported later by the
        // initialized event.
        result.success(null)
    }


    /**
     * REPEAT_MODE_ALL repeats the whole playlist, which here holds the one prepared source.
     */
    fun setLooping(value: Boolean) = player.setRepeatMode(if (value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF)

    fun setHandleAudioFocus(value: Boolean) {
        // The value is inverted because setAudioAttributes takes mixWithOthers. As a result, true
        // means the player handles audio focus.
        setAudioAttributes(player, !value)
    }

    private val tunnelingEnabled = true

    /**
     * These flags are stored by setDataSource and read by the session player's
     * getAvailableCommands each time commands are queried.
     */
    private var prevEnabled = false
    private var nextEnabled = false

    fun setupMediaSession(context: Context?): MediaSession? {
        // The old session is released before any new one is made. A null context therefore leaves
        // no new session.
        mediaSession?.release()
        if (context == null) return null

        val forwardingPlayer = object : ForwardingPlayer(player) {
            // prevEnabled and nextEnabled are read each time the commands are asked for, adding or
            // removing the commands to seek to the next and to the previous media item.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands()
                    .buildUpon()
                    .let {
                        if (prevEnabled) it.add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        else it.remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    }
                    .let {
                        if (nextEnabled) it.add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        else it.remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    }
                    .build()

            // Transport commands from the session are turned into events for the Dart side, and
            // the underlying player is not touched. For example, a system pause button sends
            // "pause".
            override fun play() = sendEvent("play")
            override fun pause() = sendEvent("pause")
            override fun seekToNext() = sendEvent("next")
            override fun seekToPrevious() = sendEvent("prev")
            override fun seekToNextMediaItem() = sendEvent("next")
            override fun seekToPreviousMediaItem() = sendEvent("prev")
        }

        return MediaSession.Builder(context, forwardingPlayer).build().also { mediaSession = it }
    }

    fun setPlaybackSpeed(value: Double) {
        // Only the speed is set, so pitch stays at its default of 1.
        player.setPlaybackParameters(PlaybackParameters(value.toFloat()))
    }

    private var subtitleView: SubtitleView? = null
    /**
     * This guards against adding the cue listener more than once, since subtitle views are created
     * and removed repeatedly.
     */
    private var cueListenerAdded = false

    private var subtitleContainer = FrameLayout(context)
    val container: FrameLayout
        get() = subtitleContainer

    /**
     * The cue listener stays registered after removal. It writes to whatever subtitleView holds
     * and is a no-op while that is null.
     */
    private fun removeSubtitleView(){
        val view = subtitleView ?: return
        if (view.parent != null) (view.parent as ViewGroup).removeView(view)
        subtitleView = null
    }

    private fun findContentLayout(): FrameLayout? = activity?.findViewById(io.flutter.embedding.android.i_2.e)

    fun initSubtitleView(ctx: Context?) {
        if (subtitleView != null) return

        // Texture output puts subtitles over the activity's content layout. SurfaceView output
        // puts them in subtitleContainer. With no activity or layout, the view is created but not
        // attached.
        val target =
            if(!usingSurfaceView) findContentLayout() else subtitleContainer

        subtitleView = SubtitleView(ctx!!).apply {
            setUserDefaultStyle()
            setUserDefaultTextSize()
            target?.addView(this)
        }

        // One cue listener serves every later subtitle view.
        if (!cueListenerAdded) player.addListener(object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) { subtitleView?.setCues(cueGroup.cues) }
        })
        cueListenerAdded = true
    }
        fun attachSubtitleView() {
            // This moves the subtitle view out of any parent into subtitleContainer; a view with
            // no parent is added directly.
            subtitleView?.also { cv -> if (cv.parent != null) (cv.parent as ViewGroup).removeView(cv); subtitleContainer.addView(cv) }
        }

    /**
     * For example, a window start of 10000 ms and a position of 2500 ms give 12500.
     */
    fun getAbsolutePosition(): Long =
        player.getCurrentTimeline().let {
        // An empty timeline gives the plain position. Otherwise window 0's start time is added to it.
        if (it.isEmpty) player.getCurrentPosition() else
            it.getWindow(0, Timeline.Window()).windowStartTimeMs + player.getCurrentPosition()
    }


                private val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Integer math rounds down: a volume of 7 out of a maximum of 15 gives 700 / 15 = 46. A
     * maximum of 0 throws a division error, which is caught and returns 0.
     */
    fun getVolumePercent() = try {
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    } catch (e: Exception) {
        0
    }

    /**
     * The percent is scaled back the same way, for example 50 with a maximum of 15 gives 7. The
     * flags value 0 shows no system volume UI.
     */
    fun setVolumePercent(p: Int) = audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC,
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * p / 100, 0
    )


    /**
     * Only three cases change the builder. When both values are nonzero, they become the maximum
     * video width and height. When only max is set, the width stays unbounded and the height limit
     * is max + 20. When both are 0, all size and bitrate limits are cleared. A nonzero min with
     * max 0 reapplies the parameters unchanged.
     */
    fun setBufferingLimits(min: Int, max: Int, enabled: Boolean) {
        val builder = trackSelector.buildUponParameters()
        when {
            min != 0 && max != 0 -> { builder.setMaxVideoSize(min, max); builder.setForceHighestSupportedBitrate(enabled) }
            max != 0 -> { builder.setMaxVideoSize(Int.MAX_VALUE, max + 20); builder.setForceHighestSupportedBitrate(enabled) }
            min == 0 && max == 0 -> { builder.clearVideoSizeConstraints(); builder.setMaxVideoBitrate(Int.MAX_VALUE); builder.setForceHighestSupportedBitrate(false) }
        }
        trackSelector.setParameters(builder)
    }


    /**
     * Values are clamped into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    fun setVolume(v: Double) = player.setVolume(max(0.0, min(1.0, v)).toFloat())

    /**
     * The session goes first so that no transport command reaches a stopping player. Stop runs
     * only after the first ready state, and the player is released last, after the surface, the
     * texture entry and the channel handler.
     */
    fun dispose() {
        Log.e("BetterPlayer", "dispose")
        releaseMediaSession()
        if (isInitialized) {
            player.stop()
        }
        releaseSurface(true)
        eventChannel.d(null)
        player.release()
    }

    fun releaseMediaSession() {
        mediaSession?.let {
            it.release()
            mediaSession = null
        }
    }

    fun getTrackSelectionParameters2(): TrackSelectionParameters =
        player.getTrackSelectionParameters()


    /**
     * With release false, used when switching output modes, the SurfaceView stays in its parent
     * and the texture entry is kept for reuse.
     */
    private fun releaseSurface(release: Boolean) {
        removeSubtitleView()
        if (usingSurfaceView) {
            player.clearVideoSurfaceView(surfaceView)
            if(release && surfaceView.parent != null)
                (surfaceView.parent as ViewGroup).removeView(surfaceView)
        } else {
            // The surface is released even when release is false, and a texture source makes a new
            // one. Only a true release clears the player's surface and releases the texture entry.
            if (release) player.setVideoSurface(null)
            surface?.release()
        }
        if (release) textureEntry.release()
        subtitleView?.setCues(null)
    }
}
