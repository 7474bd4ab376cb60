/*
 * Wraps a Media3 ExoPlayer for live streams. It builds the player with adaptive track selection
 * and a tuned load control, turns a URL into an HLS or DASH source, and reports playback and audio
 * errors to analytics. `initPlayer` must run before nearly every other method, because they read
 * the lateinit player field directly and throw if it is unset. Track parameters saved by
 * `saveTrackSelectorParameters` are reapplied by the next `initPlayer`, so a rebuilt player keeps
 * the earlier track choices. The class also passes itself to the player builder as its
 * `MediaSource.Factory`.
 */
package live.session.player

import analytics.AnalyticsHelper
import analytics.LiveErrorType
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Clock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import co.barney.plnph.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.AppUtils
import util.Logger
import java.util.HashMap

class LiveExoPlayer(private val context: Context) : Player.Listener, MediaSource.Factory {
    private lateinit var simpleExoplayer: ExoPlayer
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Carries track choices across player rebuilds; stays null until `saveTrackSelectorParameters`
     * runs while a selector exists.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Picks the branch in `preparePlayer`: HLS when it equals `SOURCE_TYPE_HLS`, DASH for any
     * other value.
     */
    private var sourceType = SOURCE_TYPE_HLS

    /**
     * Built once on first use and shared by the HLS, DASH and `createMediaSource` paths; network
     * URIs go through the wrapped HTTP factory, and the default factory handles the other schemes
     * it supports.
     */
    val dataSourceFactory: DataSource.Factory by lazy {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        DefaultDataSourceFactory(context, null, httpDataSourceFactory)
    }

    fun getTrackSelector() = trackSelector
    fun getCurrentPosition() = simpleExoplayer.currentPosition
    fun getDuration() = simpleExoplayer.duration
    fun getBufferedPosition() = simpleExoplayer.bufferedPosition
    fun getCurrentWindowIndex() = simpleExoplayer.currentWindowIndex
    fun getExoPlayer() = simpleExoplayer
    /**
     * Stops and empties the player before releasing it; a released player cannot be reused, so
     * `initPlayer` must build a new one before any further calls.
     */
    fun release() {
        simpleExoplayer.stop()
        simpleExoplayer.clearMediaItems()
        simpleExoplayer.clearVideoSurface()
        simpleExoplayer.release()
    }

    fun clearVideoSurface() = simpleExoplayer.clearVideoSurface()
    fun buildDashMediaSource(uri: Uri): DashMediaSource {
        Logger.debug("LiveSessionActivity", "buildDashMediaSource: ")
        val mediaItem = MediaItem.Builder().setUri(uri).setClipStartPositionMs(0L).build()
        return DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        Logger.debug("LiveSessionActivity", "buildHLSMediaSource: ")
        val mediaItem = MediaItem.Builder().setUri(uri).setClipStartPositionMs(0L).build()
        // Chunkless preparation lets the source prepare from playlist information alone, without
        // first downloading media segments, when the playlist declares enough format details.
        return HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true).createMediaSource(mediaItem)
    }

    fun initPlayer() {
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(context, trackSelectionFactory)
        // Reapplies selections saved from a previous player so a rebuild does not reset them.
        trackSelectorParameters?.let { trackSelector.setParameters(it) }
        // Target buffer is 30,000,000 bytes; prioritising time thresholds keeps loading until the
        // duration targets are met even after the byte target is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30 * 1000 * 1000)
            .setPrioritizeTimeOverSizeThresholds(true).build()


        // Calling `initPlayer` again releases the old player first so its decoders are freed
        // before the field is replaced.
        if (::simpleExoplayer.isInitialized) {
            Logger.log("LiveSessionActivity", "Exo Player was already init releasing it")
            simpleExoplayer.release()
        }

        val renderFactory = DefaultRenderersFactory(context)
        // `this` is passed as the media source factory, so items set as `MediaItem` go through
        // `createMediaSource` below.
        simpleExoplayer = ExoPlayer.Builder(
            context,
            renderFactory,
            this,
            trackSelector,
            loadControl,
            bandwidthMeter,
            DefaultAnalyticsCollector(Clock.DEFAULT)
        )
            .setSeekBackIncrementMs(SEEK_BACK_MS)
            .setSeekForwardIncrementMs(SEEK_FORWARD_MS).build()
        // `EXACT` seeks land on the requested position instead of snapping to the nearest sync
        // frame, at the cost of decoding from the earlier key frame.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)
    }

    fun saveTrackSelectorParameters() {
        // Before `initPlayer` there is nothing to save, and reading the lateinit selector would
        // throw.
        if (::trackSelector.isInitialized) {
            trackSelectorParameters = trackSelector.parameters
        }
    }

    /**
     * Needs `initPlayer` first. Setting `playWhenReady` to true starts playback as soon as enough
     * data is buffered.
     */
    fun preparePlayer(videoUrl: String) {
        Logger.debug("LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri = Uri.parse(videoUrl)
        val mediaSource: BaseMediaSource =
            if (sourceType == SOURCE_TYPE_HLS) {
                buildHlsMediaSource(uri)
            } else {
                buildDashMediaSource(uri)
            }
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
        simpleExoplayer.playWhenReady = true
    }

    fun play() = simpleExoplayer.play()
    fun pause() = simpleExoplayer.pause()
    /**
     * Uses a new `DefaultMediaSourceFactory` over the shared data source factory, which picks the
     * source type from the item's URI or MIME type.
     */
    override fun createMediaSource(mediaItem: MediaItem) = DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = DefaultMediaSourceFactory(context)

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = DefaultMediaSourceFactory(context)

    override fun getSupportedTypes(): IntArray {
        return IntArray(0)
    }

    // Seeks to the current position or the duration, or moves to the next item, then prepares again
    fun seekAndPreparePlayer(lifecycleScope: CoroutineScope, type: Boolean, continueLive: Boolean) {
        // Skips silently if the player was never built. Work is posted on the Main dispatcher
        // because the player must be used from the thread it was created on.
        if (!::simpleExoplayer.isInitialized) return
        lifecycleScope.launch(Dispatchers.Main) {
            // When `type` is true the seek stays in the current item: `continueLive` re-seeks to
            // the current position, otherwise it jumps to the duration.
            if (type) {
                val seekTo = if (continueLive) {
                    simpleExoplayer.currentPosition
                } else {
                    simpleExoplayer.duration
                }
                simpleExoplayer.seekTo(seekTo)
            } else {
                // When `type` is false the player moves to the next item, if there is one, and to
                // that item's default start position.
                simpleExoplayer.seekToNextMediaItem()
                simpleExoplayer.seekToDefaultPosition()
            }
            // `prepare` re-runs after the seek so a player that stopped, for example after an
            // error, loads again.
            simpleExoplayer.prepare()
        }
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        simpleExoplayer.playWhenReady = playWhenReady
    }

    fun showToast(msg: String) {
        AppUtils.showToast(context, msg)
    }

    fun seekBack() = simpleExoplayer.seekBack()
    fun seekForward() = simpleExoplayer.seekForward()
    fun seekTo(mediaItemIndex: Int, positionMS: Long) = simpleExoplayer.seekTo(mediaItemIndex, positionMS)
    fun seekTo(positionMS: Long) = simpleExoplayer.seekTo(positionMS)

    /**
     * Shows an optional toast, then logs a "live_error" event whose attributes describe the player
     * error and the caller's session state.
     */
    fun reportPlaybackError(
        error: ExoPlaybackException,
        showToast: Boolean,
        class_started: Boolean,
        isAgora: Int?,
        hms_streaming_state: Boolean?
    ) {
        Logger.debug("LiveSessionActivity", "reportError")
        if (showToast) {
            val errorMsg =
                context.getString(R.string.label_error_live_error, "10${error.type}")
            showToast(errorMsg)
        }
        val attributes: HashMap<String, Any> = HashMap()
        attributes["class_started"] = class_started
        // -1 is recorded when `isAgora` is null, so the key is always present.
        attributes["is_agora"] = isAgora ?: -1
        // Added only when a value is given; otherwise the key is absent from the event.
        hms_streaming_state?.let { attributes["hms_streaming_state"] = it }
        val stackTrace = Log.getStackTraceString(error)
        Logger.debug("LiveSessionActivity", "2. stackTrace: $stackTrace")
        val errObj = JSONObject()
        errObj.put("stackTrace", stackTrace)
        attributes["exception"] = errObj
        // Each branch reads the getter for its own type, because the type-specific exception
        // getters throw for any other type. Other error types add no `error_type`, `ex_msg` or
        // `ex_c_msg` keys.
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                attributes["error_type"] = "EXO_ERR_TYPE_SOURCE"
                // `toString()` on a null message stores the text "null" rather than omitting the
                // key.
                attributes["ex_msg"] = error.sourceException.message.toString()
                attributes["ex_c_msg"] =
                    if (error.sourceException.cause != null) error.sourceException.cause?.message.toString() else "null"
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                attributes["error_type"] = "EXO_ERR_TYPE_RENDERER"
                attributes["ex_msg"] = error.rendererException.message.toString()
                attributes["ex_c_msg"] =
                    if (error.rendererException.cause != null) error.rendererException.cause?.message.toString() else "null"
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                attributes["error_type"] = "EXO_ERR_TYPE_UNEXPECTED"
                attributes["ex_msg"] = error.unexpectedException.message.toString()
                attributes["ex_c_msg"] =
                    if (error.unexpectedException.cause != null) error.unexpectedException.cause?.message.toString() else "null"
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                attributes["error_type"] = "EXO_ERR_TYPE_REMOTE"
                attributes["ex_msg"] = error.message.toString()
                // `TYPE_REMOTE` has no wrapped exception, so the message and cause come from the
                // error itself.
                attributes["ex_c_msg"] = if (error.cause != null) error.cause?.message.toString() else "null"
            }
        }
        AnalyticsHelper.logEvent("live_error", attributes, context)
        AppUtils.logException(error)
    }

    /**
     * Logs the same "live_error" attribute shape as `reportPlaybackError`, tagged with the audio
     * error type. A null error yields "null" strings for both messages.
     */
    fun reportAudioError(error: Exception?, showToast: Boolean, class_started: Boolean, isAgora: Int?, hms_streaming_state: Boolean?) {
        if (showToast) {
            val errorMsg=context.getString(R.string.label_audio_error_live_error)
            showToast(errorMsg)
        }
        val attributes: HashMap<String, Any> = HashMap()
        attributes["class_started"] = class_started
        attributes["is_agora"] = isAgora ?: -1
        hms_streaming_state?.let { attributes["hms_streaming_state"] = it }
        val stackTrace = Log.getStackTraceString(error)
        val errObj = JSONObject()
        errObj.put("stackTrace", stackTrace)
        attributes["exception"] = errObj
        attributes["error_type"] = LiveErrorType.EXO_ERR_TYPE_AUDIO
        attributes["ex_msg"] = error?.message.toString()
        attributes["ex_c_msg"] = error?.cause?.message.toString()

        AnalyticsHelper.logEvent("live_error", attributes, context)
        AppUtils.logException(error)
    }

    companion object {
        /**
         * Each `seekBack` or `seekForward` step moves 10,000 ms, that is 10 seconds.
         */
        private const val SEEK_BACK_MS = 10000L
        private const val SEEK_FORWARD_MS = 10000L
        private const val SOURCE_TYPE_HLS = "HLS"
    }

    /**
     * Each call registers fresh wrapper listeners on the current player. After `initPlayer`
     * rebuilds the player, listeners must be added again because the new instance has none.
     */
    fun addPlayerListener(liveExoPlayerListener: LiveExoPlayerListener) {
        simpleExoplayer.addListener(PlayerListenerAdapter(liveExoPlayerListener))
        simpleExoplayer.addAnalyticsListener(AnalyticsListenerAdapter(liveExoPlayerListener))
    }
}
