/*
 * Robolectric tests that drive the player's main screen through menu items, tab and button clicks
 * and key events, then check which titles the Songs tab lists and in what order. Each test follows
 * the same order: Host.setUp, write its songs with songs(), store any sort or filter preferences,
 * grant storage, and only then launch, so the new activity already sees the stored settings. shown
 * turns the Songs list back into titles, and pick clicks a menu item and idles the main looper so
 * the asserts that follow see the list after that action has run.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.PermissionActivity;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Artist;
import com.pelnotra.mp3player.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start, the songs tab, search, the Back key, and the sort and duration-filter rules. */
@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

    /**
     * Preference keys are this package name followed by the setting, so P + "sorting_order" is the
     * key com.pelnotra.mp3player.sorting_order.
     */
    private static final String P = "com.pelnotra.mp3player.";

    /** Writes each song (title, artist, ms) into Music, all in one album and genre. */
    private static void songs(Object... rows) throws Exception {
        File music = Host.folder("Music");
        // rows is read in groups of three, so a length that is not a multiple of three fails with
        // an index error, and a non-String name or non-Number duration fails with a
        // ClassCastException.
        for (int i = 0; i < rows.length; i += 3) {
            File f = Host.writeMp3(music, (String) rows[i], (String) rows[i + 1], "Woods", "Folk");
            // i advances by 3, so the first row gets 1000, the second 1003 and the third 1006;
            // Recently Added is expected to put Birch (1003) ahead of Amber (1000).
            Host.addSong(f, ((Number) rows[i + 2]).longValue(), 1000 + i);
        }
    }

    private static List<String> shown(Mp3PlayerActivity main) {
        List<String> names = new ArrayList<>();
        // Titles come back in the ListView's own row order, so every assert on shown checks
        // sorting as well as which songs are kept.
        for (Song s : Host.songs((ListView) main.findViewById(R.id.list_songs))) names.add(s.getSongName());
        return names;
    }

    private static void pick(Mp3PlayerActivity main, int id) {
        // Idling after the click runs the work the menu action posted, so the list that is read
        // next is the updated one.
        shadowOf(main).clickMenuItem(id);
        Host.idle();
    }

    private static void search(Mp3PlayerActivity main, String text) {
        pick(main, R.id.action_search);
        Host.answer(text);
    }

    private static int tab(Mp3PlayerActivity main) {
        // Index 0 is the tab holding list_songs; j2 selects index 2 to reach list_artists.
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void j1_startAsksForStorageThenOpensPlayerOnlyWhenGranted() throws Exception {
        Host.setUp();
        songs("Amber", "Cole", 40000);
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        int code = shadowOf(asking).getLastRequestedPermission().requestCode;
        String[] perms = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, perms[0]);
        shadowOf(asking).getNextStartedActivity(); // the system's permission prompt
        // A denial must neither start the player nor finish this screen; both are checked after
        // the empty result below.
        asking.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_DENIED});
        // An empty grant array, which Android delivers when the request is cancelled, must also
        // count as refused and must not be read past its end.
        asking.onRequestPermissionsResult(code, perms, new int[0]);
        assertNull(shadowOf(asking).getNextStartedActivity());
        assertFalse(asking.isFinishing());
        // Only a grant starts Mp3PlayerActivity, so this is the first intent queued after the
        // prompt.
        asking.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(asking).getNextStartedActivity();
        assertEquals(Mp3PlayerActivity.class.getName(), next.getComponent().getClassName());

        // The intent above is only checked, not run; the activity launched below is separate, so
        // storage is granted for it on its own.
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        assertNotNull(main);
        assertEquals(Arrays.asList("Amber"), shown(main));
    }

    @Test
    public void j2_songsTabSortsFiltersTogglesArtAndComesBackFromArtist() throws Exception {
        Host.setUp();
        songs("Amber", "Cole", 40000, "Birch", "Ames", 20000, "Cedar", "Bell", 30000, "Dust", "Bell", 10000);
        Host.prefs().edit().putString(P + "sorting_option", "duration").putString(P + "sorting_order", "DESC").commit();
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        // Dust (10 s) is under the 15 s default filter; the saved sort is duration DESC.
        assertEquals(Arrays.asList("Amber", "Cedar", "Birch"), shown(main));
        // Title differs from the saved option, so it starts ascending (Amber, Birch, Cedar);
        // picking Title again flips it to descending.
        pick(main, R.id.sortTitle);
        assertEquals(Arrays.asList("Amber", "Birch", "Cedar"), shown(main));
        pick(main, R.id.sortTitle);
        assertEquals(Arrays.asList("Cedar", "Birch", "Amber"), shown(main));

        ListView list = main.findViewById(R.id.list_songs);
        ListAdapter before = list.getAdapter();
        // Album art defaults to shown (true); one toggle stores false and installs a new adapter
        // whose rows hide rowSongArt, and a second toggle brings both back.
        pick(main, R.id.action_album);
        assertFalse(Host.prefs().getBoolean(P + "album_art", true));
        assertNotSame(before, list.getAdapter());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.rowSongArt).getVisibility());
        pick(main, R.id.action_album);
        assertTrue(Host.prefs().getBoolean(P + "album_art", false));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.rowSongArt).getVisibility());

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Host.idle();
        ListView artists = main.findViewById(R.id.list_artists);
        // bell stays -1 if no Bell row exists, and the click below then fails on that position.
        int bell = -1;
        for (int i = 0; i < artists.getCount(); i++) {
            if ("Bell".equals(((Artist) artists.getAdapter().getItem(i)).getName())) bell = i;
        }
        // Bell has Cedar (30 s) and Dust (10 s); Dust stays under the 15 s filter, so the Songs
        // tab reopens showing Cedar alone.
        artists.performItemClick(artists.getAdapter().getView(bell, null, artists), bell, bell);
        Host.idle();
        assertEquals(0, tab(main));
        assertEquals(Arrays.asList("Cedar"), shown(main));
        // Back from an artist's songs returns to the tab the artist was picked on.
        main.findViewById(R.id.btnBack).performClick();
        Host.idle();
        assertEquals(2, tab(main));
        // Show all brings back the full filtered list in the current title DESC order and hides
        // itself.
        main.findViewById(R.id.btnShowAllSongs).performClick();
        assertEquals(Arrays.asList("Cedar", "Birch", "Amber"), shown(main));
        assertEquals(View.GONE, main.findViewById(R.id.btnShowAllSongs).getVisibility());
    }

    @Test
    public void j4_searchIsCaseInsensitiveStacksAndShowAllRestores() throws Exception {
        Host.setUp();
        songs("Red Sky", "Ames", 20000, "Blue Sky", "Ames", 20000, "Green Field", "Ames", 20000, "Skyline", "Ames", 20000);
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        assertEquals(4, shown(main).size());
        // The match ignores case and may sit anywhere in the title: Red Sky, Blue Sky and Skyline
        // match, Green Field does not, and the rows stay in title order.
        search(main, "sKY");
        assertEquals(Arrays.asList("Blue Sky", "Red Sky", "Skyline"), shown(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnShowAllSongs).getVisibility());
        // "ED s" matches only "Red Sky" when both are lowercased.
        search(main, "ED s");
        assertEquals(Arrays.asList("Red Sky"), shown(main));
        // An empty query leaves the earlier result in place instead of listing all four songs,
        // which shows searches narrow the current list.
        search(main, "");
        assertEquals(Arrays.asList("Red Sky"), shown(main));
        // getSongCount has to follow the visible list: 1 after the searches, 4 after Show all.
        assertEquals(1, G.serviceMusic.getSongCount());
        main.findViewById(R.id.btnShowAllSongs).performClick();
        // Show all lists all four again in title ascending order.
        assertEquals(Arrays.asList("Blue Sky", "Green Field", "Red Sky", "Skyline"), shown(main));
        assertEquals(4, G.serviceMusic.getSongCount());
    }

    @Test
    public void j17_backKeySendsAppToBackgroundAndMusicKeepsPlaying() throws Exception {
        Host.setUp();
        songs("Amber", "Cole", 40000, "Birch", "Ames", 40000);
        Host.grantStorage();
        // The main activity is built from the intent PermissionActivity queued, so it starts
        // exactly as the app's start path would start it.
        PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ActivityController<Mp3PlayerActivity> controller =
                Robolectric.buildActivity(Mp3PlayerActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        Host.idle();
        Mp3PlayerActivity main = controller.get();
        ListView list = main.findViewById(R.id.list_songs);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // 1.5 s of idle time lets the playback started by the row click get going before isPlaying
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(G.serviceMusic.isPlaying());

        // Back goes down the focus chain (BaseFragment's key listener on the tab's root) or, with
        // nothing focused, to the activity's onBackPressed; either way the task moves back on the UP.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key down alone must do nothing; the task only moves back on the key up.
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertTrue(main.isBackButtonPressed());

        // Playback must outlive the activity: after destroy, 2 s of idle time has to move the
        // position past the value read just before, with the same song index 1.
        controller.pause().stop().destroy();
        int at = G.serviceMusic.getMediaPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(G.serviceMusic.isPlaying());
        assertTrue(G.serviceMusic.getMediaPosition() > at);
        assertEquals(1, G.serviceMusic.getSongPos());
    }

    @Test
    public void sortMenuFlipsSameOptionAndStartsNewOptionAtAsc() throws Exception {
        Host.setUp();
        songs("Amber", "Cole", 40000);
        // The stored order is lowercase and its option is left unset, yet the first Title pick
        // still gives "title ASC".
        Host.prefs().edit().putString(P + "sorting_order", "desc").commit();
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        int[] ids = {R.id.sortTitle, R.id.sortTitle, R.id.sortArtist, R.id.sortArtist, R.id.sortAlbum,
                R.id.sortYear, R.id.sortYear, R.id.sortDateAdded, R.id.sortDuration, R.id.sortDuration, R.id.sortDuration};
        // The rule traced: repeating an option flips its order (duration ASC, DESC, ASC), and any
        // new option starts at ASC (album ASC, then year ASC).
        String[] expected = {"title ASC", "title DESC", "artist ASC", "artist DESC", "album ASC",
                "year ASC", "year DESC", "date_added ASC", "duration ASC", "duration DESC", "duration ASC"};
        for (int i = 0; i < ids.length; i++) {
            pick(main, ids[i]);
            assertEquals(expected[i], Host.prefs().getString(P + "sorting_option", "") + " "
                    + Host.prefs().getString(P + "sorting_order", ""));
            // With one song every sort shows the same list; this only checks the list is still
            // there after each pick.
            assertEquals(Arrays.asList("Amber"), shown(main));
        }
    }

    @Test
    public void showAllAfterRecentlyAddedListsInTheSavedOrder() throws Exception {
        Host.setUp();
        songs("Amber", "Cole", 40000, "Birch", "Cole", 40000);
        Host.prefs().edit().putString(P + "sorting_option", "title").putString(P + "sorting_order", "ASC").commit();
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        // Recently Added lists newest first: Birch (1003) before Amber (1000).
        main.changeToPlaylist(-2, "Recently Added");
        assertEquals(Arrays.asList("Birch", "Amber"), shown(main));
        main.findViewById(R.id.btnShowAllSongs).performClick();
        Host.idle();
        // Show all drops the Recently Added order and uses the saved title ASC.
        assertEquals(Arrays.asList("Amber", "Birch"), shown(main));
    }

    @Test
    public void durationFilterIsStrictInEveryView() throws Exception {
        Host.setUp();
        songs("Edge", "Bell", 20000, "Over", "Bell", 20001);
        // With a 20000 ms filter, Edge at exactly 20000 ms is dropped and Over at 20001 ms kept,
        // so only songs longer than the filter pass.
        Host.prefs().edit().putLong(P + "duration_filter", 20000).commit();
        Host.grantStorage();
        Mp3PlayerActivity main = Host.launch();
        List<String> over = Arrays.asList("Over");
        assertEquals(over, shown(main));
        // Each view reached below has to apply the same filter, so each must show Over alone.
        main.changeToArtist("Bell");
        assertEquals(over, shown(main));
        main.changeToAlbum("Woods");
        assertEquals(over, shown(main));
        main.changeToGenre(1, "Folk");
        assertEquals(over, shown(main));
        main.changeToFolder(Host.folder("Music").getPath(), "", false);
        assertEquals(over, shown(main));
        main.changeToPlaylist(-2, "Recently Added");
        assertEquals(over, shown(main));
    }
}
