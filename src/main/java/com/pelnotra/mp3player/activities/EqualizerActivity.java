/*
 * Shows and saves the equalizer settings in the app's private preferences file: one switch for
 * on/off and nine seek bars, each written under its key in KEYS. The seek bars, their keys and
 * their defaults are matched by array index, so the three arrays must keep the same length and
 * order. One editor is opened in onCreate, and every listener reuses it.
 */
package com.pelnotra.mp3player.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.pelnotra.mp3player.R;

/**
 * Equalizer settings: on/off, band1..band8 (0..100, default 50) and bass boost (0..1000, default 0).
 * Each change is committed at once; the songs tab applies them when it is created.
 */
public class EqualizerActivity extends AppCompatActivity {

    /**
     * KEYS, DEFAULTS and the ids array in onCreate are read with the same index i; for example, i
     * = 8 pairs seekBassBoost with BASS_BOOST and default 0.
     */
    private static final String[] KEYS = {SettingsFragment.BAND1, SettingsFragment.BAND2, SettingsFragment.BAND3,
            SettingsFragment.BAND4, SettingsFragment.BAND5, SettingsFragment.BAND6, SettingsFragment.BAND7,
            SettingsFragment.BAND8, SettingsFragment.BASS_BOOST};
    private static final int[] DEFAULTS = {50, 50, 50, 50, 50, 50, 50, 50, 0};

    /**
     * Opened once in onCreate; every listener puts its value and commits through it, so each
     * change is on disk before the listener returns.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(Mp3PlayerActivity.getTopMenuColor(this));

        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        editor = sp.edit();

        Switch switchEqualizer = (Switch) findViewById(R.id.switchEqualizer);
        // Off when nothing has been saved yet.
        switchEqualizer.setChecked(sp.getBoolean(SettingsFragment.IS_EQUALIZER, false));
        switchEqualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(SettingsFragment.IS_EQUALIZER, isChecked);
                editor.commit();
            }
        });

        int[] ids = {R.id.seekBand1, R.id.seekBand2, R.id.seekBand3, R.id.seekBand4, R.id.seekBand5,
                R.id.seekBand6, R.id.seekBand7, R.id.seekBand8, R.id.seekBassBoost};
        for (int i = 0; i < ids.length; i++) {
            // Copied to a final local so the anonymous listener captures this bar's key and not
            // the loop index.
            final String key = KEYS[i];
            SeekBar seekBar = (SeekBar) findViewById(ids[i]);
            // Set before the listener, so showing the saved value writes nothing.
            seekBar.setProgress(sp.getInt(key, DEFAULTS[i]));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Writes on every progress change, because fromUser is not checked; a drag
                    // from 50 to 70 may commit once for each value it passes.
                    editor.putInt(key, progress);
                    editor.commit();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to whatever screen opened it.
        finish();
        return true;
    }
}
