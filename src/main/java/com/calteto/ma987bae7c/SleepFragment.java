/*
 * Sets a sleep timer from an hour and minute picker and shows its countdown. The timer that acts
 * is held by ConfigSingleton; this fragment runs a CountDownTimer of its own only to draw the
 * remaining time, and on a new view it restarts that display from the singleton's remaining
 * milliseconds. The button's label, Start or Stop, is the only record of which mode the screen is
 * in.
 */
package com.calteto.ma987bae7c;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    TextView sleepTimer, hourText, minuteText;
    NumberPicker hours, minutes;
    View v;
    Button timerBtn;
    ConfigSingleton config;
    /**
     * Display-only timer for this view; set by startTimer, cleared in onFinish and cancelled in
     * onDestroyView.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);
        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);
        // Ranges 0–23 and 0–59 without wrapping cap a timer at 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A running timer in the singleton means the user set one earlier, so the countdown view
        // resumes instead of the pickers.
        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        }else{
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label set by hidePickers or showPickers decides whether this click stops or
                // starts a timer.
                if("Stop".equals(timerBtn.getText().toString())){
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }else{
                    hidePickers();
                    showMsg();
                    // Example: 1 h and 30 min give 3,600,000 + 1,800,000 = 5,400,000 ms, passed
                    // both to the singleton and to the display timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    /**
     * The display timer belongs to this view; a new view starts its own from the singleton's
     * remaining time.
     */
    @Override
    public void onDestroyView() {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startTimer(long during){
        countDownTimer = new CountDownTimer(during, 1000) {

            public void onTick(long millisUntilFinished) {
                // Each field is the remainder after the larger unit: 5,400,000 ms gives 1 h, 90 −
                // 60 = 30 min and 5,400 − 5,400 = 0 s, shown as 01:30:00.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field and restoring the pickers readies the screen for a new timer.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Only informs the user; the OK button does nothing but close the dialog.
     */
    public void showMsg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
