/*
 * Runs the radio playback as a started foreground service that owns the media notification, a
 * media session and two system receivers. Intents sent to onStartCommand drive it: INTENT_START
 * posts the notification, starts the metadata updater thread and registers listeners on
 * ConfigSingleton, while INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT ask the singleton to start or
 * stop media. The singleton's play, stop, error and audio-cut callbacks then swap the
 * notification's buttons, update the session's playback state and send local broadcasts. Every
 * state change reuses the one builder and the one notification ID, so each notify replaces the
 * same notification.
 */
package com.calteto.ma987bae7c;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Sent through LocalBroadcastManager, so these play, stop, buffering and metadata-refresh
     * events reach only receivers inside this app's process.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.ma987bae7c.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.ma987bae7c.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.ma987bae7c.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.ma987bae7c.player.broadcast.audio.buffering";
    /**
     * Actions this service handles in onStartCommand (play, pause, quit, start), or that
     * MainActivity receives from the notification buttons (alarm, history) and from a tap on the
     * notification (main).
     */
    public static final String INTENT_PLAY = "com.calteto.ma987bae7c.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.ma987bae7c.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.ma987bae7c.player.intent.quit";
    public static final String INTENT_START = "com.calteto.ma987bae7c.player.intent.start";
    public static final String INTENT_ALARM = "com.calteto.ma987bae7c.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.ma987bae7c.player.intent.history";
    public static final String ACTION_MAIN = "com.calteto.ma987bae7c.player.action.main";
    /**
     * Shared by startForeground and every notify call, so each state or metadata update replaces
     * the one foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private ConfigSingleton configSingleton;
    /**
     * Maps an image URL string to its downloaded Bitmap for getBitmapFromURL, so the updater's 5 s
     * polling does not fetch the same artwork or logo again.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * Metadata updater started by INTENT_START; it stays null until then, which is why the
     * interrupt calls check it first. Interrupting it is the signal its handler loop checks in
     * order to stop.
     */
    private Thread thread = null;
    private NotificationManager notificationManager;
    /**
     * Single builder reused by all the get...Notification methods, which change it in place; the
     * title, artist and art set by the updater therefore survive a switch between Play and Pause
     * buttons, and the buttons survive a metadata update.
     */
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mSession;


    /**
     * Built once in onCreate and reused as the first and third action of every notification state.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * Runs when the user swipes the app out of recents: it does the full teardown itself, resets
     * the singleton and then kills the process, so nothing keeps running in the background.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        // The notification is removed explicitly before the service leaves the foreground.
        notificationManager.cancel(NOTIFICATION_ID);

        if(thread != null) {
            thread.interrupt();
        }
        try {
            // Wrapped in a catch because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        // Stop the app in background, when is swiped off from the list of recent apps
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ends the process outright, which also ends the updater thread and any ReconnectThread;
        // nothing after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * After Quit (stopSelf) the service ends here: the receivers and the session are released and
     * the updater thread is told to quit.
     */
    @Override
    public void onDestroy() {
        if(thread != null) {
            thread.interrupt();
        }
        // As in onTaskRemoved, the catch covers receivers that were already unregistered there.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Created in onCreate, so it is never null here.
        mSession.release();
        super.onDestroy();
    }

    /**
     * Prepares the state every later call relies on: receivers, the singleton reference, the
     * PendingIntents for the notification's tap and buttons, the channel, the media session and
     * the shared builder. No notification is posted here; that waits for INTENT_START.
     */
    @Override
    public void onCreate() {
        // Store a reference to NotificationManager to be used to send notifications
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //register receivers
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Registered here and unregistered in onDestroy or onTaskRemoved, so they listen only
        // while the service lives.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        configSingleton = ConfigSingleton.getInstance();

        // Open the main activity by tapping the notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With flags 0, an existing PendingIntent for an equal intent is returned unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        //Intent to cancel music from notification panel
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_QUIT);
        // Fired by the MediaStyle cancel button; it comes back to onStartCommand as INTENT_QUIT.
        PendingIntent cancelServicePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create the alarm button
        Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Alarm and history carry distinct actions, so even with the same request code 0 they are
        // separate PendingIntents, each opening MainActivity with its own action.
        alarmIntent = PendingIntent.getActivity(this, 0, alarmActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create the history button
        Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channel for SDK >= 26
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // The channel ID must equal the one passed to the builder below; low importance keeps
            // the notification silent, and public visibility shows its content on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel( "media_playback_channel" ,"Playback Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The session token is attached to the MediaStyle below so the system can link the
        // notification's controls to this session; its playback state is set by onStartCommand and
        // the listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Create the notification builder, with the metadata, ticker (status bar) etc.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(cancelServicePendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);
        super.onCreate();
    }

    /**
     * Build the notification that shows the play button.
     */
    private NotificationCompat.Builder getPlayNotification(){
        Intent playing = new Intent(this, PlayerService.class);
        playing.setAction(INTENT_PLAY);
        // Request code 0 and flags 0: PendingIntents are matched by action, so this Play button
        // and the one in getBufferingNotification, both INTENT_PLAY, resolve to the same
        // PendingIntent, while Pause gets a different one.
        PendingIntent pendingIntentPlaying = PendingIntent.getService(this, 0, playing, 0);

        // addAction appends, so the old buttons are cleared first; otherwise each state change
        // would pile up actions. The three added here are the indices 0, 1 and 2 that
        // setShowActionsInCompactView shows in the compact view.
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntentPlaying)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the play state, with the middle one still sending INTENT_PLAY; only the
     * content info changes, to bold text parsed by Html.fromHtml.
     */
    private NotificationCompat.Builder getBufferingNotification(){
        Intent buffering = new Intent(this, PlayerService.class);
        buffering.setAction(INTENT_PLAY);
        PendingIntent pendingIntentBuffering = PendingIntent.getService(this, 0, buffering, 0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntentBuffering)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Shown once playback has started: the middle button sends INTENT_PAUSE, which onStartCommand
     * turns into stopMedia.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent pausing = new Intent(this, PlayerService.class);
        pausing.setAction(INTENT_PAUSE);
        PendingIntent pendingIntentPause = PendingIntent.getService(this, 0, pausing, 0);
        builder.mActions.clear();
        return  builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingIntentPause)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Touches only title, text and large icon, leaving the buttons and content info as the last
     * state method set them.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap art) {
        return builder.setContentTitle(title).setContentText(artist).setLargeIcon(art);
    }

    /**
     * Returns null because the service is only started, never bound; all control arrives as
     * intents through onStartCommand.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from the updater thread every 5 s; it rebuilds from the shared builder and reposts
     * under the same ID.
     */
    private void updateNowPlaying(String nowPlaying, String artist, Bitmap art){
        Notification notification = getUpdatedNotification(nowPlaying, artist, art)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Each branch below compares the action separately; an intent matches at most one, since the
     * constants differ.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; that case, and
        // an intent with no action, skips every branch.
        if(intent != null && intent.getAction() != null) {
            // The singleton gets the base context on every command, before any branch uses it.
            configSingleton.setParentContext(getBaseContext());

            /*
            * Bind the audio change events
            * */
            if (intent.getAction().equals(INTENT_START)) {
                // Starting state: foreground with the Play buttons and "Stopped" as content info;
                // playback itself does not begin here.
                Notification notification = getPlayNotification().build();
                startForeground(NOTIFICATION_ID, notification); //start foreground service to lower chance of phone killing it
                startUpdaterThread(); //start notification update service
                bindAudioEvents();
            }

            /*
            * Start playing the media
            * */
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                // Buffering is announced before startMedia so the app and the session show it
                // while the stream connects; the play listener later replaces it with the playing
                // state.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING,
                                0,
                                0).build()));
                configSingleton.startMedia();

                // update notification
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            /*
            * Stop the media
            * */
            if (intent.getAction().equals(INTENT_PAUSE)) {
                // Only the singleton is told; the notification, session state and broadcast change
                // through the stop listener set in bindAudioEvents.
                configSingleton.stopMedia();
            }
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // Removing the foreground status also removes the notification, and stopSelf leads
                // to onDestroy, which interrupts the updater and releases the receivers and the
                // session.
                stopForeground(true);
                stopSelf();
            }
        }
        // Sticky, so a service killed by the system is recreated, with the null intent handled
        // above.
        return START_STICKY;
    }

    /**
     * bind all the events for start, stop, and buffering
     */
    private void bindAudioEvents(){
        // One state builder shared by all the listeners; each callback overwrites its state and
        // always reports position 0 at speed 0.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but keeps the notification, now
                // showing Play, on screen.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_STOPPED,
                                0,
                                0).build()));
            }
        });

        // Playback has actually begun: the middle button becomes Pause, and the broadcast and
        // session move from buffering to playing.
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        stateBuilder.setState(PlaybackState.STATE_PLAYING,
                                0,
                                0).build()));
            }
        });

        // On a connection error the Play buttons return and foreground status is dropped, but no
        // stop broadcast is sent and the session state is left as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When the stream ends on its own, the app sees buffering again and a new ReconnectThread
        // calls reconnectMedia every 5 s, up to five tries, before giving up.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                //reconnect to stream if still on
                ReconnectThread reconnect = new ReconnectThread(configSingleton);
                reconnect.start();
            }
        });
    }

    /**
     * thread to update the Metadata shown in the notification
     */
    private void startUpdaterThread() {
        // Gives the updater a Looper of its own: prepare must come before the Handler, which binds
        // to the current thread's looper, and loop then blocks, running the posted task until quit
        // is called.
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Handler handler = new Handler();
                // First refresh comes 5 s after INTENT_START, then one every 5 s while the thread
                // is not interrupted.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the service has ended, the loop quits before the removed
                        // notification could be posted again.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // When playback is stopped, the else branch below clears title and artist
                        // and shows the logo instead.
                        if (configSingleton.isPlaying) {
                            // A network call on this background thread; a null result skips this
                            // round's update but keeps the loop going.
                            JSONObject json = APIManager.getDataFromServer("NowPlaying");

                            if (json != null) {
                                try {
                                    JSONObject current = json.getJSONObject("current_track");
                                    String title = "";
                                    String artist = "";

                                    //if the title has the string " - " in it then split it into Artist and Title
                                    if (current.getString("title").contains(" - ")) {
                                        String split[] = current.getString("title").split(" - ");
                                        if (split.length != 0) {
                                            if (split.length == 1) {
                                                title = split[0];
                                            } else {
                                                artist = split[0];
                                                title = split[1];
                                            }
                                        }
                                    } else {
                                        title = current.getString("title");
                                    }

                                    //set what will be shown in lockscreen and notification
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(current.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    //broadcast only if the media is playing
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    // A malformed response skips this round's update and
                                    // broadcast; the loop continues.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // Rescheduled only while not interrupted; otherwise the looper quits,
                        // Looper.loop returns and the thread ends.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * retrieves an image from a URL, uses a cache to lessen downloading
     */
    private Bitmap getBitmapFromURL(String src) {
        // Returns null on any IOException, including a malformed URL, so the notification then has
        // no large icon.
        try {
            //if in cache try to get the image from there
            Bitmap myBitmap = cache.get(src);

            // Cache hit: no network access.
            if(myBitmap != null){
                return myBitmap;
            }

            //if not in cache retrieve image from URL
            URL url = new URL(src);
            // Blocking download; in this class it is called only from the updater thread, off the
            // main thread.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the data is not an image; that null is passed to the
            // cache and returned.
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            //add image to cache
            cache.put(src, myBitmap);

            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
