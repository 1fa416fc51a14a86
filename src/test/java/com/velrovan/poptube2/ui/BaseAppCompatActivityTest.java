/*
 * Checks how BaseAppCompatActivity reacts to the app's action broadcasts, the system's
 * close-system-dialogs broadcast and key presses, on an activity Robolectric brings up in setUp.
 * Each broadcast goes through the application, and the main looper is idled so the registered
 * receivers run before any assertion. Effects are read from the requested orientation, the window
 * flags and status bar colour, the latest toast, Robolectric's records of stopped services and
 * broadcasts, and the music stream volume.
 */
package com.velrovan.poptube2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.velrovan.poptube2.helper.PlayerService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/**
 * The base screen's action broadcasts, hardware receiver and keys,
 * on BaseAppCompatActivity as Android starts it
 */
@RunWith(RobolectricTestRunner.class)
public class BaseAppCompatActivityTest {

    private Application app;
    private ActivityController<BaseAppCompatActivity> controller;
    private BaseAppCompatActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() brings the activity to resumed, so receivers registered during start-up are live
        // before a test broadcasts.
        controller = Robolectric.buildActivity(BaseAppCompatActivity.class).setup();
        activity = controller.get();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery is posted to the main looper; idling runs the receiver before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action) {
        // All app actions share this prefix, so tests pass only the suffix.
        broadcast(new Intent("action.floating.tube." + action));
    }

    private boolean fullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private void rotate(int orientation) {
        // Copies the current configuration so the delivered change differs only in orientation.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = orientation;
        controller.configurationChange(configuration);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest, so a later broadcast with the same action wins; it returns
        // null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void orientationLockRotationAndFullScreen() {
        // The first lock pins the screen to portrait.
        broadcast("INTENT_LOCK_SCREEN");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        broadcast("INTENT_CHANGE_FULL_SCREEN");
        // While the screen is locked, a full-screen request only shows a toast.
        assertEquals("In lock screen mode", ShadowToast.getTextOfLatestToast());
        // With system auto-rotate off, going back keeps portrait; with it on, the orientation is
        // released to unspecified.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        broadcast("INTENT_BACK_ROTATE_SCREEN");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        broadcast("INTENT_BACK_ROTATE_SCREEN");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Two locks in a row end unlocked and unspecified, and full screen then switches to
        // landscape instead of showing a toast.
        broadcast("INTENT_LOCK_SCREEN");
        broadcast("INTENT_LOCK_SCREEN");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        broadcast("INTENT_CHANGE_FULL_SCREEN");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // After isScreen true, FULLSCREEN follows the orientation: set in landscape, cleared in
        // portrait.
        broadcast(new Intent("action.floating.tube.INTENT_IS_SCREEN").putExtra("isScreen", true));
        assertFalse(fullScreen());
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(fullScreen());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertFalse(fullScreen());
    }

    @Test
    public void closingActionsStopThePlayerAndFinish() {
        for (String action : new String[]{"ACTION_NOTIFICATION_CLOSE", "INTENT_SLEEP_TIMER_CLOSE_APP"}) {
            // setUp runs again so each action gets a fresh activity, since the previous pass
            // finished the old one.
            setUp();
            app.startService(new Intent(app, PlayerService.class));
            broadcast(action);
            // getNextStoppedService consumes the record; the stopped component must be the player
            // service.
            assertEquals(new ComponentName(app, PlayerService.class), shadowOf(app).getNextStoppedService().getComponent());
            assertTrue(action, activity.isFinishing());
        }
    }

    @Test
    public void colourStyleAndDelayedScreenChange() throws InterruptedException {
        // The accent colour is written where AppSession reads it; after the style broadcast, the
        // status bar takes the accent rather than the primary.
        app.getSharedPreferences("AppSession", Context.MODE_PRIVATE)
                .edit().putInt("accent_color", 0xFF6A1B9A).commit();
        broadcast("INTENT_CHANGE_COLOR_STYLE");
        assertEquals(0xFF6A1B9A, activity.getWindow().getStatusBarColor());

        long start = System.currentTimeMillis();
        // A change=true broadcast makes the activity later resend the same action with
        // change=false; the loop polls the newest one until it is false.
        broadcast(new Intent("action.floating.tube.INTENT_CHANGE_SCREEN").putExtra("change", true));
        Intent change;
        while ((change = lastBroadcast("action.floating.tube.INTENT_CHANGE_SCREEN")).getBooleanExtra("change", false)) {
            assertTrue("timed out", System.currentTimeMillis() - start < 10000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The follow-up must not come before 1900 ms have passed.
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertFalse(change.getBooleanExtra("change", true));
    }

    @Test
    public void hardwareCloseFinishesAndOtherEventsDoNot() {
        // Only the homekey reason finishes the screen; other reasons go to the hardware event
        // callback.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(activity.isFinishing());
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysMoveTheVolumeGoBackAndSwallowMenu() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room to move one step each way.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Volume keys move the music stream by one step, are consumed, and broadcast the new
        // level.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, lastBroadcast("action.floating.tube.INTENT_VOLUME_CHANGE").getIntExtra("volume", -1));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, lastBroadcast("action.floating.tube.INTENT_VOLUME_CHANGE").getIntExtra("volume", -1));

        // Menu is consumed without finishing; back is consumed and finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
