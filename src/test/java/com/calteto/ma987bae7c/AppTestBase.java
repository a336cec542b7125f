/*
 * Robolectric harness that drives the real activity and service without a device. Before each test
 * it registers the stream URL as playable media and records every local broadcast the service
 * sends. After each test it drops the shared ConfigSingleton so that no state leaks between tests.
 * A test launches MainActivity, pumps the queued startService intents into one ServiceController
 * and idles the main looper to run callbacks. It then checks the posted notification and the media
 * session state, which is what a user would see.
 */
package com.calteto.ma987bae7c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the system would: the activity, then each service start it asks for is handed
 * to the one PlayerService. The stream is the host's: ShadowMediaPlayer plays stream_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    ServiceController<PlayerService> service;
    final List<String> broadcasts = new ArrayList<>();
    DataSource stream;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        stream = DataSource.toDataSource(app.getString(R.string.stream_url));
        // MediaInfo(600000, 0) gives a ten-minute duration with zero preparation delay, so
        // preparation finishes on the next main-looper idle; tests that need buffering register
        // the stream again with a delay.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(600000, 0));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        // The list grows in arrival order for the whole test; assertions compare it whole or read
        // its last element.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void resetApp() {
        // Without this the next test would inherit this test's player, listeners and flags.
        ConfigSingleton.resetInstance();
    }

    ActivityController<MainActivity> launch(String action) {
        Intent intent = new Intent(app, MainActivity.class).setAction(action);
        // setup runs create, start and resume, so onCreate has already queued the INTENT_START
        // service start when this returns.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        deliverServiceStarts();
        idleMain();
        return activity;
    }

    /** Hands every service start the app asked for to PlayerService. */
    void deliverServiceStarts() {
        Intent intent;
        // Loops until the queue is empty, so starts requested while one is being handled are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Built and created only on the first start; later starts reuse it, as the system
            // sends repeated startService calls to one running instance.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            // Flags 0 and start id 1 are used for every delivery.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    void sendToService(String action) {
        // Mirrors how the UI and receivers reach the service: queued as a startService, then
        // delivered at once.
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        deliverServiceStarts();
    }

    static void idleMain() {
        // Runs only tasks already due; delayed work such as preparation delays or timer ticks
        // needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by its id; null once the service has cancelled it, which the
        // quit and swipe tests rely on.
        return shadowOf(manager).getNotification(1337);
    }

    String info() {
        // String.valueOf turns a missing info text into the string null instead of throwing, so a
        // mismatch shows up in the assertion.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    int sessionState() {
        // mSession is read by reflection from PlayerService; renaming that field breaks this
        // helper.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }
}
