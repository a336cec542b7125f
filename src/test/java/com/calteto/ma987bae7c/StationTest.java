/*
 * Drives the app against a local HTTP station on port 18080 that each test starts and the @After
 * method stops. The first test starts playback through the service, advances the service's updater
 * looper to force each update, and reads the notification's title, text and large icon. The second
 * test reads the main ListView's rows after the activity pauses and resumes. Both wait on
 * background work by sleeping and then running the main looper until the expected rows appear.
 */
package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/**
 * The app against the station stand-in: the now-playing notification and the song history.
 */
public class StationTest extends AppTestBase {
    StationServer station;

    @After
    public void stopStation() {
        station.stop();
    }

    @Test
    public void nowPlayingFollowsTheStation() throws Exception {
        // With one-hour tracks the first playlist entry stays current for the whole test.
        station = new StationServer(18080, StationServer.readPlaylist("stubs/playlist.txt"), 3600000);
        launch(Intent.ACTION_MAIN);
        sendToService(PlayerService.INTENT_PLAY);
        idleMain();

        nextUpdate();
        assertEquals("Neon Highway", extra(Notification.EXTRA_TITLE));
        assertEquals("Night Drivers", extra(Notification.EXTRA_TEXT));
        assertFalse(logoShown());
        assertEquals(PlayerService.BROADCAST_UPDATE, broadcasts.get(broadcasts.size() - 1));

        // The new server binds the same port, so the old one must stop first or the bind fails.
        station.stop();
        station = new StationServer(18080, Collections.singletonList("Morning Static"), 3600000);
        nextUpdate();
        assertEquals("Morning Static", extra(Notification.EXTRA_TITLE));
        // The single entry has no artist part, so the text is empty; a missing extra would read
        // "null" here, not "".
        assertEquals("", extra(Notification.EXTRA_TEXT));

        sendToService(PlayerService.INTENT_PAUSE);
        nextUpdate();
        assertEquals("", extra(Notification.EXTRA_TITLE));
        assertTrue(logoShown());
    }

    @Test
    public void historyIsRefetchedOnResume() throws Exception {
        // Tracks of 2000 ms: after the sleep below, (2000 / 2000) + 1 = 2 tracks have started, so
        // History returns two rows, newest first.
        station = new StationServer(18080, StationServer.readPlaylist("stubs/playlist.txt"), 2000);
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        ListView list = activity.get().findViewById(R.id.lvMain);
        assertRow(list, 1, 0, "Neon Highway", "Night Drivers");

        Thread.sleep(2000);
        activity.pause().resume();
        // Gives the background fetch time to finish before the main looper runs.
        Thread.sleep(500);
        // The fetch hands its rows to the UI thread: until that runs, the list keeps what it shows.
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 2, 0, "Harbour Lights", "The Lanterns");

        // With the server stopped the next fetch cannot connect, and the list is expected to keep
        // its two rows in the same order.
        station.stop();
        activity.pause().resume();
        Thread.sleep(500);
        assertRow(list, 2, 1, "Neon Highway", "Night Drivers");
    }

    /** Waits for the list to hold count songs, then checks the row at position. */
    private static void assertRow(ListView list, int count, int position, String title, String artist) throws InterruptedException {
        ListAdapter adapter = list.getAdapter();
        // Polls about 2 s in total (200 × 10 ms), running the main looper each round so that
        // posted list updates apply.
        for (int i = 0; i < 200 && adapter.getCount() != count; i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertEquals(count, adapter.getCount());
        // A null convertView makes the adapter build a fresh row.
        View row = adapter.getView(position, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
    }

    /** Runs the service's updater thread 5 s on, as its next update comes. */
    private void nextUpdate() {
        // Reads the service's private "thread" field, then finds the looper running on that
        // thread, since loopers are looked up by thread here.
        Thread updater = ReflectionHelpers.getField(service.get(), "thread");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == updater) {
                shadowOf(looper).idleFor(Duration.ofSeconds(5));
            }
        }
        idleMain();
    }

    private String extra(String key) {
        return String.valueOf(notification().extras.getCharSequence(key));
    }

    /** The stand-in draws the logo dark grey and each track's art in a bright colour. */
    private boolean logoShown() {
        Bitmap icon = notification().getLargeIcon().getBitmap();
        // The bitmap is one solid colour, so the centre pixel is enough; 0xFF404040 is opaque dark
        // grey.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) == 0xFF404040;
    }
}
