/*
 * Hosts the player controls and a fragment area, and keeps the Play button in step with
 * PlayerService. onCreate loads the settings into ConfigSingleton, starts the service with
 * INTENT_START and registers a local receiver whose play, stop and buffering broadcasts rewrite
 * the button text. Every control press becomes a service intent, and every screen switch is a
 * fragment replacement. The launching intent's action picks whether the sleep or the history
 * screen shows first.
 */
package com.calteto.ma987bae7c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The start: a Play button that follows the service, and the sleep timer and song history screens.
 */
public class MainActivity extends AppCompatActivity {
    Button playBtn;

    /**
     * Any action other than play or stop is taken as buffering, which holds only because the
     * filter below admits exactly those three.
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playBtn.setText("Play");
            } else {
                playBtn.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded before anything else, since startMedia and APIManager depend on these settings.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        startPlayerService(PlayerService.INTENT_START);

        playBtn = findViewById(R.id.playBtn);
        // Restores the label when the activity is recreated while audio is already playing;
        // otherwise the layout's own label stands.
        if (ConfigSingleton.getInstance().getMediaPlayerPlaying()) {
            playBtn.setText("Pause");
        }
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text is the mode flag, as in SleepFragment.
                startPlayerService("Pause".equals(playBtn.getText().toString())
                        ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered after playBtn is assigned, so no broadcast can arrive while it is still null;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // The notification's sleep button opens the activity with INTENT_ALARM, and
        // MainActivityTest checks it lands on SleepFragment; any other launch shows the song
        // history.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showFragment(new SleepFragment());
        } else {
            showFragment(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * Every control goes through the service as an action intent rather than calling
     * ConfigSingleton directly.
     */
    private void startPlayerService(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void showFragment(Fragment fragment) {
        // replace removes whichever screen was shown, so the container holds one fragment at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
