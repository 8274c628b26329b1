/*
 * Sets up a toolbar with Up, colours it through setTheme, and adds SettingsFragment on a first
 * start. setTheme is public so it can be re-run while the screen is open.
 */
package com.pelnotra.mp3player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.pelnotra.mp3player.R;

/** Hosts SettingsFragment. The main screen re-applies the colours when this closes. */
public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The colour is applied before the fragment is added; the same call repaints the toolbar
        // later.
        setTheme();

        // Skipped after a recreation, because the manager restores its own SettingsFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
        }
    }

    /** Colours the toolbar with the saved top-bar colour; the colour picker calls it after a change. */
    public void setTheme() {
        toolbar.setBackgroundColor(Mp3PlayerActivity.getTopMenuColor(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
