/*
 * Drives the sleep-timer screen inside a real MainActivity opened with the alarm action.
 * startTimer starts playback, picks one minute and presses the button; the tests then advance the
 * main looper's clock. When the countdown reaches zero, the timer's pause intent must reach the
 * service and stop the music. Pressing the button again instead cancels the countdown and leaves
 * the music on.
 */
package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SleepFragmentTest extends AppTestBase {
    MainActivity activity;

    @Test
    public void timerStopsTheMusicAtZero() {
        startTimer();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Either value passes because the first tick may already have taken a second off 00:01:00.
        assertTrue(countdown().getText().toString().matches("00:01:00|00:00:59"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());

        // Sixty seconds of looper time let the CountDownTimer finish; its pause intent is only
        // queued, so it is delivered next.
        idleFor(60);
        deliverServiceStarts();
        idleMain();

        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", info());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertEquals("Start", button().getText().toString());
    }

    @Test
    public void reopenedScreenResumesAndStopCancels() {
        startTimer();
        idleFor(10);
        TextView left = countdown();
        String shown = left.getText().toString();

        activity.findViewById(R.id.historyBtn).performClick();
        activity.findViewById(R.id.sleepBtn).performClick();
        idleMain();
        // After 10 of 60 seconds, a freshly created screen must show 50 or 49 seconds left from
        // the shared countdown rather than restart it.
        assertTrue(countdown().getText().toString().matches("00:00:(50|49)"));

        button().performClick();
        idleFor(60);
        deliverServiceStarts();

        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Start", button().getText().toString());
        assertEquals(View.INVISIBLE, countdown().getVisibility());
        // The replaced screen's text view must not keep updating after it was swapped out.
        assertEquals(shown, left.getText().toString());
    }

    private void startTimer() {
        activity = launch(PlayerService.INTENT_ALARM).get();
        sendToService(PlayerService.INTENT_PLAY);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        button().performClick();
        idleMain();
    }

    private Button button() {
        return activity.findViewById(R.id.sleepTimerBtn);
    }

    private TextView countdown() {
        return activity.findViewById(R.id.sleepTimerView);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
