/*
 * Checks that launching the app starts PlayerService with its start action and a stopped
 * notification. It also checks that the notification's first and third buttons reopen the activity
 * on the sleep and history screens.
 */
package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchStartsTheServiceWithAStoppedNotification() {
        launch(Intent.ACTION_MAIN);

        assertEquals(PlayerService.INTENT_START, service.getIntent().getAction());
        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), actions());
    }

    @Test
    public void notificationButtonsOpenTheirScreens() {
        launch(Intent.ACTION_MAIN);

        assertTrue(shownFragment(notification().actions[0]) instanceof SleepFragment);
        assertTrue(shownFragment(notification().actions[2]) instanceof SongHistoryContentFragment);
    }

    private Fragment shownFragment(Notification.Action button) {
        // getSavedIntent recovers the intent wrapped in the button's PendingIntent; launching it
        // as a fresh activity shows which fragment it opens first.
        Intent intent = shadowOf(button.actionIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
