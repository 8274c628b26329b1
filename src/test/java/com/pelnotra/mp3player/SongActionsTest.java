/*
 * Robolectric tests drive the per-song popup menu on the songs tab, the now-playing screen's menu
 * and the playlists tab. Each test checks the effects in the MediaStore, in the MP3 files on disk,
 * in system settings, in the music service G.serviceMusic and in the list rows. A test calls
 * start() to write and register songs, may create playlists straight in the store, and then calls
 * launch() to open the main screen and cache its two lists. Helpers call the list and menu
 * listeners directly and run Host.idle() after each action, so posted work finishes before any
 * assertion.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.MusicPlayerActivity;
import com.pelnotra.mp3player.activities.PlaylistsFragment;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.ringdroid.RingdroidEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Song actions (long press on the songs tab, and the now-playing menu) and the playlists tab. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

    private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * uris and files are filled in step with the titles given to start(), so index i names the
     * same song in both lists.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Uri> uris = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    /**
     * main, songs and playlists are null until launch() runs, and each later launch() replaces
     * them.
     */
    private Mp3PlayerActivity main;
    private ListView songs;
    private ListView playlists;

    /** Songs titled as given, each a second longer and added a second later than the one before. */
    private void start(String... titles) throws Exception {
        Host.setUp();
        File music = Host.folder("Music");
        for (int i = 0; i < titles.length; i++) {
            // Worked case: the third song, i = 2, gets a duration of 22000 ms and 1002 as its
            // added value. The songs tab's Recently Added therefore lists it first.
            files.add(Host.writeMp3(music, titles[i], "Artist " + i, "Album " + i, "Rock"));
            uris.add(Host.addSong(files.get(i), 20000 + 1000 * i, 1000 + i));
        }
        Host.grantStorage();
    }

    private void launch() {
        main = Host.launch();
        songs = main.findViewById(R.id.list_songs);
        playlists = main.findViewById(R.id.list_playlist);
    }

    /**
     * The new playlist's id is the last path segment of the URI returned by the insert. Members
     * are inserted in the order given, which is the order the store's member queries later return.
     * With no members, the playlist is empty.
     */
    private long playlist(String name, Uri... members) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        long id = Long.parseLong(app.getContentResolver().insert(PLAYLISTS, values).getLastPathSegment());
        for (Uri song : members) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.parseLong(song.getLastPathSegment()));
            app.getContentResolver().insert(members(id), member);
        }
        return id;
    }

    private static Uri members(long playlistId) {
        // Member rows live under a per-playlist URI on the "external" volume, keyed by playlist
        // id.
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }

    /** The store's playlist names, sorted. */
    private List<String> storePlaylists() {
        List<String> names = new ArrayList<>();
        // The sort order is NAME, so names come back sorted. Only real store playlists appear
        // here, never the app's Recently Added row.
        try (Cursor c = app.getContentResolver().query(PLAYLISTS, new String[]{MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Each row is built through the adapter instead of read from the list's children, so rows
        // that are not laid out or on screen are included.
        for (int i = 0; i < playlists.getAdapter().getCount(); i++) {
            View row = playlists.getAdapter().getView(i, null, playlists);
            names.add(((TextView) row.findViewById(R.id.rowPlaylistName)).getText().toString());
        }
        return names;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Song song : Host.songs(songs)) titles.add(song.getSongName());
        return titles;
    }

    private static PopupMenu longPress(ListView list, int position) {
        // The child index is shifted by the first visible position. When that row is not laid out,
        // the list itself stands in as the view. The listener is called directly and must report
        // the press as handled.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row != null ? row : list, position, position));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu popup, int id) {
        // Calls the popup's item listener with the menu item directly. findItem returns null when
        // the menu lacks that id, which is how the tests check which actions are offered.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        Host.idle();
    }

    private static void click(ListView list, int position) {
        // The position is passed as the row id too.
        list.performItemClick(list, position, position);
        Host.idle();
    }

    private static void tab(Mp3PlayerActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        // Tab 0 is the songs tab and tab 1 the playlists tab in these tests.
        Host.idle();
    }

    /** Types text into the latest prompt (prompts.xml) and presses its positive button. */
    private static void confirm() {
        // Presses the positive button of the most recent AlertDialog, which is the YES of the
        // delete prompts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static Intent started(android.app.Activity activity) {
        // getNextStartedActivity consumes the intent, so each call returns the next activity
        // started. Null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this uid and package on the shadow AppOpsManager; the
        // ringtone action reads this permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void fillTags(String title, String artist, String album, String genre) {
        // Works on whichever dialog was shown last, so it must follow the action that opened the
        // tag editor.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.editArtist)).setText(artist);
        ((EditText) dialog.findViewById(R.id.editAlbum)).setText(album);
        ((EditText) dialog.findViewById(R.id.editGenre)).setText(genre);
        dialog.findViewById(R.id.btnOK).performClick();
        Host.idle();
    }

    private static void assertTags(File file, String title, String artist, String album, String genre) throws Exception {
        // The tags are read back from the file with mp3agic. They are compared as one list, so a
        // failure shows all four values at once.
        ID3v2 tag = new Mp3File(file.getPath()).getId3v2Tag();
        assertEquals(Arrays.asList(title, artist, album, genre),
                Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getGenreDescription()));
    }

    @Test
    public void j5SongActionsFromLongPress() throws Exception {
        start("Alpha", "Bravo", "Charlie", "Delta");
        playlist("Mix");
        // Mix stays empty; Road holds Charlie and Delta, in that order.
        long road = playlist("Road", uris.get(2), uris.get(3));
        launch();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), titles());

        // Share: a chooser around ACTION_SEND carrying the song
        pick(longPress(songs, 0), R.id.action_share_file);
        // The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM is the song's store URI, not
        // its file path.
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uris.get(0), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Ringtone cutter: the playing song pauses and the editor opens on the song's path
        click(songs, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(G.serviceMusic.isPlaying());
        pick(longPress(songs, 1), R.id.action_ringtone_cutter);
        assertFalse(G.serviceMusic.isPlaying());
        Intent edit = started(main);
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor's data is the plain file path string, not a content URI.
        assertEquals(files.get(1).getPath(), edit.getData().toString());

        // Set as ringtone: refused while the app may not write system settings, then allowed
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // With the app op set to MODE_ERRORED, the action shows a toast containing "refused" and
        // leaves the ringtone setting unset. Once the op is allowed, the setting holds the song's
        // store URI.
        pick(longPress(songs, 2), R.id.action_set_as_ringtone);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        pick(longPress(songs, 2), R.id.action_set_as_ringtone);
        assertEquals(uris.get(2).toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Charlie set as ringtone", ShadowToast.getTextOfLatestToast());

        // Edit ID3 tags: the dialog shows the current ones; OK writes the file and the row
        songs.setSelection(3); // the row in view, to see it change
        Host.idle();
        pick(longPress(songs, 3), R.id.action_edit);
        Dialog tags = ShadowDialog.getLatestDialog();
        assertEquals("Delta", ((EditText) tags.findViewById(R.id.editTitle)).getText().toString());
        assertEquals("Rock", ((EditText) tags.findViewById(R.id.editGenre)).getText().toString());
        fillTags("Delta Live", "New Artist", "New Album", "Jazz");
        assertTags(files.get(3), "Delta Live", "New Artist", "New Album", "Jazz");
        View row = songs.getChildAt(3 - songs.getFirstVisiblePosition());
        assertEquals("Delta Live", ((TextView) row.findViewById(R.id.rowSongTitle)).getText().toString());
        assertEquals("New Artist", ((TextView) row.findViewById(R.id.rowSongArtist)).getText().toString());

        // Add to playlist: the dialog lists the store's playlists; picking one adds the song
        PopupMenu popup = longPress(songs, 0);
        // Outside a playlist, the songs-tab menu offers adding to a playlist but not removing from
        // one.
        assertNull(popup.getMenu().findItem(R.id.action_remove_from_playlist));
        pick(popup, R.id.action_add_to_playlist);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the two store playlists, Mix and Road, and item 1 is Road. The song is
        // appended after the existing members. The member titles still come from the store, so the
        // edited song reads "Delta" there, not "Delta Live".
        assertEquals(2, choose.getListView().getCount());
        shadowOf(choose).clickOnItem(1);
        Host.idle();
        assertEquals(Arrays.asList("Charlie", "Delta", "Alpha"), Host.titles(members(road), null));

        // Delete: after YES the song is gone from the list, the store and the service's list
        pick(longPress(songs, 1), R.id.action_delete);
        // Deleting row 1 (Bravo) removes it from the list, the store and the disk, and the
        // service's song count drops from 4 to 3.
        confirm();
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta Live"), titles());
        assertFalse(Host.titles(MEDIA, null).contains("Bravo"));
        assertFalse(files.get(1).exists());
        assertEquals(3, G.serviceMusic.getSongCount());

        // Remove from playlist: offered inside a real playlist only
        tab(main, 1);
        // Row 0 is Recently Added, followed by the store playlists by name, so Road is row 2.
        // Opening it lists its three songs in the songs tab.
        assertEquals("Road", ((Playlist) playlists.getAdapter().getItem(2)).getName());
        click(playlists, 2);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), titles());
        popup = longPress(songs, 1);
        assertNull(popup.getMenu().findItem(R.id.action_add_to_playlist));
        pick(popup, R.id.action_remove_from_playlist);
        // Removing Charlie drops it from the list and from Road's members, but the song stays in
        // the store, which still has 3 songs.
        assertEquals(Arrays.asList("Alpha", "Delta"), titles());
        assertEquals(Arrays.asList("Delta", "Alpha"), Host.titles(members(road), null));
        assertEquals(3, Host.titles(MEDIA, null).size());

        tab(main, 1);
        // Recently Added, row 0, is not a store playlist, so its menu offers add but not remove.
        click(playlists, 0);
        popup = longPress(songs, 0);
        assertNull(popup.getMenu().findItem(R.id.action_remove_from_playlist));
        assertNotNull(popup.getMenu().findItem(R.id.action_add_to_playlist));
    }

    @Test
    public void j5NowPlayingMenuEditsAndDeletesTheCurrentSong() throws Exception {
        start("Alpha", "Bravo");
        launch();
        click(songs, 1);
        main.findViewById(R.id.btnFullScreen).performClick();
        // The full-screen button starts the player screen, which is built from the intent it sent.
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, started(main)).setup().get();
        Host.idle();

        // Edit: the file's tags, the title on screen and the artist in the toolbar follow
        shadowOf(player).clickMenuItem(R.id.action_edit);
        // The menu acts on the song now playing, Bravo (files index 1). The toolbar title shows
        // the artist, not the title.
        fillTags("Bravo Remix", "DJ", "Club", "House");
        assertTags(files.get(1), "Bravo Remix", "DJ", "Club", "House");
        assertEquals("Bravo Remix", ((TextView) player.findViewById(R.id.txtSongTitle)).getText().toString());
        assertEquals("DJ", player.getSupportActionBar().getTitle().toString());

        // Delete: the playing song leaves the store and the service's list
        shadowOf(player).clickMenuItem(R.id.action_delete);
        // After YES only Alpha is left in the store and in the service's list.
        confirm();
        assertEquals(Arrays.asList("Alpha"), Host.titles(MEDIA, null));
        assertEquals(1, G.serviceMusic.getSongCount());
    }

    @Test
    public void j6PlaylistsTab() throws Exception {
        start("Old", "Newer", "Newest");
        playlist("Workout", uris.get(0));
        playlist("Chill");
        launch();
        tab(main, 1);
        // Recently Added always comes first, then the store playlists by name. Its row carries the
        // RECENTLY_ADDED_ID id rather than a store id.
        assertEquals(Arrays.asList("Recently Added", "Chill", "Workout"), rows());
        assertEquals(Playlist.RECENTLY_ADDED_ID, ((Playlist) playlists.getAdapter().getItem(0)).getPlaylistId());

        // Create with the FAB: an empty name creates nothing, a name creates the playlist
        View fab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaylistsFragment).findFirst().get().getView().findViewById(R.id.fab);
        // The FAB is looked up inside the playlists fragment's own view, because the songs tab
        // also has a view with the id fab.
        fab.performClick();
        Host.answer("");
        // The empty answer created nothing; the store still holds only the two original playlists.
        assertEquals(Arrays.asList("Chill", "Workout"), storePlaylists());
        fab.performClick();
        Host.answer("Party");
        assertEquals(Arrays.asList("Chill", "Party", "Workout"), storePlaylists());
        assertEquals(Arrays.asList("Recently Added", "Chill", "Party", "Workout"), rows());

        // Rename: the prompt starts with the old name
        pick(longPress(playlists, 1), R.id.action_rename);
        // Row 1 is Chill, so its rename prompt starts with "Chill" in the userInput field.
        assertEquals("Chill", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.userInput)).getText().toString());
        Host.answer("Chill Out");
        assertEquals(Arrays.asList("Chill Out", "Party", "Workout"), storePlaylists());
        assertEquals(Arrays.asList("Recently Added", "Chill Out", "Party", "Workout"), rows());

        // Delete after YES
        pick(longPress(playlists, 2), R.id.action_delete);
        // Row 2 is Party; the store and the rows drop it only after YES.
        confirm();
        assertEquals(Arrays.asList("Chill Out", "Workout"), storePlaylists());
        assertEquals(Arrays.asList("Recently Added", "Chill Out", "Workout"), rows());

        // Search (case-insensitive), then show all
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        // "OUT" matches both "Chill Out" and "Workout", ignoring case, and Recently Added is not
        // shown while the search is on. The show-all button appears and restores the full list.
        Host.answer("OUT");
        assertEquals(Arrays.asList("Chill Out", "Workout"), rows());
        View showAll = main.findViewById(R.id.btnShowAllPlaylists);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        assertEquals(Arrays.asList("Recently Added", "Chill Out", "Workout"), rows());

        // Open: the songs tab lists the playlist's songs; Recently Added lists the newest first
        click(playlists, 2);
        // Row 2 is Workout. Opening it switches to the songs tab and lists its one song, Old.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(Arrays.asList("Old"), titles());
        tab(main, 1);
        click(playlists, 0);
        // Recently Added orders by the added values 1002, 1001 and 1000, so the newest song comes
        // first.
        assertEquals(Arrays.asList("Newest", "Newer", "Old"), titles());
    }
}
