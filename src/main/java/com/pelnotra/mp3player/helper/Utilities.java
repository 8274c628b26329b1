/*
 * Static helpers the screens call directly: colour and time formatting, album-art Uris, setting
 * the ringtone, a chooser that appends a song to a media-store playlist, a one-off sleep timer and
 * a tip dialog. The dialog helpers report their outcome through Toasts. The only state shared
 * between calls is the pending sleep-timer handler and task, which a new timer cancels before
 * posting its own.
 */
package com.pelnotra.mp3player.helper;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;
import java.util.Locale;

/** Small helpers the screens share. */
public class Utilities {

    /**
     * getAlbumArt appends an album id to this base, so album 7 becomes this Uri followed by /7.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    // The pending sleep timer, so that a new one replaces it.
    private static Handler sleepTimerHandler;
    private static Runnable sleepTimerTask;

    /**
     * The colour with its HSV value (brightness) multiplied by factor, capped at full brightness.
     * The colour string is anything Color.parseColor accepts.
     */
    public static int getBrightness(String colour, double factor) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so callers
        // must pass a valid colour.
        int color = Color.parseColor(colour);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only V changes, so hue and saturation stay put. A V of 0.5 with factor 1.5 gives 0.75,
        // while 0.8 with 1.5 would be 1.2 and is capped to 1.0. A factor below 1 darkens.
        hsv[2] = (float) Math.min(hsv[2] * factor, 1.0);
        // The original alpha is carried over, so a translucent colour stays translucent.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Milliseconds as "mm:ss", zero padded; below one second gives "00:00". */
    public static String getDuration(long ms) {
        // Negative input is clamped, so the output never carries a minus sign.
        if (ms < 0) {
            ms = 0;
        }
        // Integer division drops the leftover milliseconds, so 125999 ms is 125 s and prints as
        // 02:05. Minutes are not split into hours, so 3,600,000 ms prints as 60:00.
        long totalSeconds = ms / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /** The album-art content Uri of the album, as a string. */
    public static String getAlbumArt(long albumId, Context context) {
        // No store query is made, so a Uri comes back even when no art exists behind it.
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();
    }

    /** Makes the song the phone's ringtone and says so, or says that the system refused. */
    public static void setRingTone(Context context, ArrayList<Song> songs, int position) {
        // position must index into songs; an out-of-range value throws here, before any permission
        // check.
        Song song = songs.get(position);

        // From Android 6.0, writing the ringtone setting needs the write-settings grant that
        // canWrite reports. Without it the method stops with a Toast and never tries the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Toast.makeText(context, "Setting the ringtone was refused: this app may not modify system settings",
                    Toast.LENGTH_LONG).show();
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, song.getSongUri());
        } catch (RuntimeException e) {
            // SecurityException where writing system settings is not allowed, or the provider
            // refusing the Uri.
            Toast.makeText(context, "Setting the ringtone was refused", Toast.LENGTH_LONG).show();
            return;
        }

        // The system may also decline silently (for instance a Uri it cannot read as audio).
        Uri current = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Success is judged by reading the setting back and comparing the Uri strings; a null on
        // either side counts as refused.
        if (current != null && song.getSongUri() != null && current.toString().equals(song.getSongUri().toString())) {
            Toast.makeText(context, song.getSongName() + " set as ringtone", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Setting the ringtone was refused", Toast.LENGTH_LONG).show();
        }
    }

    /** Asks which store playlist to add the song to, and appends it to that playlist's members. */
    public static void addToPlaylist(final Context context, ArrayList<Song> songs, int position) {
        final Song song = songs.get(position);

        // Only real store playlists take members, so "Recently Added" is left out.
        final ArrayList<Playlist> playlists = new ArrayList<>();
        // listAllPlaylists puts Recently Added first with id -2; every negative id is dropped
        // here, and the rest keep the store's name order.
        for (Playlist playlist : Playlist.listAllPlaylists(context)) {
            if (playlist.getPlaylistId() >= 0) {
                playlists.add(playlist);
            }
        }

        if (playlists.isEmpty()) {
            Toast.makeText(context, "No playlists yet: create one in the Playlists tab", Toast.LENGTH_LONG).show();
            return;
        }

        // names[i] and playlists.get(i) share an index, which is how the clicked row maps back to
        // a playlist id.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            names[i] = playlists.get(i).getName();
        }

        new AlertDialog.Builder(context)
                .setTitle("Add to playlist")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Playlist playlist = playlists.get(which);
                        // The boolean from the insert decides which Toast appears; the dialog
                        // closes either way.
                        if (appendToPlaylist(context.getContentResolver(), song.getSongId(), playlist.getPlaylistId())) {
                            Toast.makeText(context, song.getSongName() + " added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Could not add to " + playlist.getName(), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Inserts the song as the last member of the playlist: play order one past the highest. */
    private static boolean appendToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        // The query and the insert both use this members table of the playlist on the external
        // volume.
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        int lastPlayOrder = 0;
        Cursor cursor = resolver.query(membersUri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, null);
        if (cursor != null) {
            // Starting from the row count means the new song still lands past every row when the
            // PLAY_ORDER column cannot be found. With members at orders 1, 2 and 5, the count
            // gives 3, the scan raises it to 5 and the new row gets 6; an empty playlist gives 1.
            lastPlayOrder = cursor.getCount();
            int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
            // column >= 0 keeps getInt from reading a missing column; in that case the loop body
            // never runs.
            while (column >= 0 && cursor.moveToNext()) {
                lastPlayOrder = Math.max(lastPlayOrder, cursor.getInt(column));
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, lastPlayOrder + 1);
        // A null Uri from insert means the provider added no row, reported as false.
        return resolver.insert(membersUri, values) != null;
    }

    /**
     * The sleep timer: asks for a number of minutes and pauses playback once they have passed. A
     * new timer replaces the pending one; input that is no positive whole number sets nothing.
     */
    public static void showSleepTimerDialog(final Context context) {
        // A null parent is enough here because the view goes straight into the dialog.
        View promptView = LayoutInflater.from(context).inflate(R.layout.prompts, null);
        TextView txtTitle = (TextView) promptView.findViewById(R.id.textView);
        final EditText input = (EditText) promptView.findViewById(R.id.userInput);
        txtTitle.setText("Pause the music after how many minutes?");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Not cancelable, so back or an outside tap cannot dismiss it; only OK or Cancel close it.
        new AlertDialog.Builder(context)
                .setView(promptView)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int minutes;
                        try {
                            // Empty text, non-digits or a number beyond int range throw
                            // NumberFormatException and become 0, which the check below rejects.
                            minutes = Integer.parseInt(String.valueOf(input.getText()).trim());
                        } catch (NumberFormatException e) {
                            minutes = 0;
                        }

                        if (minutes <= 0) {
                            Toast.makeText(context, "Enter the number of minutes", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Cancelling the earlier task first keeps one timer pending at most, so
                        // setting 30 and then 10 minutes pauses only after 10.
                        if (sleepTimerHandler != null) {
                            sleepTimerHandler.removeCallbacks(sleepTimerTask);
                        }
                        // The main looper runs the task on the UI thread.
                        sleepTimerHandler = new Handler(Looper.getMainLooper());
                        sleepTimerTask = new Runnable() {
                            @Override
                            public void run() {
                                // G.serviceMusic is read when the timer fires, not when it is set;
                                // if it is null at that moment nothing is paused.
                                if (G.serviceMusic != null) {
                                    G.serviceMusic.pauseSong();
                                }
                            }
                        };
                        // The long literals keep the product in long. For example, 45 minutes
                        // gives 2,700,000 ms, and even the largest int of minutes cannot overflow.
                        sleepTimerHandler.postDelayed(sleepTimerTask, minutes * 60L * 1000L);

                        Toast.makeText(context, "The music will pause in " + minutes
                                + (minutes == 1 ? " minute" : " minutes"), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /** The now-playing screen's first-use message on its gestures. */
    public static void showPlayScreenMessage(Context context) {
        // Shows the dialog every time it is called; this method keeps no record of having shown
        // it.
        new AlertDialog.Builder(context)
                .setTitle("Tip")
                .setMessage("On the album art:\n"
                        + "Swipe left to play the next song.\n"
                        + "Swipe right to play the previous song.\n"
                        + "Tap to play or pause.")
                .setPositiveButton("OK", null)
                .show();
    }
}
