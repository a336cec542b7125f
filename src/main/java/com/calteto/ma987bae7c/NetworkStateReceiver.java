/*
 * On any connectivity broadcast, restarts the stream only when a network is up, the user still
 * wants music and no audio is coming out. Repeated broadcasts while the stream is already playing
 * therefore do nothing.
 */
package com.calteto.ma987bae7c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the network comes back while the music is on but not playing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (networkInfo != null && networkInfo.isConnected()
                && config.getIsMusicPlaying() && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
