package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayerServiceTest extends AppTestBase {

    @Test
    public void playBuffersThenPlays() {
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(600000, 1000));
        Button play = launch(Intent.ACTION_MAIN).get().findViewById(R.id.playBtn);

        play.performClick();
        deliverServiceStarts();
        assertEquals("Buffering...", info());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING), broadcasts);
        assertEquals("Buffering...", play.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);

        assertEquals("Now Playing", info());
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), actions());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals("Pause", play.getText().toString());
    }
}
