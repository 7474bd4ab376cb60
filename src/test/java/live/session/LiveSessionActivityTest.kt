/*
 * Robolectric tests for LiveSessionActivity and LiveExoPlayer. They read outcomes from the latest
 * toast and from log lines under the AnalyticsHelper tag, one line per reported event. They cover
 * HLS playback and seeking from a local HTTP server, a file that is not a playlist, the attributes
 * for each ExoPlaybackException type, an audio sink error fed through the analytics collector, and
 * initPlayer replacing its player.
 */
package live.session

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import co.barney.plnph.R
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.MainScope
import live.session.player.LiveExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A test resource read as a URL; the server below serves files from the playlist's own
     * directory.
     */
    private val playlist = javaClass.getResource("/hls/index.m3u8")!!.toString()

    private fun start(url: String) =
        Robolectric.buildActivity(LiveSessionActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

    /**
     * Each of up to 1000 rounds advances the main looper by 10 ms and sleeps 5 ms of real time.
     * This lets both the player's threads and main-thread callbacks move on, with about 5 s of
     * sleep before it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        fail("timed out")
    }

    private fun events() = ShadowLog.getLogsForTag("AnalyticsHelper").map { it.msg }

    @Test
    fun playsAnHlsStreamServedOverHttpAndSeeksByTenSeconds() {
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Drops the leading slash of the request path and serves that file from beside the
        // playlist, so /index.m3u8 maps to the playlist itself.
        server.createContext("/") { exchange ->
            val body = File(Uri.parse(playlist).path!!).resolveSibling(exchange.requestURI.path.substring(1)).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val liveExoPlayer = start("http://127.0.0.1:${server.address.port}/index.m3u8").liveExoPlayer
            val player = liveExoPlayer.getExoPlayer()
            waitFor { player.playbackState == Player.STATE_READY }
            assertTrue(player.playWhenReady)
            assertTrue(events().isEmpty())
            // Pausing first keeps the position from moving between the reads.
            liveExoPlayer.pause()
            val position = liveExoPlayer.getCurrentPosition()
            liveExoPlayer.seekForward()
            // Expects seekForward to move exactly 10000 ms and seekBack to undo it.
            assertEquals(position + 10000L, liveExoPlayer.getCurrentPosition())
            liveExoPlayer.seekBack()
            assertEquals(position, liveExoPlayer.getCurrentPosition())
        } finally {
            // Stopping in finally closes the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun aStreamThatIsNotAPlaylistShowsTheErrorToastAndLogsIt() {
        val file = File.createTempFile("stream", ".m3u8").apply { writeText("not a playlist") }
        start(file.toURI().toString())
        waitFor { events().isNotEmpty() }
        // The expected code is the digits 10 followed by the exception's type number.
        val expected = context.getString(R.string.label_error_live_error, "10${ExoPlaybackException.TYPE_SOURCE}")
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
        val event = events().single()
        assertTrue(event, event.startsWith("live_error ") && "error_type=EXO_ERR_TYPE_SOURCE" in event)
        // With null passed for the last two arguments, is_agora is logged as -1 and
        // hms_streaming_state is left out. class_started is false because playback never became
        // ready.
        assertTrue(event, "is_agora=-1" in event && "class_started=false" in event && "hms_streaming_state" !in event)
    }

    @Test
    fun reportPlaybackErrorSetsTheAttributesOfEachErrorType() {
        val cause = IOException("cause")
        mapOf(
            ExoPlaybackException.createForSource(IOException("source", cause), 0) to "SOURCE",
            ExoPlaybackException.createForRenderer(Exception("renderer", cause), "audio", 1, null, C.FORMAT_HANDLED, false, 0)
                to "RENDERER",
            ExoPlaybackException.createForUnexpected(RuntimeException("unexpected", cause), PlaybackException.ERROR_CODE_UNSPECIFIED)
                to "UNEXPECTED",
            ExoPlaybackException.createForRemote("remote") to "REMOTE"
        ).forEach { (error, type) ->
            ShadowLog.clear()
            // Arguments true, 1 and true in positions three to five should appear as
            // class_started=true, is_agora=1 and hms_streaming_state=true.
            LiveExoPlayer(context).reportPlaybackError(error, false, true, 1, true)
            val event = events().single()
            // ex_msg is the cause's message, or the error's own message when there is no cause;
            // ex_c_msg is the cause's cause. For the source error these are source and cause; for
            // the remote error ex_c_msg is null.
            for (attribute in listOf("error_type=EXO_ERR_TYPE_$type", "ex_msg=${(error.cause ?: error).message}",
                "ex_c_msg=${error.cause?.cause?.message}", "is_agora=1", "hms_streaming_state=true", "class_started=true")) {
                assertTrue("$attribute in $event", attribute in event)
            }
        }
    }

    @Test
    fun anAudioErrorReachesReportAudioError() {
        val activity = start(playlist)
        // Feeds a sink error to the player's analytics collector directly, with no real audio
        // failure needed.
        activity.liveExoPlayer.getExoPlayer().analyticsCollector.onAudioSinkError(IOException("sink"))
        assertEquals(context.getString(R.string.label_audio_error_live_error), ShadowToast.getTextOfLatestToast())
        val event = events().single()
        // The sink exception has no cause, so ex_c_msg is null.
        assertTrue(event, "error_type=EXO_ERR_TYPE_AUDIO" in event && "ex_msg=sink" in event && "ex_c_msg=null" in event)
    }

    @Test
    fun seekAndPreparePlayerDoesNothingBeforeInitPlayerAndInitPlayerReplacesThePlayer() {
        val liveExoPlayer = LiveExoPlayer(context)
        // Called before initPlayer, it should return without throwing.
        liveExoPlayer.seekAndPreparePlayer(MainScope(), true, true)
        liveExoPlayer.initPlayer()
        val first = liveExoPlayer.getExoPlayer()
        liveExoPlayer.initPlayer()
        assertNotSame(first, liveExoPlayer.getExoPlayer())
        // A second initPlayer must build a new player and release the old one.
        assertTrue(first.isReleased)
    }
}
