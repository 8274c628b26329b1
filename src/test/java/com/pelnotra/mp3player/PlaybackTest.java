/*
 * Plays three songs through the app's real MusicService under Robolectric and checks the results
 * on the songs tab, the now-playing screen, the sensor settings and the sleep timer. start writes
 * the songs, launches the app and installs a create listener that keeps the shadow of the newest
 * MediaPlayer in player, which assertPlays compares against files and the service. Time only moves
 * when run advances the paused main looper, and that drives progress ticks, song completion,
 * gesture handling, the shake debounce and the sleep timer. Each test therefore begins with start,
 * and the songs list positions 0 to 2 match TITLES in order.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.MusicPlayerActivity;
import com.pelnotra.mp3player.activities.MusicPlayerFragment;
import com.pelnotra.mp3player.activities.SensorActivity;
import com.pelnotra.mp3player.activities.SettingsActivity;
import com.pelnotra.mp3player.activities.SettingsFragment;
import com.pelnotra.mp3player.adapters.SongListAdapter;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Playback through MusicService from the songs tab, the now-playing screen, the sensors and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Added in this order, which is also alphabetical, so list position i holds TITLES[i].
     */
    private static final String[] TITLES = {"Alpha", "Bravo", "Charlie"};

    private MusicService service;
    private ShadowMediaPlayer player;
    private Mp3PlayerActivity main;
    /**
     * Kept so assertPlays can compare the player's data source with the file of song i.
     */
    private final File[] files = new File[TITLES.length];

    /** Three songs of the given length in Music/, the app started and its service bound. */
    private void start(long durationMs) throws Exception {
        // Set before any player exists; each new MediaPlayer overwrites player, so it always
        // refers to the newest one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Host.setUp();
        File music = Host.folder("Music");
        for (int i = 0; i < TITLES.length; i++) {
            files[i] = Host.writeMp3(music, TITLES[i], "Artist " + TITLES[i], "Album", "Rock");
            Host.addSong(files[i], durationMs, 0);
        }
        Host.grantStorage();
        main = Host.launch();
        // The app must have bound the same instance Host.setUp created.
        assertSame(service, G.serviceMusic);
    }

    private void tapSong(int position) {
        ListView list = main.findViewById(R.id.list_songs);
        // Clicks the visible child at that position, with the adapter's id for it.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.idle();
    }

    private static void run(long ms) {
        // Advances the looper clock by ms and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The service plays song i of the list: its position, the player's file and state. */
    private void assertPlays(int i) {
        assertEquals(i, service.getSongPos());
        assertEquals(DataSource.toDataSource(files[i].getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(service.isPlaying());
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    private static void assertNear(int expected, int actual) {
        // Allows up to 199 ms either way: 3150 passes for 3000, 3200 fails.
        assertTrue(actual + " is not near " + expected, Math.abs(actual - expected) < 200);
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playbackFromTheSongsTab() throws Exception {
        // Each song lasts 20 s.
        start(20000);
        tapSong(1);
        assertPlays(1);
        assertTrue(visible(R.id.btnPause));
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bravo", note.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Progress reaches the screen once a second
        run(3000);
        SeekBar seek = main.findViewById(R.id.seekBar);
        assertEquals("00:03", ((TextView) main.findViewById(R.id.txtStart)).getText().toString());
        assertEquals("00:20", ((TextView) main.findViewById(R.id.txtEnd)).getText().toString());
        assertEquals(20000, seek.getMax());
        assertNear(3000, seek.getProgress());

        // The user drags the seek bar
        Bundle args = new Bundle();
        // Setting progress through the accessibility action counts as a user change of the bar,
        // which moves playback to 12 s.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 12000);
        assertTrue(seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
        Host.idle();
        assertNear(12000, service.getMediaPosition());

        click(R.id.btnPause);
        assertFalse(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(visible(R.id.btnPlay));
        click(R.id.btnPlay);
        assertTrue(service.isPlaying());
        // Resuming keeps the position, still near 12 s.
        assertNear(12000, service.getMediaPosition());

        // Next and Previous move the songs tab's highlight with the song
        SongListAdapter rows = (SongListAdapter) ((ListView) main.findViewById(R.id.list_songs)).getAdapter();
        // Next goes from Bravo to Charlie, and two Previous presses go back to Alpha at position
        // 0.
        click(R.id.btnNext);
        assertPlays(2);
        assertEquals(2, rows.getSelectedPosition());
        assertEquals("Charlie", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        click(R.id.btnPrevious);
        click(R.id.btnPrevious);
        assertPlays(0);
        assertEquals(0, rows.getSelectedPosition());

        // Shuffle and repeat toggle with a toast and are kept
        click(R.id.btnShuffle);
        assertEquals("Shuffle On", toast());
        assertTrue(Host.prefs().getBoolean(SettingsFragment.IS_SHUFFLE, false));
        click(R.id.btnShuffle);
        assertEquals("Shuffle Off", toast());
        assertFalse(Host.prefs().getBoolean(SettingsFragment.IS_SHUFFLE, true));
        click(R.id.btnRepeat);
        assertEquals("Repeat On", toast());
        assertTrue(Host.prefs().getBoolean(SettingsFragment.IS_REPEAT, false));
        click(R.id.btnRepeat);
        assertEquals("Repeat Off", toast());
        assertFalse(Host.prefs().getBoolean(SettingsFragment.IS_REPEAT, true));

        // A finished song moves on
        run(20500);
        assertPlays(1);
    }

    @Test
    public void nextPreviousWrapAndRepeatReplaysOnCompletion() throws Exception {
        start(20000);
        tapSong(2);
        // Next from the last song wraps to the first, and Previous from the first wraps to the
        // last.
        click(R.id.btnNext);
        assertPlays(0);
        click(R.id.btnPrevious);
        assertPlays(2);

        click(R.id.btnRepeat);
        // With repeat on, Charlie's completion restarts Charlie, so the position is back under 1
        // s.
        run(20500);
        assertPlays(2);
        assertTrue(service.getMediaPosition() < 1000);

        click(R.id.btnRepeat);
        // With repeat off, Charlie's completion wraps on to Alpha.
        run(20500);
        assertPlays(0);
    }

    /** Opens the now-playing screen from the songs tab's full-screen button, as an unpaid user sees it. */
    private MusicPlayerActivity openNowPlaying() {
        assertTrue(visible(R.id.btnFullScreen));
        click(R.id.btnFullScreen);
        // The full-screen button starts MusicPlayerActivity for a result with all three songs in
        // its list extra, and that intent builds the screen.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MusicPlayerActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(3, next.intent.getParcelableArrayListExtra(MusicPlayerFragment.SONGS_LIST).size());
        MusicPlayerActivity np = Robolectric.buildActivity(MusicPlayerActivity.class, next.intent).setup().get();
        Host.idle();
        return np;
    }

    /** A touch gesture on the view from x to x2 (the same x: a tap), in 40 ms. */
    private static void gesture(View v, float x, float x2) {
        // Down, a move halfway and up, 20 ms apart at the same height; idling and a further second
        // let the screen finish handling the gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + x2) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 200, 0));
        Host.idle();
        run(1000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void nowPlayingScreen() throws Exception {
        start(20000);
        tapSong(1);
        MusicPlayerActivity np = openNowPlaying();

        // The first opening shows a tip about swiping; OK dismisses it.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertTrue(shadowOf(tip).getMessage().toString().contains("Swipe left"));
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals("Bravo", text(np, R.id.txtSongTitle));
        assertEquals("Artist Bravo", np.getSupportActionBar().getTitle().toString());

        np.findViewById(R.id.btnNext).performClick();
        Host.idle();
        assertPlays(2);
        run(1000);
        // The title is read only after a second has run on the clock.
        assertEquals("Charlie", text(np, R.id.txtSongTitle));
        assertEquals("Artist Charlie", np.getSupportActionBar().getTitle().toString());
        np.findViewById(R.id.btnPause).performClick();
        assertFalse(service.isPlaying());
        np.findViewById(R.id.btnPlay).performClick();
        Host.idle();
        assertPlays(2);

        View art = np.findViewById(R.id.image_album_art);
        // A swipe right, from 100 to 500, goes to the previous song; a swipe left goes to the
        // next; a tap pauses and a second tap resumes.
        gesture(art, 100, 500);
        assertPlays(1);
        assertEquals("Bravo", text(np, R.id.txtSongTitle));
        gesture(art, 500, 100);
        assertPlays(2);
        gesture(art, 300, 300);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, np.findViewById(R.id.btnPlay).getVisibility());
        gesture(art, 300, 300);
        assertPlays(2);

        // The animation preference starts true and each pick of the menu item flips it.
        assertTrue(Host.prefs().getBoolean(SettingsFragment.ANIMATE_EFFECT, true));
        shadowOf(np).clickMenuItem(R.id.action_animate_effects);
        assertFalse(Host.prefs().getBoolean(SettingsFragment.ANIMATE_EFFECT, true));
        shadowOf(np).clickMenuItem(R.id.action_animate_effects);
        assertTrue(Host.prefs().getBoolean(SettingsFragment.ANIMATE_EFFECT, false));

        // The tip shows on the first use only
        np.finish();
        openNowPlaying();
        // The latest dialog is still the dismissed tip, so reopening showed no new one.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());

        // Opened without the song list, the screen hides its controls and song actions, and playback goes on
        MusicPlayerActivity bare = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(main, MusicPlayerActivity.class)).setup().get();
        run(1000);
        assertEquals(View.GONE, bare.findViewById(R.id.btnNext).getVisibility());
        assertEquals(0, ((Toolbar) bare.findViewById(R.id.toolbar)).getMenu().size());
        assertPlays(2);
    }

    /** Opens the settings screen from the songs tab's menu. */
    private SettingsActivity openSettings() {
        // clickMenuItem returns whether the item was handled; the settings screen is built from
        // the intent it started.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        return settings;
    }

    private static void sense(SensorManager sm, Sensor sensor, float... values) {
        // Events are stamped with the current elapsed time, which run advances, so a debounce
        // based on timestamps sees the gaps the test makes.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Host.idle();
    }

    @Test
    public void sensorsSkipAndToggle() throws Exception {
        start(20000);
        // Both sensors go into the service's SensorManager so the app can find them; with a range
        // of 5, a reading of 5 is far and 0 is near.
        SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(proximity);
        tapSong(0);

        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.txtSensor).performClick();
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        SensorActivity screen = Robolectric.buildActivity(SensorActivity.class, open.intent).setup().get();
        Host.idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        Switch master = (Switch) toolbar.getMenu().findItem(R.id.menu_switch).getActionView();
        Switch shake = screen.findViewById(R.id.sensorShakeSwitch);
        Switch wave = screen.findViewById(R.id.sensorProximitySwitch);
        SeekBar level = screen.findViewById(R.id.seek_shake_sensor_level);
        // The shake, wave and level controls stay disabled until the master switch is on.
        assertFalse(shake.isEnabled());
        master.performClick();
        assertTrue(Host.prefs().getBoolean(SettingsFragment.SENSOR_ON, false));
        assertTrue(shake.isEnabled() && wave.isEnabled() && level.isEnabled());
        shake.performClick();
        assertFalse(Host.prefs().getBoolean(SettingsFragment.SENSOR_SHAKE_ON, true));
        // Turning shake off also disables its level bar.
        assertFalse(level.isEnabled());
        shake.performClick();
        wave.performClick();
        assertFalse(Host.prefs().getBoolean(SettingsFragment.SENSOR_PROXIMITY_ON, true));
        wave.performClick();
        assertTrue(Host.prefs().getBoolean(SettingsFragment.SENSOR_SHAKE_ON, false));
        assertTrue(Host.prefs().getBoolean(SettingsFragment.SENSOR_PROXIMITY_ON, false));
        level.setProgress(10);
        // A level bar progress of 10 is stored as a shake level of 2.0.
        assertEquals(2.0f, Host.prefs().getFloat(SettingsFragment.SENSOR_SHAKE_LEVEL, 0), 0.001f);
        screen.finish();
        // The sensor screen closes and its OK result is handed to the settings screen as the
        // system would.
        shadowOf(settings).receiveResult(open.intent, Activity.RESULT_OK, null);
        Host.idle();

        // Shakes just below and just above the level of 2.0 g; the debounce has passed before the last one
        float g = SensorManager.GRAVITY_EARTH;
        // 2.0 × 0.98 = 1.96 g on y stays below the level, 2.0 × 1.02 = 2.04 g on x skips to Bravo,
        // and after a second 1.96 g on z again does nothing.
        sense(sm, accelerometer, 0, 2.0f * 0.98f * g, 0);
        assertPlays(0);
        sense(sm, accelerometer, 2.0f * 1.02f * g, 0, 0);
        assertPlays(1);
        run(1000);
        sense(sm, accelerometer, 0, 0, 2.0f * 0.98f * g);
        assertPlays(1);

        // A wave: near, then far; the songs tab's buttons follow the state broadcast
        sense(sm, proximity, 0);
        assertPlays(1);
        sense(sm, proximity, 5);
        // Near then far pauses playback, and the songs tab switches to showing Play.
        assertFalse(service.isPlaying());
        assertTrue(visible(R.id.btnPlay) && !visible(R.id.btnPause));
        sense(sm, proximity, 0);
        // A second wave resumes playback and the buttons switch back.
        sense(sm, proximity, 5);
        assertPlays(1);
        assertTrue(visible(R.id.btnPause) && !visible(R.id.btnPlay));
    }

    /** Types into the sleep timer's dialog and presses OK. */
    private static void sleepTimer(SettingsActivity settings, String minutes) {
        // Tapping the timer entry opens the prompt that Host.answer fills in.
        settings.findViewById(R.id.txtTimer).performClick();
        Host.idle();
        Host.answer(minutes);
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        // Songs of 10 minutes, so none ends during the three minutes this test runs.
        start(600000);
        tapSong(0);
        SettingsActivity settings = openSettings();

        sleepTimer(settings, "ten");
        // A non-number is refused with a toast and sets no timer, so playback carries on past a
        // minute.
        assertEquals("Enter the number of minutes", ShadowToast.getTextOfLatestToast());
        run(61000);
        assertPlays(0);

        sleepTimer(settings, "2");
        // Two minutes is 120 s: still playing at 119 s, paused by 121 s, with Play shown on the
        // songs tab.
        assertEquals("The music will pause in 2 minutes", ShadowToast.getTextOfLatestToast());
        run(119000);
        assertPlays(0);
        run(2000);
        assertFalse(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(visible(R.id.btnPlay));
    }
}
