/*
 * Builds the settings screen. onCreateView inflates the layout, reads the current values from the
 * app's private preference file and shows them in the widgets. It then attaches listeners that
 * write each change back through one shared editor and commit it at once. Theme colors are picked
 * in a dialog opened by showDialog, which tints the preview swatch and stores the pick as a hex
 * string. Other entries open the sensor, equalizer, library and external pages, the startup page
 * dialog and the sleep timer; onResume sets up the +1 button, and onActivityResult rechecks
 * sensors when the sensor screen returns.
 */
package com.pelnotra.mp3player.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.colorpicker.ColorPickerDialog;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;

public class SettingsFragment extends Fragment{
    private EditText txtDuration;
    private TextView txtStartup;
    private TextView txtOpenSourceLibraries;
    private TextView txtSensor;
    private TextView txtTheme;
    private TextView txtEqualizer;
    private TextView txtSleepTimer;
    private ImageView imgBackgroundColor;
    private ImageView imgHeaderColor;
    private ImageView imgFbLike;
    private TextView txtPrimaryColor;
    private TextView txtHeaderColor;
    private CheckBox chkGradient;
    private RadioGroup rdoProgressLevel;
    private RadioButton levelDark;
    private RadioButton levelMedium;
    private RadioButton levelBright;
    private RadioButton levelBrighter;
    private CheckBox chkAnimation;
    private CheckBox chkSubFolder;
    /**
     * sp and editor are assigned in onCreateView and used by every listener and by showDialog, so
     * none of those can run before the view is created; the one editor is reused for every write,
     * each followed by commit.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * These flags mirror stored values: each is loaded once in onCreateView and then updated by
     * the listener that writes its key, so it matches the preference file while the fragment
     * lives.
     */
    private boolean enableGradient;
    private boolean enableAnimation;
    private boolean enableSubfolder;
    /**
     * Hex color strings in the stored form, for example "#336699"; showDialog parses them to seed
     * the picker, so they must stay in a form Color.parseColor accepts.
     */
    private String bodyColor;
    private String topMenuColor;
    /**
     * Holds 0.9, 1.5, 2.5 or 5 once a radio button has been picked; a value loaded from storage
     * may be anything.
     */
    private Float seekBarEffect;
    private PlusOneButton mPlusOneButton;

    // COMMON KEYS
    public static final String DURATION_FILTER = "com.pelnotra.mp3player.duration_filter";
    /**
     * Each key names an entry in the preference file opened in onCreateView; changing a string
     * leaves values saved under the old name unread. This fragment reads or writes only some of
     * them.
     */
    public static final String SHOW_ALBUM_ART = "com.pelnotra.mp3player.album_art";
    public static final String IS_REPEAT = "com.pelnotra.mp3player.is_repeat";
    public static final String IS_SHUFFLE = "com.pelnotra.mp3player.is_shuffle";
    public static final String SORTING_ORDER = "com.pelnotra.mp3player.sorting_order";
    public static final String SORTING_OPTION = "com.pelnotra.mp3player.sorting_option";
    public static final String IS_EQUALIZER = "com.pelnotra.mp3player.is_equalizer";
    public static final String DEFAULT_FOLDER = "com.pelnotra.mp3player.default_folder";
    public static final String SENSOR_ON = "com.pelnotra.mp3player.sensor_on";
    public static final String SENSOR_SHAKE_ON = "com.pelnotra.mp3player.sensor_shake_on";
    public static final String SENSOR_SHAKE_LEVEL = "com.pelnotra.mp3player.sensor_shake_level";
    public static final String SENSOR_PROXIMITY_ON = "com.pelnotra.mp3player.sensor_proximity_on";
    public static final String INCLUDE_SUBFOLDER = "com.pelnotra.mp3player.include_subfolder";
    public static final String BASS_BOOST = "com.pelnotra.mp3player.bass_boost";
    public static final String ANIMATE_EFFECT = "com.pelnotra.mp3player.animate_effect";
    public static final String COUNT_USAGE = "com.pelnotra.mp3player.count_usage";
    public static final String COUNT_USAGE_PLAY_SCREEN = "com.pelnotra.mp3player.count_usage_play_screen";
    public static final String LIKE_APP = "com.pelnotra.mp3player.like_app";
    public static final String PAGE_INDEX = "com.pelnotra.mp3player.page_index";

    // THEME COLOR KEYS
    public static final String THEME_COLOR_BODY = "com.pelnotra.mp3player.theme_color_body";
    /**
     * The two theme color keys hold "#RRGGBB" strings, the seek bar level a float and the gradient
     * key a boolean.
     */
    public static final String THEME_COLOR_TOP_MENU = "com.pelnotra.mp3player.theme_color_top_menu";
    public static final String SEEK_BAR_COLOR_LEVEL = "com.pelnotra.mp3player.theme_color_seek_bar_color_level";
    public static final String ENABLE_GRADIENT_EFFECT = "com.pelnotra.mp3player.theme_color_enable_gradient_effect";
    public static final String ENABLE_CUSTOM_TOP_MENU_COLOR = "com.pelnotra.mp3player.theme_color_enable_custom_top_menu_color";

    // Equalizer band keys
    public static final String BAND1 = "com.pelnotra.mp3player.band1";
    public static final String BAND2 = "com.pelnotra.mp3player.band2";
    public static final String BAND3 = "com.pelnotra.mp3player.band3";
    public static final String BAND4 = "com.pelnotra.mp3player.band4";
    public static final String BAND5 = "com.pelnotra.mp3player.band5";
    public static final String BAND6 = "com.pelnotra.mp3player.band6";
    public static final String BAND7 = "com.pelnotra.mp3player.band7";
    public static final String BAND8 = "com.pelnotra.mp3player.band8";

    /**
     * Passed to the +1 button's initialize call in onResume; its value 0 is the same request code
     * the sensor click passes to startActivityForResult.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        txtDuration = (EditText) v.findViewById(R.id.txt_duration);
        txtStartup = (TextView) v.findViewById(R.id.txtStartup);
        txtOpenSourceLibraries = (TextView) v.findViewById(R.id.txtOpenSourceLibraries);
        txtSensor = (TextView) v.findViewById(R.id.txtSensor);
        txtTheme = (TextView) v.findViewById(R.id.txtTheme);
        txtEqualizer = (TextView) v.findViewById(R.id.txtEqualizer);
        txtSleepTimer = (TextView) v.findViewById(R.id.txtTimer);
        imgBackgroundColor = (ImageView) v.findViewById(R.id.imageBackgroundColor);
        imgHeaderColor = (ImageView) v.findViewById(R.id.imageHeaderColor);
        imgFbLike = (ImageView) v.findViewById(R.id.imageFbLike);
        txtPrimaryColor = (TextView) v.findViewById(R.id.txtPrimaryColor);
        txtHeaderColor = (TextView) v.findViewById(R.id.txtHeaderColor);
        chkGradient = (CheckBox) v.findViewById(R.id.chkGradient);
        rdoProgressLevel = (RadioGroup) v.findViewById(R.id.rdo_progress_level);
        levelDark = (RadioButton) v.findViewById(R.id.level_dark);
        levelMedium = (RadioButton) v.findViewById(R.id.level_medium);
        levelBright = (RadioButton) v.findViewById(R.id.level_bright);
        levelBrighter = (RadioButton) v.findViewById(R.id.level_brighter);
        chkAnimation = (CheckBox) v.findViewById(R.id.chkAnimateEffects);
        chkSubFolder = (CheckBox) v.findViewById(R.id.chkIncludeSubFolder);
        // The theme entry is found but hidden, so it is never shown on this screen.
        txtTheme.setVisibility(View.GONE);

        // Fetch all values from shared preferences
        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Each change is committed as soon as it happens, so the value is saved when the listener
        // returns rather than when the screen closes.
        editor = sp.edit();
        // The defaults here are what the widgets show when a key has never been written; the
        // duration is kept in milliseconds, with 15000 as the default.
        long durationFilter = sp.getLong(DURATION_FILTER, 15000);
        enableGradient = sp.getBoolean(ENABLE_GRADIENT_EFFECT, true);
        enableAnimation = sp.getBoolean(ANIMATE_EFFECT, true);
        enableSubfolder = sp.getBoolean(INCLUDE_SUBFOLDER, false);
        bodyColor = sp.getString(THEME_COLOR_BODY, getResources().getString(R.string.default_body_color));
        topMenuColor = sp.getString(THEME_COLOR_TOP_MENU, getResources().getString(R.string.default_top_menu));
        // The default 1.5 is the same value the radio group maps to the medium button.
        seekBarEffect = sp.getFloat(SEEK_BAR_COLOR_LEVEL, 1.5f);

        // Set primary color and top menu color
        imgBackgroundColor.getBackground().setColorFilter(Color.parseColor(bodyColor), PorterDuff.Mode.SRC_ATOP);
        // SRC_ATOP tints each swatch's background drawable with its stored color; Color.parseColor
        // throws IllegalArgumentException on a string it cannot read.
        imgHeaderColor.getBackground().setColorFilter(Color.parseColor(topMenuColor), PorterDuff.Mode.SRC_ATOP);

        //Set filter duration.
        txtDuration.setText(String.valueOf(durationFilter / 1000));
        // The field shows whole seconds, so the stored 15000 ms appears as "15", and integer
        // division turns 15500 into "15" as well. The watcher is attached after setText, so
        // filling the field does not write the value back.
        txtDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke: typing "45" first stores 4000 and then 45000. A
                // cleared field writes nothing and keeps the last saved duration, and text
                // Long.parseLong rejects is dropped by the empty catch, so the stored value is
                // left unchanged.
                if (!s.toString().isEmpty()) {
                    try {
                        editor.putLong(DURATION_FILTER, Long.parseLong(s.toString()) * 1000);
                        editor.commit();
                    } catch (NumberFormatException e) {

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Open Source Library page
        txtOpenSourceLibraries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OpenSourceLibrariesActivity.class);
                startActivity(intent);
            }
        });

        //Show dialog to choose Backgound Color
        txtPrimaryColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes showDialog edit the body color; the header listeners below pass false
                // for the top menu color.
                showDialog(true);
            }
        });

        //Show dialog to choose Background Color
        imgBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(true);
            }
        });

        //Show dialog to choose Top Menu Color
        txtHeaderColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(false);
            }
        });

        //Show dialog to choose Top Menu Color
        imgHeaderColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(false);
            }
        });

        //Open Facebook Page
        imgFbLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is handed to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/sample-page"));
                startActivity(intent);
            }
        });

        //Enable or disable gradient
        if (enableGradient) {
            // The box is checked only when the stored flag is true, and this happens before the
            // listener is attached, so loading causes no write; a false flag leaves the layout's
            // initial state. The same order holds for the two boxes below.
            chkGradient.setChecked(true);
        }
        chkGradient.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(ENABLE_GRADIENT_EFFECT, isChecked);
                editor.commit();
                // The field is updated after the commit so it agrees with the stored value.
                enableGradient = isChecked;
            }
        });

        //Enable or disable animation
        if (enableAnimation) {
            chkAnimation.setChecked(true);
        }
        chkAnimation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(ANIMATE_EFFECT, isChecked);
                editor.commit();
                enableAnimation = isChecked;
            }
        });

        //Enable or disable subfolder
        if (enableSubfolder) {
            chkSubFolder.setChecked(true);
        }
        chkSubFolder.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(INCLUDE_SUBFOLDER, isChecked);
                editor.commit();
                enableSubfolder = isChecked;
            }
        });

        //Set level to RadioButton group
        if (seekBarEffect == 0.9f) {
            levelDark.setChecked(true);
        } else if (seekBarEffect == 1.5f) {
            levelMedium.setChecked(true);
        } else if (seekBarEffect == 2.5f) {
            levelBright.setChecked(true);
        } else if (seekBarEffect == 5f) {
            levelBrighter.setChecked(true);
        } else {
            levelMedium.setChecked(true);
        }
        // Maps each button to its level: dark 0.9, medium 1.5, bright 2.5, brighter 5. The checks
        // above compare against the same literals, so exact float equality works for any value
        // this listener stored. A stored value outside these four shows as medium but is not
        // rewritten until a button is picked. The listener is attached after the initial
        // setChecked, so loading writes nothing.
        rdoProgressLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                float level;
                if (checkedId == R.id.level_dark) {
                    level = 0.9f;
                } else if (checkedId == R.id.level_medium) {
                    level = 1.5f;
                } else if (checkedId == R.id.level_bright) {
                    level = 2.5f;
                } else if (checkedId == R.id.level_brighter) {
                    level = 5f;
                } else {
                    // A checkedId that matches none of the four buttons falls back to the medium
                    // level.
                    level = 1.5f;
                }
                seekBarEffect = level;
                editor.putFloat(SEEK_BAR_COLOR_LEVEL, level);
                editor.commit();
            }
        });

        //Click sensor setting
        txtSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SensorActivity.class);
                // Request code 0 is what onActivityResult tests before it rechecks sensors.
                startActivityForResult(intent, 0);
            }
        });

        //Click equalizer setting
        txtEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EqualizerActivity.class);
                startActivity(intent);
            }
        });

        //Click sleep timer
        txtSleepTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.showSleepTimerDialog(getActivity());
            }
        });

        //Click select startup page
        txtStartup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click, and its selection is always loaded from sp,
                // so what it shows matches the last saved page.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_select_startup_page);
                dialog.setTitle("Select startup page");
                dialog.setCancelable(true);
                final RadioButton rdoSongs = (RadioButton) dialog.findViewById(R.id.startup_songs);
                final RadioButton rdoPlaylists = (RadioButton) dialog.findViewById(R.id.startup_playlists);
                final RadioButton rdoArtists = (RadioButton) dialog.findViewById(R.id.startup_artists);
                final RadioButton rdoAlbums = (RadioButton) dialog.findViewById(R.id.startup_albums);
                final RadioButton rdoGenres = (RadioButton) dialog.findViewById(R.id.startup_genres);
                final RadioButton rdoFolders = (RadioButton) dialog.findViewById(R.id.startup_folders);

                //Index of the page shown at startup
                int pageIndex = sp.getInt(PAGE_INDEX, 0);
                // Page indexes are songs 0, playlists 1, artists 2, albums 3, genres 4, folders 5;
                // any other stored number shows songs.
                if (pageIndex == 0) {
                    rdoSongs.setChecked(true);
                } else if (pageIndex == 1) {
                    rdoPlaylists.setChecked(true);
                } else if (pageIndex == 2) {
                    rdoArtists.setChecked(true);
                } else if (pageIndex == 3) {
                    rdoAlbums.setChecked(true);
                } else if (pageIndex == 4) {
                    rdoGenres.setChecked(true);
                } else if (pageIndex == 5) {
                    rdoFolders.setChecked(true);
                } else {
                    rdoSongs.setChecked(true);
                }

                Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pageIndex;
                        // The buttons are tested in the same order as above and the first checked
                        // one wins; if none is checked, index 0 (songs) is saved.
                        if (rdoSongs.isChecked()) {
                            pageIndex = 0;
                        } else if (rdoPlaylists.isChecked()){
                            pageIndex = 1;
                        } else if (rdoArtists.isChecked()) {
                            pageIndex = 2;
                        } else if (rdoAlbums.isChecked()) {
                            pageIndex = 3;
                        } else if (rdoGenres.isChecked()){
                            pageIndex = 4;
                        } else if (rdoFolders.isChecked()) {
                            pageIndex = 5;
                        } else {
                            pageIndex = 0;
                        }
                        editor.putInt(PAGE_INDEX, pageIndex);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without writing, so the stored page stays as it
                        // was.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // The button is only found here; onResume sets it up, which runs after onCreateView.
        mPlusOneButton = (PlusOneButton) v.findViewById(R.id.plus_one_button);

        return v;
    }

    //Show color dialog
    private void showDialog(final boolean isBackgroundColor) {
        // The picker starts from the field's current value, which onColorChanged updates, so
        // reopening the dialog shows the latest pick.
        int oldColor;
        if (isBackgroundColor) {
            oldColor = Color.parseColor(bodyColor);
        } else {
            oldColor = Color.parseColor(topMenuColor);
        }
        ColorPickerDialog mDialog = new ColorPickerDialog(getContext(), oldColor);
        mDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // The mask drops the alpha byte and %06X pads to six hex digits: 0xFF336699
                // becomes "#336699", and 0x000000FF becomes "#0000FF". Because alpha is dropped,
                // the saved color is read back as fully opaque.
                String stringColor = String.format("#%06X", (0xFFFFFF & color));
                if (isBackgroundColor) {
                    imgBackgroundColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    editor.putString(THEME_COLOR_BODY, stringColor);
                    editor.commit();
                    // Keeping the field in step means the next showDialog call is seeded with this
                    // color rather than the one loaded at startup.
                    bodyColor = stringColor;
                } else {
                    imgHeaderColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    editor.putString(THEME_COLOR_TOP_MENU, stringColor);
                    editor.commit();
                    // After saving, the host activity is cast to SettingsActivity and its setTheme
                    // is called; the cast throws ClassCastException if the fragment sits in any
                    // other activity.
                    topMenuColor = stringColor;
                    ((SettingsActivity)getActivity()).setTheme();
                }
            }
        });
        mDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        String pkgName = getActivity().getPackageName();
        // The button is set up again on each resume, using a store listing address built from this
        // app's package name.
        mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=" + pkgName, PLUS_ONE_REQUEST_CODE);
    }

    //Check sensor after changing preference in sensor activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 from the sensor click is handled, and resultCode is ignored, so the
        // check runs however the sensor screen was closed; it runs only when the serviceMusic
        // field of G is set.
        if(requestCode == 0){
            if(G.serviceMusic != null) {
                G.serviceMusic.checkSensor();
            }
        }
    }
}
