/*
 * Robolectric tests that drive ForegroundPlaybackService through start intents and check its
 * foreground state, notification, broadcasts, toasts and player. Each test that needs audio starts
 * a local ICY stream server and publishes its address in the smallfm.streamUrl system property
 * before starting the service. Playback runs asynchronously, so tests poll with runUntil while
 * advancing the main looper. tearDown closes the server and clears the property so no test
 * inherits another's stream.
 */
package com.app.smallfm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.IcyStreamServer
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForegroundPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var stream: IcyStreamServer? = null

    @After
    fun tearDown() {
        stream?.close()
        System.clearProperty("smallfm.streamUrl")
    }

    private fun intent(action: String) = Intent(app, ForegroundPlaybackService::class.java).setAction(action)

    /**
     * Builds and creates the service, then delivers one start command with flags 0 and startId 1;
     * the returned controller lets a test send later commands to the same instance.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(ForegroundPlaybackService::class.java, intent).create().startCommand(0, 1)

    /**
     * Reads the private player field by reflection, which is null after destroy.
     */
    private fun player(service: ForegroundPlaybackService) = ForegroundPlaybackService::class.java
        .getDeclaredField("player").apply { isAccessible = true }.get(service) as SimpleExoPlayer?

    private fun play(vararg titles: String): ForegroundPlaybackService {
        stream = IcyStreamServer(*titles).also { System.setProperty("smallfm.streamUrl", it.url) }
        return start(intent("ACTION_PLAY")).get()
    }

    /**
     * Checks up to 600 times, each time advancing the main looper by 100 ms of scheduler time and
     * sleeping 5 ms so the stream threads can progress; the last assert gives a readable failure.
     */
    private fun runUntil(condition: () -> Boolean) {
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        assertTrue("condition not reached", condition())
    }

    /**
     * A missing notification or text becomes the string "null" rather than throwing.
     */
    private fun Notification?.text() = this?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    @Test
    fun playReachesPlayingInTheForeground() {
        val service = play("One")
        runUntil { player(service)!!.isPlaying }
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Radio Playing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Streaming...", notification.text())
    }

    @Test
    fun eachNewTitleIsBroadcastOnceShownInTheNotificationAndToasted() {
        // The empty title between One and Two, and each title's repeats across three metadata
        // blocks, must not produce extra broadcasts, as the expected list shows.
        play("One", "", "Two", "Three")
        runUntil { ShadowToast.getTextOfLatestToast() == "Now playing: Three" }
        assertEquals("Three", notification().text())
        val broadcasts = shadowOf(app).broadcastIntents.filter { it.action == "METADATA_UPDATE_ACTION" }
        assertEquals(listOf("One", "Two", "Three"), broadcasts.map { it.getStringExtra("icy_title") })
        assertTrue(broadcasts.all { it.`package` == "com.app.smallfm" })
    }

    @Test
    fun anUnreachableStreamLeavesTheForegroundAndTheNextPlayPreparesAgain() {
        // The socket is opened on a free port and closed at once by use, so the URL points at a
        // port with nothing listening.
        System.setProperty("smallfm.streamUrl", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val controller = start(intent("ACTION_PLAY"))
        val player = player(controller.get())!!
        runUntil { player.playerError != null }
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        // startId 2 reuses the same instance, whose player error must be cleared by the new play.
        controller.withIntent(intent("ACTION_PLAY")).startCommand(0, 2)
        assertNull(player.playerError)
    }

    @Test
    fun stopAfterPlayStopsTheServiceAndReleasesThePlayer() {
        val controller = start(intent("ACTION_PLAY"))
        controller.withIntent(intent("ACTION_STOP")).startCommand(0, 2)
        val service = controller.get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(notification())
        controller.destroy()
        assertNull(player(service))
    }

    @Test
    fun setVolumeClampsIntoZeroToOne() {
        // 0.4 passes unchanged, 1.5 is clamped to 1.0, and a missing extra yields 1.0.
        for ((extra, expected) in listOf(0.4f to 0.4f, 1.5f to 1.0f, null to 1.0f)) {
            val volume = intent("ACTION_SET_VOLUME").apply { if (extra != null) putExtra("volume", extra) }
            assertEquals(expected, player(start(volume).get())!!.volume, 0.0001f)
        }
    }

    @Test
    fun nullIntentAfterAKillIsStickyAndStartsNothing() {
        // The service is only created, so onStartCommand is called directly with the null intent a
        // restart delivers.
        val service = Robolectric.buildService(ForegroundPlaybackService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertNull(shadowOf(service).lastForegroundNotification)
        assertFalse(player(service)!!.playWhenReady)
    }
}
