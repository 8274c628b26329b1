// Stand-in for the app's bundled Ringdroid ringtone editor (com.pelnotra.mp3player.ringdroid),
// which is not part of this source: a plain activity that shows the file it was handed.
package com.pelnotra.mp3player.ringdroid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callers pass the song as Uri.parse(fullPath): a plain path without a scheme,
        // so its string is the path as given (getPath would cut it at a '#' or '?').
        Uri data = getIntent().getData();
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        if (data == null) {
            text.setText("Ringtone editor\n\nNo file was given.");
        } else {
            File file = new File(data.getScheme() == null ? data.toString() : data.getPath());
            text.setText("Ringtone editor\n\n" + file.getName() + "\n" + file.getPath() + "\n"
                    + (file.exists() ? (file.length() / 1024) + " KB" : "File not found"));
        }
        setContentView(text);
    }
}
