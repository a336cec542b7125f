package com.calteto.ma987bae7c;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s on its own looper. After five attempts with no playback, it stops
 * the media and calls forceStop. Its looper quits when it stops trying.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config){
        this.config = config;
    }

    public void run(){
        Looper.prepare();
        final int[] timesTried = {0};
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                if(config.getMediaPlayerPlaying() == true){
                    Thread.currentThread().interrupt();
                }

                if(config.getMediaPlayerPlaying() == false && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();

                    Thread.currentThread().interrupt();
                }

                if(!isInterrupted() && timesTried[0] <= 4){
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                }else{
                    // Playing again, or given up: no more tries, so the loop ends with them.
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
