/*
 * Sets up the toolbar with Up and the saved top-bar colour, then places SensorFragment into the
 * container. Up finishes the activity.
 */
package com.pelnotra.mp3player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.pelnotra.mp3player.R;

/** Hosts SensorFragment, whose master switch it puts in this screen's action bar through its own menu. */
public class SensorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(Mp3PlayerActivity.getTopMenuColor(this));

        // Only on a first start; a recreated activity keeps the restored fragment instead of
        // adding a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SensorFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
