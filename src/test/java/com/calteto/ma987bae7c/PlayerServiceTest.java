/*
 * Exercises playback end to end through the UI, the service and ConfigSingleton, with
 * ShadowMediaPlayer as the stream. Most tests begin with startPlaying, which also counts every
 * MediaPlayer created. They then inject completion or error callbacks on the current player and
 * check broadcasts, notification text and buttons, session state and the shared flags.
 * Reconnection runs on a ReconnectThread with its own looper, so those tests find that looper and
 * advance its clock in five-second steps to drive each retry.
 */
package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlayerServiceTest extends AppTestBase {

    @Test
    public void playBuffersThenPlays() {
        // A 1000 ms preparation delay holds the player in buffering until the looper clock moves
        // one second ahead.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(600000, 1000));
        Button play = launch(Intent.ACTION_MAIN).get().findViewById(R.id.playBtn);

        play.performClick();
        // The click only queues an intent; delivering it lets the service begin preparation and
        // report buffering.
        deliverServiceStarts();
        assertEquals("Buffering...", info());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING), broadcasts);
        assertEquals("Buffering...", play.getText().toString());

        // Advancing the paused main looper by one second lets the delayed onPrepared fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertEquals("Now Playing", info());
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), actions());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("Pause", play.getText().toString());
    }

    @Test
    public void pauseStopsAndLeavesTheForeground() {
        Button play = launch(Intent.ACTION_MAIN).get().findViewById(R.id.playBtn);
        play.performClick();
        deliverServiceStarts();
        idleMain();

        play.performClick();
        deliverServiceStarts();
        idleMain();

        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        // Pause leaves the foreground state while the notification stays, now reading Stopped with
        // a Play button.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void quitStopsTheMusicAndTheService() throws Exception {
        startPlaying();

        sendToService(PlayerService.INTENT_QUIT);

        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Captured before destroy because destroy is expected to end this thread.
        Thread updater = ReflectionHelpers.getField(service.get(), "thread");
        service.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        // Five seconds of main-looper time run any delayed main-thread work; the notification must
        // still be absent afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        updater.join(1000);
        assertFalse(updater.isAlive());
        assertNull(notification());
    }

    @Test
    public void playerErrorShowsStopped() {
        startPlaying();

        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
    }

    @Test
    public void streamCutReconnectsUntilItPlays() throws Exception {
        AtomicInteger players = startPlaying();

        // A new Thread's id is larger than that of any thread created before it, so
        // reconnectLooper can skip ReconnectThreads left over from earlier tests.
        long before = new Thread().getId();
        // Simulates the stream ending; the service is expected to broadcast buffering and start a
        // ReconnectThread.
        shadowOf(player()).invokeCompletionListener();
        idleMain();
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));

        Looper looper = reconnectLooper(before);
        ShadowLooper reconnect = shadowOf(looper);
        // Five seconds on the reconnect looper run the first retry, which builds the second
        // player, hence a count of 2.
        reconnect.idleFor(Duration.ofSeconds(5));
        assertEquals(2, players.get());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing", info());

        // Ten more seconds must build no third player, and the thread must end once a retry has
        // succeeded.
        reconnect.idleFor(Duration.ofSeconds(10));
        assertEquals(2, players.get());
        looper.getThread().join(1000);
        assertFalse(looper.getThread().isAlive());
    }

    @Test
    public void pauseDuringReconnectStaysStopped() throws Exception {
        AtomicInteger players = startPlaying();
        long before = new Thread().getId();
        shadowOf(player()).invokeCompletionListener();
        // The pause arrives before the first retry runs, so that retry must find the music off and
        // build nothing; the count stays at the single player from startPlaying.
        sendToService(PlayerService.INTENT_PAUSE);

        shadowOf(reconnectLooper(before)).idleFor(Duration.ofSeconds(5));

        assertEquals(1, players.get());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void streamCutGivesUpAfterFiveTries() throws Exception {
        AtomicInteger players = startPlaying();
        // Every later setDataSource for the stream now throws, so each retry's prepareStream fails
        // and calls forceStop.
        ShadowMediaPlayer.addException(stream, new IOException("station down"));

        long before = new Thread().getId();
        shadowOf(player()).invokeCompletionListener();
        ShadowLooper reconnect = shadowOf(reconnectLooper(before));
        // After each of five periods one retry has failed and the music is still marked on; the
        // sixth period gives up, with 1 original plus 5 retries making 6 players.
        for (int i = 0; i < 5; i++) {
            reconnect.idleFor(Duration.ofSeconds(5));
            assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        }
        reconnect.idleFor(Duration.ofSeconds(5));
        // The stop broadcast and the notification are checked only after the main looper has run
        // any posted work.
        idleMain();

        assertEquals(6, players.get());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertEquals("Stopped", info());
    }

    @Test
    public void swipeAwayStopsEverything() {
        startPlaying();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // Simulates the task being swiped away; the test expects the shared instance to be
        // replaced, hence assertNotSame below.
        service.get().onTaskRemoved(null);

        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    /** Launches the app and plays; returns a count of the players made. */
    private AtomicInteger startPlaying() {
        final AtomicInteger players = new AtomicInteger();
        // Fires for every MediaPlayer made, including each reconnect, so the count shows how many
        // streams were attempted.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.incrementAndGet();
            }
        });
        launch(Intent.ACTION_MAIN);
        sendToService(PlayerService.INTENT_PLAY);
        idleMain();
        assertEquals("Now Playing", info());
        return players;
    }

    private MediaPlayer player() {
        // Each rebuild replaces this field, so call again after a reconnect to get the current
        // player.
        return ReflectionHelpers.getField(ConfigSingleton.getInstance(), "mediaPlayer");
    }

    /** The looper of the ReconnectThread that started last (earlier tests' threads loop on). */
    private static Looper reconnectLooper(long startedAfter) throws InterruptedException {
        // Polls for about two seconds (200 times 10 ms), because the ReconnectThread starts
        // asynchronously and its looper may not exist yet.
        for (int i = 0; i < 200; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread() instanceof ReconnectThread && looper.getThread().getId() > startedAfter) {
                    return looper;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no ReconnectThread started");
    }
}
