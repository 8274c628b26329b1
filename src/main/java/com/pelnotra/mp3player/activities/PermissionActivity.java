package com.pelnotra.mp3player.activities;

import android.content.Intent;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pelnotra.mp3player.R;

public class PermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permission);
        // Ask for storage access first; open the player once it is granted
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // 1337 must match the request code checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1337);
        } else {
            startActivity(new Intent(this, Mp3PlayerActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // An empty result array means the request was interrupted; 0 is a granted permission, and
        // on denial nothing starts and this screen stays open.
        if (i == 1337 && iArr.length > 0 && iArr[0] == 0) {
            startActivity(new Intent(this, Mp3PlayerActivity.class));
        }
    }
}
