/*
 * Keeps one shared station state: settings read from resources, the live MediaPlayer, four
 * listener slots and a sleep countdown. startMedia sets the wish-to-play flag and builds a fresh
 * player. That player's prepared, completion and error callbacks fan out to whichever listeners
 * are registered. stopMedia clears the flag, releases the player and notifies the stop listener,
 * while reconnectMedia rebuilds the player only while the flag is still set. When the sleep timer
 * reaches zero it sends a pause intent to PlayerService rather than touching the player itself.
 */
package com.calteto.ma987bae7c;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Holds the station settings, the stream's MediaPlayer, its listeners and the sleep timer.
 * PlayerService, the receivers and the fragments share the one instance.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance; after resetInstance the next caller gets a fresh object with
     * default flags, no player and no listeners.
     */
    private static ConfigSingleton instance;

    /**
     * The music is on: the user pressed Play and has not stopped it. It stays true through
     * connection errors and stream cuts, so a reconnection can resume it.
     */
    public boolean isPlaying = false;
    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;
    /**
     * Non-null only between prepareStream and releasePlayer; every method that reads or replaces
     * it is synchronized, so a rebuild and a status check cannot interleave.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer, refreshed once per 1000 ms tick, so it may lag the
     * real remainder by up to a second; set to 0 when the timer finishes.
     */
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Synchronized so two threads racing on first use cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Reads the station settings from res/values.
     */
    public void setParentContext(Context context) {
        // Has to run before startMedia or APIManager, since until then the URLs are null;
        // MainActivity calls it in onCreate.
        streamUrl = context.getString(R.string.stream_url);
        apiUrl = context.getString(R.string.api_url);
        logoImage = context.getString(R.string.logo_image);
        artwork = context.getString(R.string.artwork);
        live = context.getResources().getBoolean(R.bool.live);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * True only while audio actually comes out, unlike isPlaying; the receivers compare the two to
     * spot a stream that is wanted but silent.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        // The flag is set before preparing, so a failed preparation still leaves the music marked
        // on for a later reconnectMedia.
        isPlaying = true;
        prepareStream();
    }

    public void reconnectMedia() {
        // Does nothing after stopMedia, so a network or cut event cannot restart music the user
        // stopped.
        if (isPlaying) {
            prepareStream();
        }
    }

    public void stopMedia() {
        isPlaying = false;
        releasePlayer();
        if (onStopMediaListener != null) {
            // Fires even when there was no player to release.
            onStopMediaListener.onStop();
        }
    }

    /**
     * Reports a connection error: the stream failed, or the reconnection gave up.
     */
    public void forceStop() {
        // Only notifies; it neither clears isPlaying nor releases the player, so the listener
        // decides whether to show a stop or retry.
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Releases any old player and prepares a new one for the stream. Its callbacks come on the
     * calling thread's looper.
     */
    private synchronized void prepareStream() {
        // Releasing first keeps at most one player alive; repeated calls replace the stream rather
        // than stacking them.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the stream is only passed on as a cut; this class never reconnects by
                // itself.
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                forceStop();
                return true;
            }
        });
        try {
            // setDataSource can throw synchronously; those failures go through the same forceStop
            // path as asynchronous player errors.
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            forceStop();
        }
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer. At zero it stops the music as the notification's Pause does.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Any running countdown is cancelled first, so only one timer can ever fire its pause.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Example: 60000 ms ticks about once a second, lowering countDownRemains toward 0, then
        // onFinish runs after one minute.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                countDownRemains = 0;
                countDownTimer = null;
                // Routed through PlayerService rather than stopMedia, so the service updates its
                // own notification; SleepFragmentTest expects it to read Stopped afterwards.
                Intent pause = new Intent(context, PlayerService.class);
                pause.setAction(PlayerService.INTENT_PAUSE);
                context.startService(pause);
            }
        }.start();
    }

    /**
     * Null when no countdown runs, both after cancelCountDownTimer and after onFinish.
     */
    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Leaves countDownRemains at its last ticked value.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
