/*
 * Plays a song list through one MediaPlayer that goes through reset, setDataSource, prepareAsync
 * and onPrepared. The prepared, preparing and playWhenReady flags track that cycle, so a play or
 * pause that arrives mid-preparation is remembered, not sent to the player. Clients bind through
 * PlayerBinder, pass the list to setSongList and pick a song with setSelectedSong. Next, previous,
 * completion, shake and proximity events all end in playCurrent, playSong or pauseSong. While a
 * song plays, a main-thread runnable broadcasts progress every second, and sendState broadcasts
 * after song or state changes.
 */
package com.pelnotra.mp3player.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.SettingsFragment;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the song list with a MediaPlayer, keeps shuffle/repeat in the shared preferences,
 * broadcasts progress and state changes to the songs tab, runs in the foreground with a
 * notification and applies the shake/proximity sensor settings.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Used until setSelectedSong supplies an id.
     */
    public static final int NOTIFICATION_ID = 1;

    private static final String TAG = "MusicService";
    private static final String ACTION_SEEK_PROGRESS = "com.pelnotra.mp3player.seekprogress";
    private static final String ACTION_STATE = "com.pelnotra.mp3player.state";
    private static final String CHANNEL_ID = "com.pelnotra.mp3player.playback";
    /**
     * A shake above the threshold skips at most one song per 500 ms.
     */
    private static final long SHAKE_DEBOUNCE_MS = 500;

    private final IBinder binder = new PlayerBinder();
    /**
     * On the main looper, so progressRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private MediaPlayer player;
    private ArrayList<Song> songs = new ArrayList<>();
    private int songPos = 0;
    private int notificationId = NOTIFICATION_ID;

    // prepared: the player holds the current song and can start/pause/seek.
    // preparing: prepareAsync is running. playWhenReady: start once prepared.
    private boolean prepared = false;
    private boolean preparing = false;
    private boolean playWhenReady = false;

    private boolean isShuffle;
    private boolean isRepeat;
    private SharedPreferences sp;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * In multiples of Earth gravity; checkSensor overwrites it from the settings.
     */
    private float shakeLevel = 3.0f;
    /**
     * Starting at minus the debounce makes the first shake count, since elapsedRealtime minus this
     * value is at least 500.
     */
    private long lastShakeTime = -SHAKE_DEBOUNCE_MS;
    /**
     * Set by a near reading; a far reading while it is true counts as one wave.
     */
    private boolean proximityNear = false;

    public class PlayerBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Shuffle, repeat and the sensor settings all come from this preference file, under
        // SettingsFragment's keys.
        sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        isShuffle = sp.getBoolean(SettingsFragment.IS_SHUFFLE, false);
        isRepeat = sp.getBoolean(SettingsFragment.IS_REPEAT, false);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Sensors are registered once at creation; a later settings change needs another
        // checkSensor call.
        checkSensor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressRunnable);
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
            sensorManager.unregisterListener(proximityListener);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        preparing = false;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    // ---- song list and selection ----

    public void setSongList(ArrayList<Song> songList) {
        // The list is stored by reference and songPos is left as is; if songPos is beyond the new
        // size, playCurrent does nothing until a valid position is set.
        songs = songList != null ? songList : new ArrayList<Song>();
    }

    /** Plays the song at position and shows the foreground notification under notificationId. */
    public void setSelectedSong(int position, int notificationId) {
        this.notificationId = notificationId;
        songPos = position;
        // position is not checked here. An invalid one makes playCurrent return early, so the old
        // song and notification stay.
        playCurrent();
    }

    public int getSongPos() {
        return songPos;
    }

    public int getSongCount() {
        return songs.size();
    }

    // ---- transport ----

    /** Resumes the paused song, or starts the current song from the beginning. */
    public void playSong() {
        if (player == null) return;
        // A prepared player resumes in place. While preparing, only the flag is set, and
        // onPrepared starts the song. When idle after a stop, an error or a bad source, the
        // current song is prepared again from the start.
        if (prepared) {
            playWhenReady = true;
            if (!player.isPlaying()) {
                player.start();
                // The progress loop stops reposting once playback pauses, so it is restarted here.
                startProgress();
            }
        } else if (preparing) {
            playWhenReady = true;
        } else {
            playCurrent();
        }
    }

    public void pauseSong() {
        // Clearing the flag also keeps a song that is still preparing from starting in onPrepared.
        // The progress loop ends on its own at its next tick, which sees the player not playing.
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void stopSong() {
        playWhenReady = false;
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.reset();
        }
        prepared = false;
        preparing = false;
        stopForeground(true);
    }

    public void nextSong() {
        int size = songs.size();
        if (size == 0) return;
        // Shuffle retries random indices until one differs from songPos; size > 1 guarantees the
        // loop ends. With one song, or shuffle off, it steps forward and wraps, so index 4 of 5
        // goes to 0, as does a negative index.
        if (isShuffle && size > 1) {
            int next;
            do {
                next = random.nextInt(size);
            } while (next == songPos);
            songPos = next;
        } else if (songPos + 1 >= size || songPos < 0) {
            songPos = 0;
        } else {
            songPos++;
        }
        playCurrent();
        sendState();
    }

    public void previousSong() {
        int size = songs.size();
        if (size == 0) return;
        // Wraps from the first song to the last, so with 5 songs index 0 goes to 4. Shuffle has no
        // effect going back.
        if (songPos - 1 < 0 || songPos - 1 >= size) {
            songPos = size - 1;
        } else {
            songPos--;
        }
        playCurrent();
        sendState();
    }

    public void seekTo(int ms) {
        // A seek made before preparation finishes is dropped, not queued.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return prepared && player != null && player.isPlaying();
    }

    private boolean isPlayingOrStarting() {
        // A song still preparing with play requested counts as playing, so sendState and the
        // proximity wave treat a just-selected song as started.
        return isPlaying() || (preparing && playWhenReady);
    }

    public int getMediaPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getMediaMax() {
        return prepared ? player.getDuration() : 0;
    }

    public boolean turnShuffleOnOff() {
        isShuffle = !isShuffle;
        // commit writes before it returns, so the new value is saved by the time the toggle
        // returns.
        sp.edit().putBoolean(SettingsFragment.IS_SHUFFLE, isShuffle).commit();
        return isShuffle;
    }

    public boolean turnRepeatOnOff() {
        isRepeat = !isRepeat;
        sp.edit().putBoolean(SettingsFragment.IS_REPEAT, isRepeat).commit();
        return isRepeat;
    }

    /** Starts the song at songPos from the beginning and updates the foreground notification. */
    private void playCurrent() {
        // An empty list or an out-of-range index leaves the player and the notification untouched.
        if (player == null || songPos < 0 || songPos >= songs.size()) return;
        Song song = songs.get(songPos);
        handler.removeCallbacks(progressRunnable);
        // MediaPlayer accepts a new data source only in the idle state, which reset gives.
        player.reset();
        prepared = false;
        preparing = false;
        playWhenReady = true;
        try {
            player.setDataSource(song.getSongFullPath());
            player.prepareAsync();
            preparing = true;
        } catch (Exception e) {
            // After a bad source both state flags stay false, so the next playSong tries this song
            // again; the notification below still shows it.
            Log.e(TAG, "Cannot play " + song.getSongFullPath(), e);
        }
        // Runs on every song change, so the foreground notification always names the current song.
        startForeground(notificationId, buildNotification(song));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        prepared = true;
        // If the flag is false here, pauseSong arrived during preparation, and the song stays
        // loaded and paused at its start.
        if (playWhenReady) {
            mp.start();
            startProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat replays the same index. Otherwise nextSong advances or shuffles and wraps after
        // the last song, so playback never stops at the end of the list.
        if (isRepeat) {
            playCurrent();
        } else {
            nextSong();
        }
        sendState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
        // The reset returns the player to idle, so the next playSong prepares the current song
        // again. Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        mp.reset();
        prepared = false;
        preparing = false;
        handler.removeCallbacks(progressRunnable);
        sendState();
        return true;
    }

    // ---- broadcasts ----

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every second only while playing; once playback stops,
            // one last broadcast goes out with is_playing false.
            boolean playing = isPlaying();
            Intent intent = new Intent(ACTION_SEEK_PROGRESS);
            // setPackage keeps the broadcast inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("is_playing", playing);
            sendBroadcast(intent);
            if (playing) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void startProgress() {
        // Removing first keeps repeated starts from running two loops.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    /** Tells the songs tab the song or play state changed; show_playing is true when paused. */
    private void sendState() {
        Intent intent = new Intent(ACTION_STATE);
        intent.setPackage(getPackageName());
        // Inverted: true when nothing is playing or starting, for example after a pause or an
        // error.
        intent.putExtra("show_playing", !isPlayingOrStarting());
        sendBroadcast(intent);
    }

    // ---- notification ----

    private Notification buildNotification(Song song) {
        // Channels exist from Android 8.0. Creating one whose id already exists only updates its
        // name, so this runs on every song change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.service_notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }

        Intent intent = new Intent(this, Mp3PlayerActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutability flag exists from Android 6.0; newer Android versions require a
            // mutability flag on every PendingIntent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(song.getSongName())
                .setContentText(song.getArtist())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    // ---- sensors ----

    /** Reads the sensor settings and registers or drops the shake and proximity listeners. */
    public void checkSensor() {
        if (sensorManager == null) return;
        // Dropping both first means repeated calls never register twice, and a setting turned off
        // takes effect.
        sensorManager.unregisterListener(shakeListener);
        sensorManager.unregisterListener(proximityListener);

        // The master switch defaults to off and both sub-settings default to on, so enabling
        // SENSOR_ON alone turns on shake and proximity.
        boolean sensorOn = sp.getBoolean(SettingsFragment.SENSOR_ON, false);
        boolean shakeOn = sp.getBoolean(SettingsFragment.SENSOR_SHAKE_ON, true);
        boolean proximityOn = sp.getBoolean(SettingsFragment.SENSOR_PROXIMITY_ON, true);
        shakeLevel = sp.getFloat(SettingsFragment.SENSOR_SHAKE_LEVEL, 3.0f);

        if (sensorOn && shakeOn) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (sensorOn && proximityOn) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null) {
                proximityNear = false;
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private static boolean isType(SensorEvent event, int type) {
        // An event with no sensor attached counts as the wanted type.
        return event.sensor == null || event.sensor.getType() == type;
    }

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isType(event, Sensor.TYPE_ACCELEROMETER) || event.values.length < 3) return;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // At rest the vector is about 9.81 m/s², so gForce is about 1. With the default level
            // of 3.0, a jolt must exceed about 29.4 m/s² in total.
            double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            if (gForce > shakeLevel && !songs.isEmpty()) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastShakeTime >= SHAKE_DEBOUNCE_MS) {
                    lastShakeTime = now;
                    nextSong();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // proximitySensor is null when checkSensor found no such sensor.
            if (!isType(event, Sensor.TYPE_PROXIMITY) || proximitySensor == null) return;
            // Many proximity sensors report only 0 or their maximum range, so anything below the
            // maximum reads as near.
            boolean near = event.values[0] < proximitySensor.getMaximumRange();
            if (near) {
                proximityNear = true;
            } else if (proximityNear) {
                // A wave: near, then far again
                proximityNear = false;
                // A wave toggles playback: it pauses when the song is playing or about to start,
                // and plays otherwise.
                if (isPlayingOrStarting()) {
                    pauseSong();
                } else {
                    playSong();
                }
                sendState();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
