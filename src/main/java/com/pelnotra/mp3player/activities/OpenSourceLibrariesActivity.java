/*
 * Shows a static layout under a toolbar in the saved top-bar colour, with an Up button that simply
 * finishes the activity.
 */
package com.pelnotra.mp3player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.pelnotra.mp3player.R;

/** Names the libraries the app ships with their licences (text in activity_open_source_libraries.xml). */
public class OpenSourceLibrariesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_libraries);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(Mp3PlayerActivity.getTopMenuColor(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the support library that Up was handled here.
        finish();
        return true;
    }
}
