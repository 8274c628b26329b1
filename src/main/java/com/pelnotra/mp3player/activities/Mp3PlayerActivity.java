/*
 * Builds the main screen: a ViewPager of six fragments with a TabLayout, opening on the tab index
 * saved in preferences and coloured with the saved top-bar colour. The changeTo methods switch the
 * pager to tab 0 and pass the choice to the songs fragment. sortSongs, showHideAlbumArt and
 * onActivityResult push saved settings into the tabs whose views exist. The pages array is the one
 * place fragments are looked up, so its order must match titles and the casts by index. Back goes
 * through moveTaskToBack, which sets the flag that isBackButtonPressed reports.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.pelnotra.mp3player.R;

/**
 * Main screen: six tabs (0 Songs, 1 Playlists, 2 Artists, 3 Albums, 4 Genres, 5 Folders) in a
 * ViewPager. FragmentPagerAdapter shows only the current tab's options menu: it calls
 * setMenuVisibility(false) on every other page.
 */
public class Mp3PlayerActivity extends AppCompatActivity {

    /**
     * Request code for the settings screen; onActivityResult re-applies colours only for this
     * code.
     */
    private static final int SETTINGS_REQUEST = 1;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set to true only in moveTaskToBack; nothing in this class sets it back to false.
     */
    private boolean backButtonPressed = false;

    /** The fragment shown in each tab, in tab order. instantiateItem keeps these up to date. */
    private final Fragment[] pages = {new Mp3PlayerFragment(), new PlaylistsFragment(), new ArtistsFragment(),
            new AlbumsFragment(), new GenresFragment(), new FoldersFragment()};
    /**
     * Title string ids, indexed like pages; getPageTitle(2) shows act_tab_artists.
     */
    private final int[] titles = {R.string.act_tab_songs, R.string.act_tab_playlists, R.string.act_tab_artists,
            R.string.act_tab_albums, R.string.act_tab_genres, R.string.act_tab_folders};

    /** The saved top-bar colour, shared by every screen's Toolbar. */
    static int getTopMenuColor(Context context) {
        // Reads the same private preferences file as the other screens.
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to the default_top_menu string when no colour is saved; Color.parseColor
        // throws IllegalArgumentException if the stored text is not a colour it accepts, such as
        // "#RRGGBB".
        return Color.parseColor(sp.getString(SettingsFragment.THEME_COLOR_TOP_MENU, context.getString(R.string.default_top_menu)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the fragment built with the activity; FragmentPagerAdapter calls this
                // only when its manager has no fragment for the position.
                return pages[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the manager hands back the restored fragment instead of getItem's.
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                // Six pages; the offscreen limit below is derived from this count, 6 - 1 = 5.
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Keep every tab alive: the songs tab binds the music service and takes the calls below.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // A saved index outside 0..5 is ignored, and the pager stays on tab 0.
        int pageIndex = sp.getInt(SettingsFragment.PAGE_INDEX, 0);
        if (pageIndex >= 0 && pageIndex < pages.length) {
            viewPager.setCurrentItem(pageIndex);
        }
        colorTopMenu();
    }

    private void colorTopMenu() {
        int color = getTopMenuColor(this);
        toolbar.setBackgroundColor(color);
        tabLayout.setBackgroundColor(color);
    }

    /**
     * The cast holds because index 0 always holds the songs fragment, even after instantiateItem
     * replaces it with a restored one.
     */
    private Mp3PlayerFragment songs() {
        return (Mp3PlayerFragment) pages[0];
    }

    public void setCurrentTab(int tab) {
        viewPager.setCurrentItem(tab);
    }

    public void changeToPlaylist(long playlistId, String playlistName) {
        // Each changeTo method first shows tab 0 and then passes the choice on; the offscreen
        // limit keeps the songs fragment alive to receive it.
        viewPager.setCurrentItem(0);
        songs().changeToPlaylist(playlistId, playlistName);
    }

    public void changeToArtist(String artist) {
        viewPager.setCurrentItem(0);
        songs().changeToArtist(artist);
    }

    public void changeToAlbum(String albumName) {
        viewPager.setCurrentItem(0);
        songs().changeToAlbum(albumName);
    }

    public void changeToGenre(long genreId, String genreName) {
        viewPager.setCurrentItem(0);
        songs().changeToGenre(genreId, genreName);
    }

    public void changeToFolder(String currentPath, String songPath, boolean includeSubfolder) {
        viewPager.setCurrentItem(0);
        songs().changeToFolder(currentPath, songPath, includeSubfolder);
    }

    /** The sort option and order are already saved by the tab's menu; the songs list reloads with them. */
    public void sortSongs() {
        // Skipped while the songs tab has no view, for example before the pager has created it.
        if (songs().getView() != null) songs().resetWithOptions();
    }

    /** The album-art choice is already saved; the lists that show art reload with it. */
    public void showHideAlbumArt() {
        if (songs().getView() != null) songs().resetWithOptions();
        // Cast by index: page 3 is the albums tab.
        if (pages[3].getView() != null) ((AlbumsFragment) pages[3]).reset();
        // FoldersFragment reads the choice when its view is created, so its view is rebuilt.
        if (pages[5].getView() != null) {
            // Detaching destroys the fragment's view and attaching creates it again in one
            // transaction, while the same fragment object stays in pages.
            getSupportFragmentManager().beginTransaction().detach(pages[5]).attach(pages[5]).commit();
        }
    }

    public void startEqualizer() {
        startActivity(new Intent(this, EqualizerActivity.class));
    }

    public void startSettingsWithResult() {
        startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands results of the fragments' own requests (e.g. the songs tab's 2) to them.
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings result re-colours, and each tab is re-themed only if its view exists.
        if (requestCode == SETTINGS_REQUEST) {
            colorTopMenu();
            if (pages[0].getView() != null) ((Mp3PlayerFragment) pages[0]).setTheme();
            if (pages[1].getView() != null) ((PlaylistsFragment) pages[1]).setTheme();
            if (pages[2].getView() != null) ((ArtistsFragment) pages[2]).setTheme();
            if (pages[3].getView() != null) ((AlbumsFragment) pages[3]).setTheme();
            if (pages[4].getView() != null) ((GenresFragment) pages[4]).setTheme();
            if (pages[5].getView() != null) ((FoldersFragment) pages[5]).setTheme();
        }
    }

    /** True once Back has sent the app to the background; the songs tab then keeps the music playing. */
    public boolean isBackButtonPressed() {
        return backButtonPressed;
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // The tabs' Back key handling calls this.
        backButtonPressed = true;
        // The flag is set before delegating, so it becomes true even if super does not move the
        // task.
        return super.moveTaskToBack(nonRoot);
    }

    @Override
    public void onBackPressed() {
        // Go to the background instead of finishing, so the music keeps playing.
        moveTaskToBack(true);
    }
}
