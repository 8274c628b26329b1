/*
 * Static helpers that make a Robolectric run behave as a device would for the app. setUp clears
 * the app's static service and purchase state, registers the media-store provider under the
 * "media" authority and makes binding to MusicService return a real service instance; folder,
 * writeMp3, copySong and addSong then put tagged files on external storage and their rows in the
 * store, also telling ShadowMediaPlayer how long each file plays. grantStorage and launch follow,
 * since launch builds the main screen only from the intent the permission screen starts. Tests
 * call them in that order, and use answer and idle to drive dialogs and the main looper
 * afterwards.
 */
package com.pelnotra.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.PermissionActivity;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.services.MusicService;
import com.pelnotra.mp3player.stubs.MediaStoreProvider;
import com.pelnotra.mp3player.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that a device does for the app under Robolectric: the media store, the media
 * scanner's rows, the service binding, MediaPlayer's knowledge of each file and the storage grant.
 */
public final class Host {

    /**
     * Only static helpers; no instances.
     */
    private Host() {
    }

    /** Registers the media-store stand-in and binds the real MusicService as Android would. */
    public static MusicService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // A static field, cleared so the launched app binds afresh; PlaybackTest checks it then
        // holds the service returned here.
        G.serviceMusic = null;
        // Sets the purchase IabHelper reports back to null before each launch.
        IabHelper.setPurchaseForTest(null);
        // "media" is the authority of the MediaStore URIs, so every store query and insert the app
        // and these helpers make reaches this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // bindService for MusicService's component then hands out this instance's binder, so the
        // app and the test share one service.
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(new Intent(app, MusicService.class)));
        return service;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The folder under the device's external storage that the songs are kept in. */
    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs also creates parents, such as Deep for "Deep/Inner"; its result is ignored, so an
        // existing folder is fine.
        dir.mkdirs();
        return dir;
    }

    /** Writes a small MP3: a few silent MPEG-1 Layer III frames (32 kbit/s, 32 kHz) under an ID3v2 tag. */
    public static File writeMp3(File dir, String title, String artist, String album, String genre) throws Exception {
        // The bare frames go to a .raw file first because Mp3File parses an existing file before a
        // tag is set and saved under the .mp3 name; the title is the file name, so titles must
        // differ within one folder.
        File raw = new File(dir, title + ".raw");
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC4;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // Forty copies of the same frame.
            for (int i = 0; i < 40; i++) out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v2 tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setGenreDescription(genre);
        mp3.setId3v2Tag(tag);
        File file = new File(dir, title + ".mp3");
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    /** Copies an MP3 into dir and adds it as the media scanner would, its length read from the file. */
    public static Uri copySong(File mp3, File dir) throws Exception {
        File file = new File(dir, mp3.getName());
        // Any file of that name in dir is replaced.
        Files.copy(mp3.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The length comes from mp3agic's reading of the copied file, and the date is left to the
        // store.
        return addSong(file, new Mp3File(file.getPath()).getLengthInMilliseconds(), 0);
    }

    /**
     * Adds a file's row to the store with its tags, the given length and date added (seconds; 0 is
     * now), files it under its tag's genre, and tells MediaPlayer how long the file plays.
     */
    public static Uri addSong(File file, long durationMs, long dateAdded) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ID3v2 tag;
        try {
            // Parse failures from mp3agic come back as IOException.
            tag = new Mp3File(file.getPath()).getId3v2Tag();
        } catch (Exception e) {
            throw new IOException(e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, tag.getTitle());
        values.put(MediaStore.Audio.Media.ARTIST, tag.getArtist());
        values.put(MediaStore.Audio.Media.ALBUM, tag.getAlbum());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // When dateAdded is 0 or less, the column is not set and the provider's own value applies.
        if (dateAdded > 0) values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // Songs with a genre also get a genre row and a member row linking the song's id to that
        // genre's id.
        if (tag.getGenreDescription() != null) {
            ContentValues genre = new ContentValues();
            genre.put(MediaStore.Audio.Genres.NAME, tag.getGenreDescription());
            Uri genreUri = resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre);
            ContentValues member = new ContentValues();
            // Both ids are the numeric last path segment of the URIs the inserts return.
            member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, Long.parseLong(uri.getLastPathSegment()));
            resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external",
                    Long.parseLong(genreUri.getLastPathSegment())), member);
        }
        // The shadow player learns this path's duration, with no preparation delay, so it plays
        // for durationMs on the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        return uri;
    }

    /** Starts the app from its launcher screen; the main screen it opens, or null where it stays. */
    public static Mp3PlayerActivity launch() {
        // The permission screen runs first; the intent it starts is reused to build the main
        // screen, so any extras it sets carry over.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(permission).getNextStartedActivity();
        if (next == null) return null;
        Mp3PlayerActivity main = Robolectric.buildActivity(Mp3PlayerActivity.class, next).setup().get();
        // Idling lets the main screen's posted work, such as loading songs, finish before the test
        // looks at it.
        idle();
        return main;
    }

    public static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The same preferences file the app uses, found by the app's string resource for its name.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Types text into the open prompt dialog (the prompts layout) and presses OK. */
    public static void answer(String text) {
        // Works on the most recently shown dialog, which must have the userInput field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        // Runs only what is due now on the main looper; later tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The songs a list shows, in order. */
    public static List<Song> songs(ListView list) {
        List<Song> songs = new ArrayList<>();
        // Each adapter item is cast to Song, so the list must hold songs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) songs.add((Song) list.getAdapter().getItem(i));
        return songs;
    }

    /** The store rows matching a selection, as "title" values. */
    public static List<String> titles(Uri uri, String selection, String... args) {
        List<String> titles = new ArrayList<>();
        // Only the title column is asked for; titles come in the provider's row order and the
        // cursor is closed by try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.Audio.Media.TITLE}, selection, args, null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }
}
