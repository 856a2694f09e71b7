/*
 * Plays an internet radio stream in a foreground service and reports the stream's ICY titles.
 * onCreate registers the notification channel and then builds and prepares one ExoPlayer, so
 * notifications can use CHANNEL_ID from the first start command. onStartCommand dispatches on the
 * intent's action string to start, stop or change volume. A player listener keeps the last ICY
 * title in lastMetadata, broadcasts each new one within the app and reposts the notification with
 * it. currentVolume holds the clamped volume, so the value is applied when the player is built.
 */
package com.app.smallfm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class ForegroundPlaybackService : Service() {

    private var player: SimpleExoPlayer? = null
    private var lastMetadata: String? = null
    /**
     * Read from a JVM system property, falling back to the built-in stream address when that
     * property is unset.
     */
    private val streamUrl = System.getProperty("smallfm.streamUrl", "https://radio.example:8516/stream")
    private val CHANNEL_ID = "radio_playback_channel"
    private val NOTIFICATION_ID = 1001
    private var currentVolume = 1.0f // store volume state

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        setupPlayer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch. START_STICKY asks the system to
        // recreate the service after it is killed, and that restart may deliver a null intent.
        when (intent?.action) {
            "ACTION_PLAY" -> {
                startStreaming()
            }
            "ACTION_STOP" ->{
                stopStreaming()
            }
            "ACTION_SET_VOLUME" -> {
                // A missing "volume" extra means full volume.
                val volumeLevel = intent.getFloatExtra("volume", 1.0f)
                setPlayerVolume(volumeLevel)
            }
        }
        return START_STICKY
    }

    private fun setupPlayer() {
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("Mozilla/5.0")
        val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(streamUrl))
        player = SimpleExoPlayer.Builder(this).build().apply {
            setMediaSource(audioSource)
            volume = currentVolume
            addListener(object : Player.Listener {

                override fun onMetadata(metadata: Metadata) {
                    // One Metadata can hold several entries. Only IcyInfo entries with a non-empty
                    // title that differs from the last one are used, so a repeated title is
                    // neither broadcast nor shown again.
                    for (i in 0 until metadata.length()) {
                        val entry = metadata[i]
                        if (entry is IcyInfo) {
                            val title = entry.title ?: ""
                            if (title.isNotEmpty() && title != lastMetadata) {
                                lastMetadata = title
                                broadcastMetadata(title)
                                updateNotification(title)
                            }
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // The player is idle now; the next ACTION_PLAY prepares it again.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            })

            prepare()
        }
    }
    private fun broadcastMetadata(title: String) {
        Intent("METADATA_UPDATE_ACTION").apply {
            // Limits delivery to receivers inside this app's package.
            setPackage(packageName)
            putExtra("icy_title", title)
            sendBroadcast(this)
        }
    }
    private fun startStreaming() {
        // Preparing again brings the player back from idle after a stop or an error, before play
        // starts.
        player?.prepare()
        player?.play()
        // Before any metadata has arrived, the notification shows the placeholder text.
        startForeground(NOTIFICATION_ID, createNotification(lastMetadata ?: "Streaming..."))
    }

    private fun stopStreaming() {
        // stop leaves the player idle but does not release it. stopSelf leads to onDestroy, which
        // does the release.
        player?.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotification(contentText: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Radio Playing")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification instead of
     * adding a second one.
     */
    private fun updateNotification(contentText: String) {
        val notification = createNotification(contentText)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        )
        // Uses IMPORTANCE_LOW, so notifications on this channel appear without sound.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun setPlayerVolume(volume: Float) {
        // Clamps the value to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        currentVolume = volume.coerceIn(0f, 1f)
        player?.volume = currentVolume
    }

    override fun onDestroy() {
        player?.release()
        // Once this is null, any later player?. call does nothing.
        player = null
        super.onDestroy()
    }
}
