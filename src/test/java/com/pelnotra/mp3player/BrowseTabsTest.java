/*
 * Drives the main screen's browse tabs (Artists, Albums, Genres and Folders) under Robolectric
 * against a small library of real tagged MP3 files that Host writes to external storage and enters
 * into the media store. Each test builds its library and launches through launchLibrary,
 * launchFolders or the same Host calls, which set the shared service and main fields, so a launch
 * must come before any helper. Tabs are switched through the TabLayout, rows are read by rendering
 * every adapter position, and the checks follow what searching, show-all, tapping a row and the
 * folder actions hand to the songs tab on page 0.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.pelnotra.mp3player.activities.AlbumsFragment;
import com.pelnotra.mp3player.activities.ArtistsFragment;
import com.pelnotra.mp3player.activities.FoldersFragment;
import com.pelnotra.mp3player.activities.GenresFragment;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.Mp3PlayerFragment;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Album;
import com.pelnotra.mp3player.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Artists, Albums, Genres and Folders tabs, and the folder rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTabsTest {

    /**
     * Set by Host.setUp in each launch; foldersTab reads the foreground notification from it.
     */
    private MusicService service;
    /**
     * The main screen from Host.launch; page, tab, menu and songsTabShows all look their views up
     * through it.
     */
    private Mp3PlayerActivity main;

    /** Four songs over three artists, three albums and three genres, in one folder. */
    private void launchLibrary() throws Exception {
        // setUp comes first because it registers the media-store provider that Host.addSong
        // inserts into.
        service = Host.setUp();
        File music = Host.folder("Music");
        // Ann Lee has two songs, so her row reads "2 tracks"; Blue Sky spans two artists; Rock
        // appears twice, and "Pop Rock" contains "Rock", which the genre search relies on.
        String[][] songs = {{"Morning", "Ann Lee", "Blue Sky", "Rock"}, {"Evening", "Ann Lee", "Autumn", "Jazz"},
                {"Night", "Joanna", "Blue Sky", "Pop Rock"}, {"Noon", "Bob Ray", "Sky High", "Rock"}};
        for (String[] s : songs) {
            File file = Host.writeMp3(music, s[0], s[1], s[2], s[3]);
            // Only Noon, the single song of Sky High, carries a picture; albumsTab expects the
            // third album row to show it.
            if (s[0].equals("Noon")) addPicture(file);
            // Every song gets a 200 s length and date 0, so the store fills in the date.
            Host.addSong(file, 200_000, 0);
        }
        // Storage is granted before launch, since Host.launch builds the main screen only from the
        // intent the permission screen starts and returns null otherwise.
        Host.grantStorage();
        main = Host.launch();
    }

    /** Puts a 40x30 red PNG into the song's ID3 tag as its album picture. */
    private static void addPicture(File mp3) throws Exception {
        // The 40x30 size and red fill let albumsTab recognise this exact bitmap in the row.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Mp3File file = new Mp3File(mp3.getPath());
        file.getId3v2Tag().setAlbumImage(png.toByteArray(), "image/png");
        // The tagged copy is saved beside the song and then moved over it, so the file keeps the
        // path that addSong later stores.
        File tagged = new File(mp3.getParentFile(), "tagged.mp3");
        file.save(tagged.getPath());
        Files.move(tagged.toPath(), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The picture an image view shows once its art has loaded (the placeholder when none loads). */
    private static Bitmap shownArt(ImageView art) throws InterruptedException {
        // The first drawable is taken as the placeholder; the loop polls up to 100 times at 20 ms,
        // about 2 s, idling the main looper each time so the art loader's posted result can land.
        // The cast assumes both the placeholder and the loaded art are BitmapDrawables.
        Drawable placeholder = art.getDrawable();
        for (int i = 0; i < 100 && art.getDrawable() == placeholder; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        return ((BitmapDrawable) art.getDrawable()).getBitmap();
    }

    /** Music holds Intro and Outro, Live holds Crowd and Encore, Studio holds Take, Deep/Inner holds Echo. */
    private File launchFolders() throws Exception {
        service = Host.setUp();
        File music = Host.folder("Music");
        // An empty folder name means Music itself, and "Deep/Inner" makes two levels with Echo
        // only in Inner; the mixed order, with Live twice and Intro ahead of Studio, lets
        // folderRows check sorting and de-duplication.
        String[][] songs = {{"Live", "Crowd"}, {"", "Intro"}, {"Studio", "Take"}, {"Live", "Encore"},
                {"Deep/Inner", "Echo"}, {"", "Outro"}};
        for (String[] s : songs) {
            // Host.folder creates missing parents, so Deep is made along with Inner.
            File dir = s[0].isEmpty() ? music : Host.folder("Music/" + s[0]);
            Host.addSong(Host.writeMp3(dir, s[1], "Band", "Tour", "Rock"), 200_000, 0);
        }
        Host.grantStorage();
        main = Host.launch();
        return music;
    }

    private View page(Class<? extends Fragment> type) {
        // Finds the attached fragment of that class and returns its root view; with none attached
        // the test fails with an AssertionError naming the class.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type);
    }

    /** Selects a tab as a tap on it does; the list of that tab. */
    private ListView tab(int index, Class<? extends Fragment> type, int listId) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        // Idling lets the pager switch pages before the fragment's list is looked up.
        Host.idle();
        return page(type).findViewById(listId);
    }

    /** Picks a visible item of the toolbar's menu. */
    private void menu(int id) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // A hidden menu item fails the test here, before the action is dispatched as a user pick
        // would be.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        Host.idle();
    }

    private void search(String prompt, String text) {
        menu(R.id.action_search);
        // The search item opens a prompt dialog; its label is checked before Host.answer types the
        // text and presses OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt, ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        Host.answer(text);
    }

    /** What one TextView of each row shows. */
    private static List<String> rows(ListView list, int textId) {
        // Every adapter position is rendered into a fresh view, so rows below the visible area
        // count too and no recycled view is reused.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return texts;
    }

    private static void tap(ListView list, String name, int textId) {
        // Finds the first row whose text equals name; when none does, the failure message is the
        // name.
        int i = rows(list, textId).indexOf(name);
        assertTrue(name, i >= 0);
        // The position is passed as both position and id to the item click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.idle();
    }

    private void click(Class<? extends Fragment> type, int id) {
        assertEquals(View.VISIBLE, page(type).findViewById(id).getVisibility());
        page(type).findViewById(id).performClick();
        Host.idle();
    }

    /** The songs tab, now in front, lists these titles. */
    private void songsTabShows(String... titles) {
        // After a tap in any browse tab, the pager must be back on page 0, the songs tab.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList(titles), rows(page(Mp3PlayerFragment.class).findViewById(R.id.list_songs), R.id.rowSongTitle));
    }

    private static List<String> names(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void artistsTab() throws Exception {
        launchLibrary();
        // Index 2 is the Artists tab; the expected order is the order in which the songs were
        // added, not alphabetical.
        ListView list = tab(2, ArtistsFragment.class, R.id.list_artists);
        assertEquals(names("Ann Lee", "Joanna", "Bob Ray"), rows(list, R.id.rowArtistName));
        // One song gives the singular "1 track".
        assertEquals(names("2 tracks", "1 track", "1 track"), rows(list, R.id.rowArtistTracks));
        // Show-all stays hidden until a search narrows the list.
        assertEquals(View.GONE, page(ArtistsFragment.class).findViewById(R.id.btnShowAllArtists).getVisibility());

        // "ANN" matches regardless of case and anywhere in the name, so Joanna stays along with
        // Ann Lee while Bob Ray drops out.
        search("Search Artists", "ANN");
        assertEquals(names("Ann Lee", "Joanna"), rows(list, R.id.rowArtistName));
        click(ArtistsFragment.class, R.id.btnShowAllArtists);
        assertEquals(names("Ann Lee", "Joanna", "Bob Ray"), rows(list, R.id.rowArtistName));
        assertEquals(View.GONE, page(ArtistsFragment.class).findViewById(R.id.btnShowAllArtists).getVisibility());

        // Tapping Ann Lee sends her two songs to the songs tab, Evening ahead of Morning although
        // Morning was added first.
        tap(list, "Ann Lee", R.id.rowArtistName);
        songsTabShows("Evening", "Morning");
    }

    @Test
    public void albumsTab() throws Exception {
        launchLibrary();
        // Index 3 is the Albums tab; the albums come out alphabetical, with Blue Sky's two songs
        // counted as "2 songs".
        ListView list = tab(3, AlbumsFragment.class, R.id.list_albums);
        assertEquals(names("Autumn", "Blue Sky", "Sky High"), rows(list, R.id.rowAlbumName));
        assertEquals(names("1 song", "2 songs", "1 song"), rows(list, R.id.rowAlbumSongs));
        for (int i = 0; i < 3; i++) { // each row's art is the store's art Uri of that album
            Album album = (Album) list.getAdapter().getItem(i);
            // The row's Album must hold the same art string the store's albums table gives for
            // that album name.
            try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM_ART}, "album=?", new String[]{album.getAlbumName()}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(c.getString(0), album.getAlbumImage());
            }
        }

        // Sky High's song carries a picture, which its row shows instead of the placeholder
        Bitmap art = shownArt((ImageView) list.getChildAt(2).findViewById(R.id.rowAlbumArt));
        // Width, height and a pixel are compared as one list so a failure shows all three values.
        assertEquals(Arrays.asList(40, 30, Color.RED), Arrays.asList(art.getWidth(), art.getHeight(), art.getPixel(5, 5)));

        // "sKy" matches Blue Sky and Sky High whatever the case and drops Autumn.
        search("Search Albums", "sKy");
        assertEquals(names("Blue Sky", "Sky High"), rows(list, R.id.rowAlbumName));
        tap(list, "Sky High", R.id.rowAlbumName);
        songsTabShows("Noon");

        // The tap moved the pager to the songs tab, so the Albums tab is selected again; the
        // filter is still on, which is why show-all must be visible here.
        list = tab(3, AlbumsFragment.class, R.id.list_albums);
        click(AlbumsFragment.class, R.id.btnShowAllAlbums);
        tap(list, "Blue Sky", R.id.rowAlbumName);
        List<String> shown = rows(page(Mp3PlayerFragment.class).findViewById(R.id.list_songs), R.id.rowSongTitle);
        // Sorting first keeps this check from depending on the order in which the album's two
        // songs are listed.
        Collections.sort(shown);
        assertEquals(names("Morning", "Night"), shown);
    }

    @Test
    public void genresTab() throws Exception {
        launchLibrary();
        // Index 4 is the Genres tab; Rock appears once although two songs carry it.
        ListView list = tab(4, GenresFragment.class, R.id.list_genres);
        assertEquals(names("Rock", "Jazz", "Pop Rock"), rows(list, R.id.rowGenreName));

        search("Search Genres", ""); // an empty search keeps every genre
        assertEquals(names("Rock", "Jazz", "Pop Rock"), rows(list, R.id.rowGenreName));
        // "ROCK" keeps both genres containing "rock" and drops Jazz.
        search("Search Genres", "ROCK");
        assertEquals(names("Rock", "Pop Rock"), rows(list, R.id.rowGenreName));
        tap(list, "Pop Rock", R.id.rowGenreName);
        songsTabShows("Night");

        click(Mp3PlayerFragment.class, R.id.btnBack); // back to the genres tab, still filtered
        // Back returns the pager to the Genres tab at page 4, not just to any tab.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        click(GenresFragment.class, R.id.btnShowAllGenres);
        assertEquals(names("Rock", "Jazz", "Pop Rock"), rows(list, R.id.rowGenreName));
        tap(list, "Rock", R.id.rowGenreName);
        // Rock's two songs, Morning and Noon, from different artists and albums.
        songsTabShows("Morning", "Noon");
    }

    /** Taps folder rows from the tree's root (the storage path's first segment) down to dir. */
    private ListView browseTo(File dir) {
        // Index 5 is the Folders tab; at the tree's root Back is hidden.
        ListView list = tab(5, FoldersFragment.class, R.id.list_folders);
        assertEquals(View.GONE, page(FoldersFragment.class).findViewById(R.id.btnBack).getVisibility());
        // The path is absolute, so element 0 is empty and element 1 is the root the list starts
        // from; taps begin at element 2. For "/a/b/Music" the parts are "", "a", "b", "Music", and
        // the taps are b, then Music.
        String[] path = dir.getPath().split("/");
        for (int i = 2; i < path.length; i++) {
            tap(list, path[i], R.id.rowFolderName);
            // The list is looked up again after each tap, so the next tap uses the list the page
            // shows now.
            list = page(FoldersFragment.class).findViewById(R.id.list_folders);
        }
        return list;
    }

    @Test
    public void foldersTab() throws Exception {
        File music = launchFolders();
        // File rows show file names with the extension, not song titles.
        ListView list = browseTo(new File(music, "Live"));
        assertEquals(names("Crowd.mp3", "Encore.mp3"), rows(list, R.id.rowFolderName));
        click(FoldersFragment.class, R.id.btnBack);
        // Back lands in Music, whose five rows are Deep, Studio, Live, Intro.mp3 and Outro.mp3.
        assertEquals(5, list.getAdapter().getCount());

        // The folder being shown, Music, becomes the default folder and is stored by its full
        // path.
        click(FoldersFragment.class, R.id.btnDefaultFolder);
        assertEquals("Default folder set", ShadowToast.getTextOfLatestToast());
        SharedPreferences sp = main.getSharedPreferences(main.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertEquals(music.getPath(), sp.getString("com.pelnotra.mp3player.default_folder", null));

        // The toggle is stored in the app's preferences and announced with a toast.
        menu(R.id.action_include_subfolder);
        assertTrue(sp.getBoolean("com.pelnotra.mp3player.include_subfolder", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Include Subfolder ON"));
        // With subfolders included, the play button sends all six songs below Music, sorted by
        // title.
        click(FoldersFragment.class, R.id.fab);
        songsTabShows("Crowd", "Echo", "Encore", "Intro", "Outro", "Take");

        list = tab(5, FoldersFragment.class, R.id.list_folders);
        // Tapping a song file loads the same six songs and plays the tapped one.
        tap(list, "Outro.mp3", R.id.rowFolderName);
        songsTabShows("Crowd", "Echo", "Encore", "Intro", "Outro", "Take");
        // Half a second on the clock lets playback start and its notification post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, G.serviceMusic.getSongCount());
        // Outro is at position 4 of Crowd, Echo, Encore, Intro, Outro, Take.
        assertEquals(4, G.serviceMusic.getSongPos());
        assertTrue(G.serviceMusic.isPlaying());
        assertEquals("Outro", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        list = tab(5, FoldersFragment.class, R.id.list_folders);
        // Of Deep, Studio, Live, Intro.mp3 and Outro.mp3, only Live contains "li" in any case.
        search("Search Folders", "LI");
        assertEquals(names("Live"), rows(list, R.id.rowFolderName));
        // While filtered, Back is hidden; show-all restores the five rows and brings Back again.
        assertEquals(View.GONE, page(FoldersFragment.class).findViewById(R.id.btnBack).getVisibility());
        click(FoldersFragment.class, R.id.btnShowAllFolders);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, page(FoldersFragment.class).findViewById(R.id.btnBack).getVisibility());
    }

    @Test
    public void folderRows() throws Exception {
        File music = launchFolders();
        // Music's parent lists only Music, the one folder below it holding songs.
        ListView list = browseTo(music.getParentFile());
        assertEquals(names("Music"), rows(list, R.id.rowFolderName));
        tap(list, "Music", R.id.rowFolderName);
        // Subfolders above songs and each once, though the store lists Intro before Studio and Live twice.
        assertEquals(names("Deep", "Studio", "Live", "Intro.mp3", "Outro.mp3"), rows(list, R.id.rowFolderName));
        // The first row, a folder, shows the icon built from the folder drawable.
        assertEquals(R.drawable.folder, shadowOf(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.rowFolderIcon)).getDrawable()).getCreatedFromResId());
        tap(list, "Intro.mp3", R.id.rowFolderName); // a file right in the folder is a song: it plays
        songsTabShows("Intro", "Outro");
        // With subfolders off by default, only Music's own two songs are sent and Intro, the one
        // tapped, is at position 0.
        assertEquals(0, G.serviceMusic.getSongPos());

        // The Folders tab is reselected; it still shows Music, so Deep can be tapped directly.
        list = tab(5, FoldersFragment.class, R.id.list_folders);
        tap(list, "Deep", R.id.rowFolderName); // a subfolder holding only a subfolder
        assertEquals(names("Inner"), rows(list, R.id.rowFolderName));
    }

    @Test
    public void siblingFolderWithTheSameStartStaysOut() throws Exception {
        service = Host.setUp();
        File music = Host.folder("Music");
        Host.addSong(Host.writeMp3(music, "Intro", "Band", "Tour", "Rock"), 200_000, 0);
        // Music2's path begins with Music's path, so this checks that only files inside Music/
        // count as Music's, in the row list and in what the play button sends.
        Host.addSong(Host.writeMp3(Host.folder("Music2"), "Stray", "Band", "Tour", "Rock"), 200_000, 0);
        Host.grantStorage();
        main = Host.launch();
        ListView list = browseTo(music);
        assertEquals(names("Intro.mp3"), rows(list, R.id.rowFolderName));
        // The play button sends only Intro; Stray in Music2 stays out.
        click(FoldersFragment.class, R.id.fab);
        songsTabShows("Intro");
    }

    @Test
    public void includeSubfolder() throws Exception {
        File music = launchFolders();
        browseTo(music);
        click(FoldersFragment.class, R.id.fab); // off by default: only the folder's own songs
        songsTabShows("Intro", "Outro");

        tab(5, FoldersFragment.class, R.id.list_folders);
        menu(R.id.action_include_subfolder); // on: every level below too
        click(FoldersFragment.class, R.id.fab);
        // All six songs, sorted by title, from Music and every folder below it.
        songsTabShows("Crowd", "Echo", "Encore", "Intro", "Outro", "Take");

        tab(5, FoldersFragment.class, R.id.list_folders);
        menu(R.id.action_include_subfolder); // off again
        // The toast confirms the toggle went back off before the play button is pressed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Include Subfolder OFF"));
        click(FoldersFragment.class, R.id.fab);
        songsTabShows("Intro", "Outro");
    }
}
