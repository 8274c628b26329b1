/*
 * Hosts MusicPlayerFragment under a toolbar in the saved top-bar colour and lets the fragment
 * change the toolbar's title and colour. Up and Back both go through close, so the result is set
 * the same way on either path.
 */
package com.pelnotra.mp3player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelnotra.mp3player.R;

/**
 * Now-playing screen. MusicPlayerFragment reads the song list and position from this activity's
 * intent. Closing it returns RESULT_OK to the songs tab's request 2.
 */
public class MusicPlayerActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeBackgroundColor();

        // Adds the fragment only on a first start; after a recreation the manager restores the one
        // it had, and adding again would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MusicPlayerFragment()).commit();
        }
    }

    /** Colours the toolbar with the saved top-bar colour. */
    public void changeBackgroundColor() {
        toolbar.setBackgroundColor(Mp3PlayerActivity.getTopMenuColor(this));
    }

    /** Shows the current song's artist in the toolbar. */
    public void changeToolbarTitle(String title) {
        // Needs setSupportActionBar to have run in onCreate, or getSupportActionBar returns null.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here, before the fragment's menu handling sees it.
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The result is set before finish so it is delivered to the caller.
        setResult(RESULT_OK);
        finish();
    }
}
