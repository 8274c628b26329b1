/*
 * Settings screen for the motion features: a master switch in the options menu, plus shake and
 * proximity switches and a shake-level seek bar in the layout. onCreateView reads the saved values
 * from the app's private preferences and sets the controls. Each listener writes its change back
 * at once with commit and updates the matching field. isSensorOn and isSensorShakeOn decide which
 * controls are enabled: the two sub-switches only while the master switch is on, and the seek bar
 * only while both are on.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.pelnotra.mp3player.R;

public class SensorFragment extends Fragment {
    private SharedPreferences sp;
    /**
     * One editor is reused for every write, and each change is committed synchronously.
     */
    private SharedPreferences.Editor editor;

    private boolean isSensorOn;
    private boolean isSensorShakeOn;
    private boolean isSensorProximityOn;

    /**
     * Shake threshold as stored, defaulting to 3.0; the seek bar shows it as (level * 10) - 10.
     */
    private float sensorShakeLevel;

    private Switch switchSensor;
    private Switch switchSensorShake;
    private Switch switchSensorProximity;
    private SeekBar seekSensor;
    private RadioGroup rdoSensorLevel;
    private RadioButton levelSoft;
    private RadioButton levelMedium;
    private RadioButton levelHard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sensor, container, false);

        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();
        isSensorOn = sp.getBoolean("com.pelnotra.mp3player.sensor_on", false);
        isSensorShakeOn = sp.getBoolean("com.pelnotra.mp3player.sensor_shake_on", true);
        isSensorProximityOn = sp.getBoolean("com.pelnotra.mp3player.sensor_proximity_on", true);
        sensorShakeLevel = sp.getFloat("com.pelnotra.mp3player.sensor_shake_level", 3.0f);

        switchSensorShake = (Switch) v.findViewById(R.id.sensorShakeSwitch);
        // setChecked runs before the listener is attached, so loading the saved state neither
        // writes it back nor shows a toast.
        switchSensorShake.setChecked(isSensorShakeOn);
        switchSensorShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("com.pelnotra.mp3player.sensor_shake_on", isChecked);
                editor.commit();

                isSensorShakeOn = isChecked;

                if (isChecked)
                    Toast.makeText(getActivity(), "Shake Sensor On", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Shake Sensor Off", Toast.LENGTH_SHORT).show();

                // Re-evaluates the seek bar, which depends on both the master flag and the shake
                // flag.
                seekSensor.setEnabled(isSensorOn && isSensorShakeOn);
            }
        });

        switchSensorProximity = (Switch) v.findViewById(R.id.sensorProximitySwitch);
        switchSensorProximity.setChecked(isSensorProximityOn);
        switchSensorProximity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("com.pelnotra.mp3player.sensor_proximity_on", isChecked);
                editor.commit();

                isSensorProximityOn = isChecked;

                if (isChecked)
                    Toast.makeText(getActivity(), "Hover & Wave Sensor On", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Hover & Wave Sensor Off", Toast.LENGTH_SHORT).show();
            }
        });

        seekSensor = (SeekBar) v.findViewById(R.id.seek_shake_sensor_level);
        seekSensor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a level as (progress + 10) / 10, so progress 0 gives 1.0 and
                // progress 20 gives 3.0, in steps of 0.1.
                int seekLevel = progress + 10;
                float level = (float) (seekLevel / 10.0);

                editor.putFloat("com.pelnotra.mp3player.sensor_shake_level", level);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Inverse mapping, rounded: the default 3.0 gives 30 - 10 = 20. The listener is already
        // attached, so if this changes the progress, the level is saved again from that progress.
        seekSensor.setProgress(Math.round((sensorShakeLevel * 10.0f) - 10.0f));

        // The initial enabled state follows the same rules the listeners apply.
        seekSensor.setEnabled(isSensorOn && isSensorShakeOn);
        switchSensorShake.setEnabled(isSensorOn);
        switchSensorProximity.setEnabled(isSensorOn);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_switch, menu);

        // The master switch is the action view of the menu item. Its listener uses the controls
        // assigned in onCreateView, so the menu must be built after the view. As above, setChecked
        // comes before the listener, so showing the saved state writes nothing.
        switchSensor = (Switch) menu.findItem(R.id.menu_switch).getActionView();
        switchSensor.setChecked(isSensorOn);
        switchSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("com.pelnotra.mp3player.sensor_on", isChecked);
                editor.commit();

                isSensorOn = isChecked;

                switchSensorShake.setEnabled(isSensorOn);
                switchSensorProximity.setEnabled(isSensorOn);
                seekSensor.setEnabled(isSensorOn && isSensorShakeOn);

                if (isChecked)
                    Toast.makeText(getActivity(), "Sensor On", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Sensor Off", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
