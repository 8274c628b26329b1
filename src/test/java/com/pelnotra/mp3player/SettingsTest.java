/*
 * Robolectric tests drive the settings screen, the equalizer screen and the pro purchase through
 * their views, then check both the values written to the shared preferences and what a freshly
 * launched main screen does with them. Each test starts from start(), which registers three songs
 * and launches the app. Every screen opened from the main menu is captured as an intent and built
 * by hand from it. Effects that only show on a later start are checked by calling Host.launch()
 * again.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Equalizer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.pelnotra.mp3player.activities.EqualizerActivity;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.Mp3PlayerFragment;
import com.pelnotra.mp3player.activities.OpenSourceLibrariesActivity;
import com.pelnotra.mp3player.activities.SettingsActivity;
import com.pelnotra.mp3player.activities.SettingsFragment;
import com.pelnotra.mp3player.colorpicker.ColorPickerDialog;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.util.IabHelper;
import com.pelnotra.mp3player.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Settings, the equalizer and the pro status. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Three songs of 20, 30 and 60 seconds; the app started with storage granted. */
    private static Mp3PlayerActivity start() throws Exception {
        // The order is needed: the songs are written and registered, and storage is granted,
        // before launch, so the first screen can read them. The durations are in ms, so Beta
        // (20000) is the only song under the 25 s filter set later.
        Host.setUp();
        File music = Host.folder("Music");
        Host.addSong(Host.writeMp3(music, "Alpha", "Ann", "One", "Pop"), 30000, 0);
        Host.addSong(Host.writeMp3(music, "Beta", "Bob", "Two", "Rock"), 20000, 0);
        Host.addSong(Host.writeMp3(music, "Gamma", "Cy", "Three", "Jazz"), 60000, 0);
        Host.grantStorage();
        return Host.launch();
    }

    /**
     * Finds the tab by fragment type rather than by tab position, so it works whichever tab is
     * selected. It throws AssertionError when no such fragment is attached.
     */
    private static View songsTab(Mp3PlayerActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Mp3PlayerFragment) return f.getView();
        }
        throw new AssertionError("no songs tab");
    }

    /**
     * Titles come from the list's adapter in list order, so the assertions also check sorting and
     * filtering.
     */
    private static List<String> names(Mp3PlayerActivity main) {
        List<String> names = new ArrayList<>();
        for (Song s : Host.songs((ListView) songsTab(main).findViewById(R.id.list_songs))) names.add(s.getSongName());
        return names;
    }

    /**
     * Assumes the background is a ColorDrawable; any other drawable throws ClassCastException.
     * getColor returns ARGB, so a saved "#654321" reads back as 0xFF654321.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static void pickColor(Activity settings, int viewId, int r, int g, int b) {
        settings.findViewById(viewId).performClick();
        // The view click opens the picker, which is read back as the latest dialog shown. The
        // three seek bars then take the red, green and blue values, 0 to 255.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        ((SeekBar) picker.findViewById(R.id.seekRed)).setProgress(r);
        ((SeekBar) picker.findViewById(R.id.seekGreen)).setProgress(g);
        ((SeekBar) picker.findViewById(R.id.seekBlue)).setProgress(b);
        picker.findViewById(R.id.btnColorOk).performClick();
        // OK both saves the colour and dismisses the picker; a dialog still showing fails here.
        assertFalse(picker.isShowing());
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        Mp3PlayerActivity main = start();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(main));
        SharedPreferences sp = Host.prefs();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        // The settings screen is started for a result, so its request is kept to deliver the
        // result back to the main screen later.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // Lets work posted by the settings screen run before its fields are read.
        Host.idle();

        // Duration: shown in seconds, saved in ms; text saves nothing.
        EditText duration = settings.findViewById(R.id.txt_duration);
        // The stored value is in ms, but the field shows seconds; 15 is the value shown before
        // anything is saved.
        assertEquals("15", duration.getText().toString());
        duration.setText("abc");
        // Saving happens as the text changes, with no button. A non-numeric value leaves the key
        // absent.
        assertFalse(sp.contains(SettingsFragment.DURATION_FILTER));
        duration.setText("25");
        assertEquals(25000L, sp.getLong(SettingsFragment.DURATION_FILTER, 0));

        // Startup page: Albums.
        settings.findViewById(R.id.txtStartup).performClick();
        Dialog pages = ShadowDialog.getLatestDialog();
        pages.findViewById(R.id.startup_albums).performClick();
        pages.findViewById(R.id.btnOK).performClick();
        // Albums is saved as page index 3, the same index the ViewPager opens on after the
        // relaunch below.
        assertEquals(3, sp.getInt(SettingsFragment.PAGE_INDEX, -1));

        // Colours through the picker; the top-bar colour repaints the toolbar at once.
        pickColor(settings, R.id.txtPrimaryColor, 0x12, 0x34, 0x56);
        // The seek-bar values 0x12, 0x34, 0x56 are saved as the hex string "#123456".
        assertEquals("#123456", sp.getString(SettingsFragment.THEME_COLOR_BODY, null));
        pickColor(settings, R.id.imageHeaderColor, 0x65, 0x43, 0x21);
        assertEquals("#654321", sp.getString(SettingsFragment.THEME_COLOR_TOP_MENU, null));
        assertEquals(0xFF654321, color(settings.findViewById(R.id.toolbar)));

        // Check boxes (gradient and animation start on) and the seek-bar level.
        settings.findViewById(R.id.chkGradient).performClick();
        // Each click flips a box: gradient and animation go from on to off, and subfolders from
        // off to on. The getBoolean defaults are the opposite of the expected values, so a key
        // that was never written fails.
        settings.findViewById(R.id.chkAnimateEffects).performClick();
        settings.findViewById(R.id.chkIncludeSubFolder).performClick();
        settings.findViewById(R.id.level_bright).performClick();
        assertFalse(sp.getBoolean(SettingsFragment.ENABLE_GRADIENT_EFFECT, true));
        assertFalse(sp.getBoolean(SettingsFragment.ANIMATE_EFFECT, true));
        assertTrue(sp.getBoolean(SettingsFragment.INCLUDE_SUBFOLDER, false));
        assertEquals(2.5f, sp.getFloat(SettingsFragment.SEEK_BAR_COLOR_LEVEL, 0), 0f);

        // Open-source libraries page, the page link, the +1 button.
        settings.findViewById(R.id.txtOpenSourceLibraries).performClick();
        // The click must start an activity; getNextStartedActivity takes it off the queue of
        // started intents.
        Intent libs = shadowOf(settings).getNextStartedActivity();
        assertEquals(OpenSourceLibrariesActivity.class.getName(), libs.getComponent().getClassName());
        Activity libraries = Robolectric.buildActivity(OpenSourceLibrariesActivity.class, libs).setup().get();
        assertTrue(((TextView) libraries.findViewById(R.id.txtLibraries)).getText().toString().contains("mp3agic"));
        settings.findViewById(R.id.imageFbLike).performClick();
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The page link is an ACTION_VIEW intent on an https address; only the scheme is checked.
        assertTrue(link.getData().toString().startsWith("https://"));
        PlusOneButton plusOne = settings.findViewById(R.id.plus_one_button);
        assertTrue(plusOne.getContentDescription().toString().contains("id=" + settings.getPackageName()));

        // Back on the main screen: its toolbar and tabs take the new top-bar colour.
        settings.onSupportNavigateUp();
        // Robolectric does not route the result by itself, so it is delivered to the main screen
        // by hand. RESULT_CANCELED shows that the recolouring does not depend on an OK result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(0xFF654321, color(main.findViewById(R.id.toolbar)));
        assertEquals(0xFF654321, color(main.findViewById(R.id.tabs)));

        // A new start opens on the Albums tab, and the 20 s song is under the 25 s filter.
        Mp3PlayerActivity again = Host.launch();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("Alpha", "Gamma"), names(again));
    }

    /** A device's equalizer: Robolectric's five bands, with the level range a device reports (mB). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Static so the test can reach the equalizer after the activity that made it has been
         * built. It holds the last Equalizer that asked for any default parameter.
         */
        static Equalizer last;
        @RealObject
        Equalizer real;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            last = real;
            // The request buffer starts with the parameter id as a native-order int. A duplicate
            // is read so the caller's buffer keeps its own position and byte order.
            if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) != Equalizer.PARAM_LEVEL_RANGE) {
                return super.getDefaultParameter(parameter);
            }
            // The level range is two native-order shorts in four bytes: minimum -1500 mB at offset
            // 0, maximum 1500 mB at offset 2. Every other parameter falls through to
            // ShadowEqualizer.
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, (short) -1500)
                    .putShort(2, (short) 1500));
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void equalizerIsSavedAndAppliedBySongsTab() throws Exception {
        Mp3PlayerActivity main = start();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_equalizer));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();

        // Eight band seek bars are driven, though the shadow reports five bands. Only the first
        // five can reach the equalizer, but all eight are saved.
        int[] bands = {R.id.seekBand1, R.id.seekBand2, R.id.seekBand3, R.id.seekBand4, R.id.seekBand5,
                R.id.seekBand6, R.id.seekBand7, R.id.seekBand8};
        String[] keys = {SettingsFragment.BAND1, SettingsFragment.BAND2, SettingsFragment.BAND3, SettingsFragment.BAND4,
                SettingsFragment.BAND5, SettingsFragment.BAND6, SettingsFragment.BAND7, SettingsFragment.BAND8};
        SeekBar bass = eq.findViewById(R.id.seekBassBoost);
        // Before anything is saved, bass boost starts at 0 and every band sits at 50, the middle
        // of its range.
        assertEquals(0, bass.getProgress());
        for (int id : bands) assertEquals(50, ((SeekBar) eq.findViewById(id)).getProgress());

        // The switch turns the equalizer on, which saves IS_EQUALIZER as true.
        eq.findViewById(R.id.switchEqualizer).performClick();
        // The band progresses become 5, 15, 25, and so on up to 75, so each band's saved key can
        // be told apart.
        for (int i = 0; i < bands.length; i++) ((SeekBar) eq.findViewById(bands[i])).setProgress(10 * i + 5);
        bass.setProgress(300);
        SharedPreferences sp = Host.prefs();
        assertTrue(sp.getBoolean(SettingsFragment.IS_EQUALIZER, false));
        for (int i = 0; i < keys.length; i++) assertEquals(10 * i + 5, sp.getInt(keys[i], -1));
        assertEquals(300, sp.getInt(SettingsFragment.BASS_BOOST, -1));

        // A new songs screen turns it on and sets each band to its share of the level range.
        DeviceEqualizer.last = null;
        // Cleared first so the equalizer read afterwards is one created by this launch.
        Host.launch();
        Equalizer equalizer = DeviceEqualizer.last;
        assertTrue(equalizer.getEnabled());
        assertEquals(5, equalizer.getNumberOfBands());
        // Each band gets min + range * progress / 100 in integer maths. For example, band 0 is
        // -1500 + 3000*5/100 = -1350, and band 4 is -1500 + 3000*45/100 = -150.
        for (short i = 0; i < 5; i++) assertEquals(-1500 + 3000 * (10 * i + 5) / 100, equalizer.getBandLevel(i));
    }

    @Test
    public void proStatusSwapsAdsForFab() throws Exception {
        // The free state: ads and the full-screen button are shown and the FAB is hidden. The
        // default true makes a missing isProUser key fail.
        View tab = songsTab(start());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btnFullScreen).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.fab).getVisibility());
        assertFalse(Host.prefs().getBoolean("isProUser", true));

        // The purchase set here is seen only by screens launched afterwards, so the tab is fetched
        // from a new launch.
        IabHelper.setPurchaseForTest(new Purchase("1", ""));
        tab = songsTab(Host.launch());
        assertEquals(View.GONE, tab.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.btnFullScreen).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fab).getVisibility());
        assertTrue(Host.prefs().getBoolean("isProUser", false));
    }
}
