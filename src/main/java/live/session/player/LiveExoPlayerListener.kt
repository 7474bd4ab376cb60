/*
 * Narrows ExoPlayer's two listener interfaces to the three callbacks a LiveExoPlayerListener
 * takes. PlayerListenerAdapter forwards state changes and player errors from Player.Listener.
 * AnalyticsListenerAdapter sends both audio sink and audio codec errors to the same onAudioError,
 * so the receiver can tell them apart only by the exception. Each adapter wraps one listener and
 * needs its own registration on the player.
 */
package live.session.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener

interface LiveExoPlayerListener {
    fun onPlaybackStateChanged(playbackState: Int)
    fun onPlayerError(error: ExoPlaybackException)
    fun onAudioError(error: Exception)
}

class PlayerListenerAdapter(private val listener: LiveExoPlayerListener) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) = listener.onPlaybackStateChanged(playbackState)

    // ExoPlayer reports its errors as ExoPlaybackException.
    override fun onPlayerError(error: PlaybackException) = listener.onPlayerError(error as ExoPlaybackException)
}

class AnalyticsListenerAdapter(private val listener: LiveExoPlayerListener) : AnalyticsListener {
    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) =
        listener.onAudioError(audioSinkError)

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) =
        listener.onAudioError(audioCodecError)
}
