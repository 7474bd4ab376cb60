/*
 * Plays a stream on a full-screen SurfaceView through LiveExoPlayer. onCreate builds the player,
 * initialises it, attaches it to the surface, subscribes this activity and prepares it with the
 * Intent's URL, in that order. The activity tracks whether playback has reached READY and passes
 * that flag to each playback or audio error report. It releases the player before its own
 * teardown.
 */
package live.session

import android.app.Activity
import android.os.Bundle
import android.view.SurfaceView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import live.session.player.LiveExoPlayer
import live.session.player.LiveExoPlayerListener

/** Plays the live class whose stream URL is the Intent's data. */
class LiveSessionActivity : Activity(), LiveExoPlayerListener {
    lateinit var liveExoPlayer: LiveExoPlayer
    /**
     * Set at the first STATE_READY and never cleared, so any later error is reported as happening
     * after the class started.
     */
    private var classStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        liveExoPlayer = LiveExoPlayer(this)
        liveExoPlayer.initPlayer()
        liveExoPlayer.getExoPlayer().setVideoSurfaceView(surfaceView)
        liveExoPlayer.addPlayerListener(this)
        // A missing data URI becomes an empty URL.
        liveExoPlayer.preparePlayer(intent.dataString.orEmpty())
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) classStarted = true
    }

    override fun onPlayerError(error: ExoPlaybackException) =
        liveExoPlayer.reportPlaybackError(error, true, classStarted, null, null)

    override fun onAudioError(error: Exception) = liveExoPlayer.reportAudioError(error, true, classStarted, null, null)

    override fun onDestroy() {
        liveExoPlayer.release()
        super.onDestroy()
    }
}
