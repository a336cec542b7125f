/*
 * Sends system connectivity and phone-state broadcasts to the app's receivers and checks their
 * effect on the shared player. The network test first breaks a playing stream with an injected
 * error, so the music is on but silent. It then checks that only a connected network restarts the
 * stream and that nothing restarts after a pause. The call test checks that an idle state is
 * ignored while ringing stops everything.
 */
package com.calteto.ma987bae7c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class ReceiversTest extends AppTestBase {

    @Test
    public void networkBackReconnectsOnlyWhenConnectedAndMusicOn() {
        launch(Intent.ACTION_MAIN);
        sendToService(PlayerService.INTENT_PLAY);
        idleMain();
        MediaPlayer cut = ReflectionHelpers.getField(ConfigSingleton.getInstance(), "mediaPlayer");
        // The error only notifies, so isPlaying stays true while no audio plays, which is the
        // state the network receiver acts on.
        shadowOf(cut).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        networkChanged(NetworkInfo.State.DISCONNECTED);
        // A disconnected network must not rebuild the player.
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        networkChanged(NetworkInfo.State.CONNECTED);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing", info());

        // Pause clears isPlaying, so the following connected broadcast must be ignored.
        sendToService(PlayerService.INTENT_PAUSE);
        networkChanged(NetworkInfo.State.CONNECTED);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void callStopsTheMusicOnlyWhenRingingOrAnswered() {
        launch(Intent.ACTION_MAIN);
        sendToService(PlayerService.INTENT_PLAY);
        idleMain();

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Stopped", info());
    }

    private void networkChanged(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a Wi-Fi network in the given state the active one, which is what the receiver
        // reads.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMain();
    }

    private void phoneState(String state) {
        // Sent as an ordinary broadcast, then delivered by idling the main looper.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        idleMain();
    }
}
