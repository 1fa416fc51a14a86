/*
 * Serves as a base activity that reacts to app-wide broadcast actions and handles the volume, back
 * and menu keys. onCreate colors the status bar from the session theme, starts a HardwareReceiver
 * whose close callback finishes the activity, registers actionReceiver under an app permission and
 * prepares the AudioManager. onDestroy unregisters both receivers. actionReceiver drives full
 * screen, orientation lock, portrait/landscape switching, status bar color and shutdown. The
 * screenFlag and screenLocked fields carry state between broadcasts and these helpers. The volume
 * keys step the music stream directly and broadcast the resulting level.
 */
package com.velrovan.poptube2.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrovan.poptube2.helper.PlayerService;
import com.velrovan.poptube2.utils.HardwareReceiver;

import unnamed.AppSession;
import unnamed.BackgroundTask;
import unnamed.ScreenUtils;

@SuppressLint("LongLogTag")
public class BaseAppCompatActivity extends AppCompatActivity implements HardwareReceiver.Listener {

    /**
     * Read for the theme's accent color and for getVolume in onKeyDown; it must exist before
     * applyStatusBarColor runs.
     */
    private AppSession settings;//session model
    /**
     * Created once in onCreate and reset to null in onDestroy after unregistering.
     */
    HardwareReceiver hardwareReceiver;//hardware receiver broadcast
    /**
     * Set to this in onCreate for calls that take an Activity, such as ScreenUtils.canRotate and
     * the lock-mode toast.
     */
    protected Activity activity;

    /**
     * Set by INTENT_IS_SCREEN; while it is true, landscape gets the full-screen window flag.
     */
    private boolean screenFlag = false;

    /**
     * Obtained in initAudio; onKeyDown dereferences it, so initAudio has to run in onCreate first.
     */
    private AudioManager audioManager;

    /**
     * True after lockOrientation and false after unlockOrientation; while it is true, full-screen
     * switching only shows a toast.
     */
    private boolean screenLocked = false;


    /**
     * Handles the app wide actions: full screen,
     * orientation lock, color style and closing the app
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action is compared by calling equals on the constant, so a null action matches
            // no branch.
            String action = intent.getAction();

            if ("action.floating.tube.INTENT_CHANGE_STATUSBAR_COLOR".equals(action)) {

                // nothing is done for this action

            } else if ("action.floating.tube.INTENT_IS_SCREEN".equals(action)) {

                // A missing extra counts as false, which removes full screen.
                screenFlag = intent.getBooleanExtra("isScreen", false);
                applyFullScreenFlag();

            } else if ("action.floating.tube.INTENT_CHANGE_SCREEN".equals(action)) {

                boolean change = intent.getBooleanExtra("change", false);

                // With change=true, the receiver waits 2000 ms and then rebroadcasts this action
                // with change=false. That rebroadcast reaches this branch again but schedules
                // nothing, so each request yields exactly one delayed broadcast.
                if (change)
                    scheduleScreenChange(2000);

            } else if ("action.floating.tube.INTENT_LOCK_SCREEN".equals(action)) {

                // Each lock broadcast toggles the state: the first fixes the current orientation,
                // and the next releases it.
                if (!screenLocked)
                    lockOrientation();
                else
                    unlockOrientation();

            } else if ("action.floating.tube.ACTION_NOTIFICATION_CLOSE".equals(action)) {

                // Stopping the player service is wrapped so that a failure there still lets the
                // activity finish.
                try {
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();

            } else if ("action.floating.tube.INTENT_SLEEP_TIMER_CLOSE_APP".equals(action)) {

                try {
                    // Same shutdown as the notification close: stop the player service, then
                    // finish.
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();

            } else if ("action.floating.tube.INTENT_BACK_ROTATE_SCREEN".equals(action)) {

                // Releases the lock only when ScreenUtils.canRotate allows it for this activity.
                if (ScreenUtils.canRotate(activity))
                    unlockOrientation();

            } else if ("action.floating.tube.INTENT_CHANGE_COLOR_STYLE".equals(action)) {

                // Re-reads the theme from the session, so a color style saved elsewhere shows on
                // the status bar.
                applyStatusBarColor();

            } else if ("action.floating.tube.INTENT_CHANGE_FULL_SCREEN".equals(action)) {

                boolean full = intent.getBooleanExtra("full", false);
                handleFullScreenChange(full);

            } else if ("action.floating.tube.ACTION_FORCE".equals(action)) {

                // finish() is followed by System.exit(0), which ends the whole process and every
                // activity in it.
                finish();
                System.exit(0);

            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        settings = new AppSession(this);
        applyStatusBarColor();
        initHardwareReceiver();
        registerActionReceiver();
        // Stores the AudioManager that onKeyDown later uses.
        initAudio();

    }


    /**
     * Creates and starts the hardware receiver once
     */
    private void initHardwareReceiver() {

        // Each register call is paired with the single unregister in onDestroy, after which the
        // field is null again.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }

    }


    /**
     * Registers the action receiver
     */
    private void registerActionReceiver() {

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("action.floating.tube.INTENT_CHANGE_STATUSBAR_COLOR");
        actionFilter.addAction("action.floating.tube.INTENT_IS_SCREEN");
        actionFilter.addAction("action.floating.tube.INTENT_CHANGE_SCREEN");
        actionFilter.addAction("action.floating.tube.INTENT_LOCK_SCREEN");
        actionFilter.addAction("action.floating.tube.INTENT_BACK_ROTATE_SCREEN");
        actionFilter.addAction("action.floating.tube.INTENT_CHANGE_FULL_SCREEN");
        actionFilter.addAction("action.floating.tube.ACTION_FORCE");
        actionFilter.addAction("action.floating.tube.INTENT_SLEEP_TIMER_CLOSE_APP");
        actionFilter.addAction("action.floating.tube.INTENT_CHANGE_COLOR_STYLE");
        actionFilter.addAction("action.floating.tube.ACTION_NOTIFICATION_CLOSE");

        // Only senders holding the APP_ACTIONS permission can deliver these actions to the
        // receiver.
        registerReceiver(actionReceiver, actionFilter, "com.abhan.thokini.permission.APP_ACTIONS", null);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver stays active from creation until
        // destruction, not just while visible.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }


    @Override
    public void onHardwareEvent() {

    }

    /**
     * Hardware events are ignored; only the close callback reacts, by finishing the activity.
     */
    @Override
    public void onHardwareClose() {
        finish();
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor() {
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The accent color is read on every call, so the INTENT_CHANGE_COLOR_STYLE broadcast picks
        // up a theme changed in the session.
        window.setStatusBarColor(settings.theme().accentColor());
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-evaluates full screen whenever a configuration change reaches this method, so
        // rotation adds or removes the flag.
        applyFullScreenFlag();
    }


    /**
     * Uses the full screen flag only in landscape
     * while the screen flag is set
     */
    private void applyFullScreenFlag() {

        if (screenFlag) {

            // Example: with screenFlag true, landscape sets FLAG_FULLSCREEN; after rotating to
            // portrait the same check clears it. With screenFlag false, the flag is cleared in
            // both orientations.
            int ori = getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow()
                        .setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        );
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Locks the orientation to the current one
     */
    private void lockOrientation() {

        if (!screenLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // getOrientation reports the display rotation as a Surface.ROTATION_* value. Combined
            // with portrait or landscape, it picks the normal or reverse fixed orientation. For
            // example, landscape at ROTATION_90 locks to LANDSCAPE, and landscape at ROTATION_270
            // locks to REVERSE_LANDSCAPE.
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            // The lock counts as set even when the orientation was neither portrait nor landscape
            // and nothing was requested.
            screenLocked = true;
        }

    }


    /**
     * unlock the orientation
     */
    private void unlockOrientation() {
        // UNSPECIFIED hands the orientation choice back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        screenLocked = false;
    }


    /**
     * Switches between portrait and landscape
     * unless the orientation is locked
     *
     * @param fullscreen requested full screen state
     */
    private void handleFullScreenChange(boolean fullscreen) {

        if (!screenLocked) {

            int currentOri = getResources().getConfiguration().orientation;
            if (currentOri == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait is switched to a fixed landscape request.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (currentOri == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The last request is UNSPECIFIED, so no fixed orientation stays requested after
                // leaving landscape.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(activity, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Waits delayMillis in doInBackground and sends the follow-up broadcast from onPostExecute;
     * the receiver passes 2000.
     */
    private void scheduleScreenChange(final int delayMillis) {
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.floating.tube.INTENT_CHANGE_SCREEN");
                // change=false makes the receiver skip rescheduling, so the relay does not repeat.
                intent.putExtra("change", false);
                BaseAppCompatActivity.this.sendBroadcast(intent);
            }
        }.start();
    }


    public void initAudio() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Each setVolumeControlStream call replaces the previous one, so after this sequence the
        // volume keys target STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_RING);
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // With a positive getVolume the step is applied without sound or vibration; at
                // zero the system volume panel is shown instead.
                if (settings.getVolume() > 0) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                Intent intent = new Intent("action.floating.tube.INTENT_VOLUME_CHANGE");
                // The music level read after the adjustment is broadcast as the volume extra.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                intent.putExtra("volume", volume);
                sendBroadcast(intent);
                // Returning true consumes the key, so the framework's own volume handling does not
                // also run.
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Same rule as volume down, but raising the music stream by one step.
                if (settings.getVolume() > 0) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                Intent intent = new Intent("action.floating.tube.INTENT_VOLUME_CHANGE");
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                intent.putExtra("volume", volume);
                sendBroadcast(intent);
                return true;
            }

            case KeyEvent.KEYCODE_BACK: {
                // Back is routed to onBackPressed and consumed.
                onBackPressed();
                return true;
            }

            case KeyEvent.KEYCODE_MENU: {
                // Menu is consumed with no action.
                return true;
            }

            default:
                break;
        }
        // Every other key is reported as unhandled by returning false.
        return false;

    }


}
