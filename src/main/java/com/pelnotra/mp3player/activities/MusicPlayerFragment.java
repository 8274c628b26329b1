/*
 * Runs the now-playing screen for a song list handed in through the hosting activity's intent, and
 * drives playback through the shared G.serviceMusic object. onCreateView wires the buttons, seek
 * bar and swipe gestures to the service, then calls init, applies the theme and starts a
 * one-second Handler loop. Each tick calls setupViews, which compares the service's song index
 * with currentPosition and redraws the track info through init when it has moved. isNext sets the
 * slide direction for that redraw. The options menu adds playlist, delete, tag editing, ringtone
 * and share actions on the song the service is currently on.
 */
package com.pelnotra.mp3player.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.OnSwipeTouchListener;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.lazylist.ImageLoader2;
import com.pelnotra.mp3player.models.Song;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * Depends on MusicPlayerActivity as host, because it casts getActivity() to call
 * changeBackgroundColor and changeToolbarTitle.
 */
public class MusicPlayerFragment extends Fragment {

    /**
     * Intent extra key for the parcelable ArrayList of Song read in onCreateView; when it is
     * absent the list is null, and the screen hides its controls and shows no menu.
     */
    public static final String SONGS_LIST = "com.pelnotra.mediaplayer.current_songs";
    /**
     * Intent extra key for the starting index, read with a default of 0; a value of -1 makes init
     * start playback itself.
     */
    public static final String CURRENT_POSITION = "com.pelnotra.mediaplayer.current_position";
    public static final String NEED_RESET = "com.pelnotra.mediaplayer.need_RESET";

    private RelativeLayout layout;
    private CardView cardView;

    private TextView txtSongTitle;
    private TextView txtStart;
    private TextView txtEnd;
    private ImageButton btnPrevious;
    private ImageButton btnPause;
    private ImageButton btnPlay;
    private ImageButton btnNext;
    private ImageButton btnShuffle;
    private ImageButton btnRepeat;

    private SeekBar seekBar;
    private ArrayList<Song> mSongList;
    private ImageLoader2 imageLoader;
    private ImageView imageAlbumArt;
    private MusicMetadataSet src_set;

    /**
     * Custom toast view, inflated once and reused by both the shuffle and repeat toasts; only
     * toastText is rewritten before each show.
     */
    private View toastLayout;
    private TextView toastText;

    /**
     * Loaded from preferences in onCreate and flipped and saved by the animate-effects menu item;
     * init runs animateParallel only when it is true.
     */
    private boolean enableAnimation;
    /**
     * Slide direction for the next track animation; the previous button and a right swipe set it
     * false, and init sets it back to true only after an animation has run.
     */
    private boolean isNext;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Cleared in onCreate and set true whenever the edit-track menu item is handled.
     */
    private boolean needsReset;

    /**
     * Colour strings from preferences, parsed with Color.parseColor in setTheme.
     */
    private String bodyColor;
    private String topMenuColor;

    /**
     * Starts as the index from the intent and then holds the index last drawn; setupViews compares
     * it with the service's index each second to detect a track change.
     */
    private int currentPosition;
    /**
     * Created with the fragment and tied to that thread's looper; it carries only the repeating
     * sendUpdatesToUI runnable.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        needsReset = false;

        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();

        enableAnimation = sp.getBoolean("com.pelnotra.mp3player.animate_effect", true);

        isNext = true;

        int playScreenUsageCount = sp.getInt("com.pelnotra.mp3player.count_usage_play_screen", 0);
        if (playScreenUsageCount == 0) {
            Utilities.showPlayScreenMessage(getActivity());

        }

        playScreenUsageCount++;
        editor.putInt("com.pelnotra.mp3player.count_usage_play_screen", playScreenUsageCount);
        // commit writes synchronously; the same editor is reused later when the animation toggle
        // is saved.
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_player, container, false);

        AdView mAdView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // May be null when the intent carries no list; later code checks for that before drawing
        // or building the menu.
        mSongList = getActivity().getIntent().getParcelableArrayListExtra(SONGS_LIST);
        currentPosition = getActivity().getIntent().getIntExtra(CURRENT_POSITION, 0);

        imageLoader = new ImageLoader2(getActivity().getApplicationContext());

        layout = (RelativeLayout) v.findViewById(R.id.main_layout);
        cardView = (CardView) v.findViewById(R.id.cardView);

        txtSongTitle = (TextView) v.findViewById(R.id.txtSongTitle);

        btnNext = (ImageButton) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    G.serviceMusic.nextSong();
                }

            }
        });

        btnPrevious = (ImageButton) v.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting isNext false here makes the next init, run on the following tick, slide
                // the art in from the left (xOffset -500).
                G.serviceMusic.previousSong();
                isNext = false;
            }
        });

        btnPause = (ImageButton) v.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the visible button at once; setupViews also brings the buttons into line
                // with isPlaying every second.
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                G.serviceMusic.pauseSong();
            }
        });
        // The pause button starts hidden, so play is shown until setupViews sees that playback is
        // running.
        btnPause.setVisibility(View.GONE);

        btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                G.serviceMusic.playSong();
            }
        });

        txtStart = (TextView) v.findViewById(R.id.txtStart);
        txtEnd = (TextView) v.findViewById(R.id.txtEnd);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setupViews calls setProgress every second, which also fires this callback with
                // fromUser false; without the fromUser check each refresh would seek the player to
                // its own position.
                if (G.serviceMusic != null && fromUser) {
                    G.serviceMusic.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        toastLayout = getActivity().getLayoutInflater().inflate(R.layout.toast, (ViewGroup) v.findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastLayout.findViewById(R.id.toastText);

        btnShuffle = (ImageButton) v.findViewById(R.id.btnShuffle);
        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turnShuffleOnOff returns the new state, and that state chooses the toast text.
                boolean isShuffle = G.serviceMusic.turnShuffleOnOff();
                String text;

                if (isShuffle) {
                    text = "Shuffle On";
                } else {
                    text = "Shuffle Off";
                }

                toastText.setText(text);
                // A new Toast is built on each click, centred vertically, with the shared custom
                // view.
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();
            }
        });

        btnRepeat = (ImageButton) v.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays false when no service exists, so the toast then reads Repeat Off.
                boolean isRepeat = false;
                if (G.serviceMusic != null) {
                    isRepeat = G.serviceMusic.turnRepeatOnOff();
                }
                String text;

                if (isRepeat) {
                    text = "Repeat On";
                } else {
                    text = "Repeat Off";
                }

                toastText.setText(text);
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();
            }
        });

        // With no song list, every playback control and time label is hidden; init also draws
        // nothing in that case, so only the empty art and title views remain.
        if (mSongList == null) {
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            btnPrevious.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            txtStart.setVisibility(View.GONE);
            txtEnd.setVisibility(View.GONE);
        }

        imageAlbumArt = (ImageView) v.findViewById(R.id.image_album_art);
        // Gestures on the album art mirror the buttons: a right swipe goes to the previous song, a
        // left swipe goes to the next one, and a tap toggles play and pause.
        imageAlbumArt.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                G.serviceMusic.previousSong();
                isNext = false;
            }

            @Override
            public void onSwipeLeft() {
                if (G.serviceMusic != null) {
                    G.serviceMusic.nextSong();
                }

            }

            @Override
            public void onClick() {

                // The tap checks the player's real state rather than which button is showing, so
                // it toggles correctly even before setupViews has synced the buttons.
                if (G.serviceMusic.isPlaying()) {
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    G.serviceMusic.pauseSong();
                } else {
                    btnPause.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.GONE);
                    G.serviceMusic.playSong();
                }

            }


        });


        // Draws the current track at once instead of waiting one second for the first tick.
        init();
        ((MusicPlayerActivity) getActivity()).changeBackgroundColor();
        setTheme();
        setupHandler();
        return v;
    }

    /**
     * Removing any pending copy first means that repeated calls, from onCreateView and again from
     * onResume, leave exactly one loop running instead of two that each reschedule themselves.
     */
    private void setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

    /**
     * Refreshes the views and reposts itself every 1000 ms until onPause removes it.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            setupViews();
            handler.postDelayed(this, 1000); // 1 seconds
        }
    };

    /**
     * Draws album art, title and artist for the service's current index. Without G.serviceMusic
     * or a song list nothing is drawn. If the index is past the end of the list, nextSong is
     * requested first. If the index is still out of range, nothing is drawn.
     */
    private void init() {
        if (G.serviceMusic != null && mSongList != null) {

            // Example: with 5 songs (indices 0 to 4) and a service index of 5, 4 < 5 is true and
            // nextSong is requested; the -1 check below is then skipped for this call.
            if (mSongList.size() - 1 < G.serviceMusic.getSongPos()) {
                G.serviceMusic.nextSong();

            } else if (currentPosition == -1) {
                // A starting index of -1 means this screen starts playback; currentPosition
                // becomes 0 so that this branch runs only once.
                G.serviceMusic.playSong();
                currentPosition = 0;
            }
            // Reads the index again, because nextSong above may have changed it.
            if (mSongList.size() > G.serviceMusic.getSongPos()) {
                imageLoader.DisplayImage(mSongList.get(G.serviceMusic.getSongPos()).getAlbumImage(), imageAlbumArt);
                txtSongTitle.setText(mSongList.get(G.serviceMusic.getSongPos()).getSongName());
                ((MusicPlayerActivity) getActivity()).changeToolbarTitle(mSongList.get(G.serviceMusic.getSongPos()).getArtist());
                if (enableAnimation) {
                    animateParallel();
                    isNext = true;
                }

            }
        }
    }

    /**
     * Plays three animations together over 1000 ms: the art slides in horizontally from +500 px
     * (isNext) or -500 px while fading from 0 to full alpha, and the title drops in from 200 px
     * above.
     */
    protected void animateParallel() {

        int xOffset;

        if (isNext) {
            xOffset = 500;
        } else {
            xOffset = -500;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(imageAlbumArt, "translationX", xOffset, 0),
                ObjectAnimator.ofFloat(imageAlbumArt, "alpha", 0, 1f),

                ObjectAnimator.ofFloat(txtSongTitle, "translationY", -200, 0)
        );
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    /**
     * Called each tick and from onResume. A changed service index triggers init and is then
     * recorded, so each track is drawn once. After that the time labels and seek bar are updated,
     * and the play and pause buttons are matched to isPlaying.
     */
    public void setupViews() {
        if (G.serviceMusic != null) {

            // Example: currentPosition 2 and service index 3 lead to init drawing song 3 and
            // currentPosition becoming 3; the next tick sees them equal and does not redraw.
            if (currentPosition != G.serviceMusic.getSongPos()) {
                init();
                currentPosition = G.serviceMusic.getSongPos();
            }
            txtStart.setText(Utilities.getDuration(G.serviceMusic.getMediaPosition()));
            txtEnd.setText(Utilities.getDuration(G.serviceMusic.getMediaMax()));
            // setMax comes before setProgress because SeekBar clamps progress to the current max,
            // so a new track's position could otherwise be cut to the old length.
            seekBar.setMax(G.serviceMusic.getMediaMax());
            seekBar.setProgress(G.serviceMusic.getMediaPosition());

            if (G.serviceMusic.isPlaying()) {
                // Visibility is changed only when it disagrees with the player state, so ticks in
                // a steady state touch nothing.
                if (btnPlay.getVisibility() == View.VISIBLE) {
                    btnPause.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.GONE);
                }

            } else {
                if (btnPlay.getVisibility() == View.GONE) {
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (G.serviceMusic != null) {
            if (G.serviceMusic.getSongPos() >= 0 && mSongList != null) {
                if (mSongList.size() > G.serviceMusic.getSongPos()) {
                    ((MusicPlayerActivity) getActivity()).changeToolbarTitle(mSongList.get(G.serviceMusic.getSongPos()).getArtist());
                }
            }

            setupViews();
            setupHandler();
        } else {
            Intent intent = new Intent(getActivity(), Mp3PlayerActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the fragment is paused; onResume starts it again through
        // setupHandler.
        handler.removeCallbacks(sendUpdatesToUI);

    }

    /**
     * Reads the body and top-menu colours plus the gradient flag and seek-bar level from
     * preferences. The background becomes a top-to-bottom gradient of the base colour,
     * getBrightness factor 1.4, factor 1.1 and the base again, or a flat base colour when the
     * gradient is off.
     */
    public void setTheme() {

        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
        topMenuColor = sp.getString("com.pelnotra.mp3player.theme_color_top_menu", getResources().getString(R.string.default_top_menu));

        Float seekBarEffect = sp.getFloat("com.pelnotra.mp3player.theme_color_seek_bar_color_level", 1.5f);
        Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);

        if (enableGradientEffect) {
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(bodyColor), Utilities.getBrightness(bodyColor, 1.4), Utilities.getBrightness(bodyColor, 1.1), Color.parseColor(bodyColor)});

            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(gradient);
            } else {
                layout.setBackground(gradient);
            }
        } else {
            layout.setBackgroundColor(Color.parseColor(bodyColor));
        }

        // The card always uses getBrightness factor 1.2 of the body colour, whatever the gradient
        // setting.
        cardView.setCardBackgroundColor(Utilities.getBrightness(bodyColor, 1.2));

        // The seek bar track and thumb are tinted only on API 21 and later, using the stored level
        // (default 1.5) as the getBrightness factor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.getProgressDrawable().setColorFilter(
                    Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
            seekBar.getThumb().setColorFilter(
                    Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The song actions read the song list, so without it the menu stays empty.
        if (mSongList != null) {
            inflater.inflate(R.menu.menu_playing_options, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        final int selectedPosition = G.serviceMusic.getSongPos();
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                Utilities.addToPlaylist(getActivity(), mSongList, selectedPosition);
                break;
            case R.id.action_animate_effects:
                // The new setting is saved at once, so it also applies the next time the screen is
                // created.
                enableAnimation = !enableAnimation;

                editor.putBoolean("com.pelnotra.mp3player.animate_effect", enableAnimation);
                editor.commit();

                break;
            case R.id.action_delete:

                // Nothing is deleted until YES is pressed. YES removes the media entry by its Uri
                // through the ContentResolver, removes the song from the local list and hands that
                // list to the service.
                final AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                alert.setMessage("Are you sure you want to delete " + mSongList.get(selectedPosition).getSongName());
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ContentResolver contentResolver = getActivity().getContentResolver();
                        contentResolver.delete(mSongList.get(selectedPosition).getSongUri(), null, null);
                        // selectedPosition is an int, so remove deletes by index rather than by
                        // object.
                        mSongList.remove(selectedPosition);
                        G.serviceMusic.setSongList(mSongList);
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                break;


            case R.id.action_edit:

                File src = new File(mSongList.get(selectedPosition).getSongFullPath());
                String artist = mSongList.get(selectedPosition).getArtist();
                // Genre is taken from the file's ID3 tags below; if reading it throws, it stays an
                // empty string.
                String genre = "";
                String album = mSongList.get(selectedPosition).getSongAlbumName();
                String songTitle = mSongList.get(selectedPosition).getSongName();


                try {
                    // If the tags cannot be read, the IOException is caught at the end and no
                    // dialog is shown.
                    MusicMetadataSet src_set = new MyID3().read(src);
                    try {
                        genre = src_set.getSimplified().getGenre();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_edit_track_info);
                    dialog.setTitle("Edit Track Info");
                    dialog.setCancelable(true);

                    Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
                    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                    final EditText editTitle = (EditText) dialog.findViewById(R.id.editTitle);
                    final EditText editArtist = (EditText) dialog.findViewById(R.id.editArtist);
                    final EditText editAlbum = (EditText) dialog.findViewById(R.id.editAlbum);
                    final EditText editGenre = (EditText) dialog.findViewById(R.id.editGenre);

                    editTitle.setText(songTitle);
                    editArtist.setText(artist);
                    editAlbum.setText(album);
                    editGenre.setText(genre);


                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String albumName = editAlbum.getText().toString();
                            String artistName = editArtist.getText().toString();
                            String songTitle = editTitle.getText().toString();
                            String genreName = editGenre.getText().toString();

                            // Builds new tag values from the four edited fields; update writes
                            // them into the file using the metadata set read above.
                            MusicMetadata meta = new MusicMetadata("name");
                            meta.setAlbum(albumName);
                            meta.setArtist(artistName);
                            meta.setSongTitle(songTitle);
                            meta.setGenre(genreName);

                            try {


                                MyID3 myId3 = new MyID3();
                                if (myId3 != null) {
                                    try {
                                        myId3.update(src, src_set, meta);
                                        // The in-memory song, visible title and toolbar change
                                        // only after update returns normally. The media scanner
                                        // then rescans the file so that the media store picks up
                                        // the new tags.
                                        mSongList.get(selectedPosition).setSongName(songTitle);
                                        mSongList.get(selectedPosition).setSongAlbumName(albumName);
                                        mSongList.get(selectedPosition).setArtist(artistName);
                                        txtSongTitle.setText(songTitle);
                                        ((MusicPlayerActivity) getActivity()).changeToolbarTitle(artistName);
                                        MediaScannerConnection.scanFile(getActivity(), new String[]{mSongList.get(selectedPosition).getSongFullPath()}, null,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                                    }
                                                });

                                    } catch (NullPointerException npe) {
                                        Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                                    }
                                }


                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                            } catch (ID3WriteException wex) {
                                wex.printStackTrace();
                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                            }


                            dialog.dismiss();

                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // This is reached whether the dialog was shown, cancelled or never opened because
                // reading failed.
                needsReset = true;

                break;

            case R.id.action_ringtone_cutter:
                // Playback is paused and the buttons swapped before the editor activity opens.
                if (G.serviceMusic.isPlaying()) {
                    btnPause.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    G.serviceMusic.pauseSong();
                }
                // Opens the ringtone editor by explicit class name with the song's file path as
                // data. The extra is always false here, because the action is ACTION_EDIT and not
                // ACTION_GET_CONTENT.
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mSongList.get(selectedPosition).getSongFullPath()));
                intent.putExtra("was_get_content_intent",
                        intent.getAction().equals(Intent.ACTION_GET_CONTENT));
                intent.setClassName(
                        "com.pelnotra.mp3player.bestmusicplayer",
                        "com.pelnotra.mp3player.ringdroid.RingdroidEditActivity");
                startActivity(intent);


                break;
            case R.id.action_set_as_ringtone:
                Utilities.setRingTone(getActivity(), mSongList, selectedPosition);
                break;
            case R.id.action_share_file:

                Uri uri = mSongList.get(selectedPosition).getSongUri();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                getActivity().startActivity(Intent.createChooser(share, "Share File"));

                break;

        }
        // Every action falls through to this, so the result is whatever the superclass returns for
        // the item.
        return super.onOptionsItemSelected(item);
    }


}
