/*
 * Shows one filtered list of the device's audio from the media store and controls playback through
 * a shared music service held in G.serviceMusic. The intent extras read at creation choose one
 * source, tested in the order album, genre, artist, playlist, folder, else all songs. The matching
 * list method queries the media store, reads a missing title or duration from the file itself,
 * drops short tracks, and passes the result to the list adapter and the service. Controls and list
 * taps call into the service, while two broadcast receivers, registered from onResume to onPause,
 * bring position and play state back to the screen. Preferences supply sorting, theming, equalizer
 * levels and a cached upgrade flag that hides ads, and a background billing query refreshes that
 * flag.
 */
package com.pelnotra.mp3player.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.SongListAdapter;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.services.MusicService;
import com.pelnotra.mp3player.util.IabHelper;
import com.pelnotra.mp3player.util.IabResult;
import com.pelnotra.mp3player.util.Inventory;
import com.pelnotra.mp3player.util.Purchase;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * Fragment that several methods treat as hosted by Mp3PlayerActivity: they cast getActivity() to
 * that type, so any other host fails with a ClassCastException at the back button, the options
 * menu or destruction.
 */
@SuppressLint("NewApi")
public class Mp3PlayerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys read in onCreate. Each one selects a different source list, and only one
     * is used because onCreateView and resetWithOptions test them in a fixed order.
     */
    public static final String FOLDER_PATH = "com.pelnotra.mediaplayer.folder_path";
    public static final String SELECTED_SONG_PATH = "com.pelnotra.mediaplayer.selected_song_path";
    public static final String GENRE_ID = "com.pelnotra.mediaplayer.genre_id";
    public static final String GENRES_NAME = "com.pelnotra.mediaplayer.genre_name";
    public static final String ARTIST = "com.pelnotra.mediaplayer.artist";
    public static final String ALBUM_NAME = "com.pelnotra.mediaplayer.album_name";
    public static final String PLAYLIST_ID = "com.pelnotra.mediaplayer.playlist_id";
    public static final String PLAYLIST_NAME = "com.pelnotra.mediaplayer.playlist_name";
    /**
     * Shows playback position in the service's units. Broadcasts set its max and progress, and
     * only changes made by the user are sent back to the service as seeks.
     */
    public SeekBar seekBar;

    /**
     * Stays null until onStart first binds and starts MusicService. A non-null value is also how
     * onDestroy knows there is a binding to undo and a service to stop.
     */
    private Intent playIntent;
    private String albumName;
    /**
     * -1 means no genre filter. The intent default, reset and the changeTo methods all use that
     * value.
     */
    private long genreId;
    private String artist;
    /**
     * -1 means no playlist, and -2 selects the recently added list instead of a media store
     * playlist. Any other value is used as a real playlist id in the playlist members URI.
     */
    private long playlistId;
    private String playlistName;
    private String folderPath;
    private String selectedSongPath;
    private String genreName;
    /**
     * Column name joined to sortingOrder with a space to form the ORDER BY text of most queries,
     * for example "title DESC". listRecentlyAddedSongs overwrites both fields.
     */
    private String sortingOption;
    private String sortingOrder;
    /**
     * Minimum track length in milliseconds. Tracks must be strictly longer, so with the 15 000
     * default a track of exactly 15 seconds is left out.
     */
    private long durationFilter;
    private boolean showAlbumArt;
    private String bodyColor;
    /**
     * When false, the folder view keeps only files directly inside folderPath. When true, it also
     * keeps files in nested folders at any depth.
     */
    private boolean includeSubfolder;
    /**
     * Tab index that the back button hands to the activity: 1 playlist, 2 artist, 3 album, 4
     * genre, 5 folder, and it stays 0 when all songs are shown.
     */
    private int currentTab;
    private ImageButton btnShowAllSongs;
    private ImageButton btnBack;
    private ImageButton btnPause;
    private ImageButton btnPlay;

    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnShuffle;
    private ImageButton btnRepeat;
    private Button btnGetDuration;

    private TextView txtStart;
    private TextView txtEnd;
    private ListView mListSongs;
    private LayoutInflater inflater;

    /**
     * Replaced with a new instance, not just refreshed, by reset and resetWithOptions, so code
     * must not keep a reference to an older adapter.
     */
    private SongListAdapter mAdapterListFile;
    /**
     * List shown in the ListView and also given to the service. Row positions index straight into
     * it and into the service's list, so every removal updates the list, the adapter and the
     * service together.
     */
    private ArrayList<Song> mSongList;

    // Mp3 Metadata
    private MusicMetadataSet src_set;

    // Background
    private CoordinatorLayout layout;

    // Ads
    AdView mAdView;

    // IAP: Has the user Bought the upgrade yet
    private boolean isProUser;

    // Update the FAB Button to reopen the FAB Player
    private FloatingActionButton fab;
    /**
     * Shown to non-upgraded users in place of the floating button. Both open the full-screen
     * player with the same extras and the same request code.
     */
    private ImageButton btnFullScreen;

    // Toast for shuffle and repeat
    private TextView toastText;
    /**
     * Inflated once and reused by every shuffle and repeat toast; only the text of toastText
     * changes between shows.
     */
    private View toastView;

    // Equalizer
    private boolean isEqualizer;
    /**
     * Saved bass boost strength, passed unchanged to BassBoost.setStrength. Zero also leaves the
     * effect disabled.
     */
    private int bassBoostPos;
    /**
     * Saved slider positions on a 0 to 100 scale, one per equalizer band for up to eight bands. 50
     * maps to the middle of the device's level range.
     */
    private int band1Pos, band2Pos, band3Pos, band4Pos, band5Pos, band6Pos, band7Pos, band8Pos;
    /**
     * Created only when the saved equalizer switch is on, and released and nulled in
     * onDestroyView. It stays null when the device refuses to create it.
     */
    private Equalizer equalizer = null;
    /**
     * Number of bands the equalizer reports. Bands past the eighth have no saved position, so the
     * loop gives them a position of 0, which maps to minLevel.
     */
    private int numBands;
    /**
     * Placeholder bounds until onCreateView replaces them with the equalizer's band level range,
     * which Android reports in millibels.
     */
    private int minLevel = 0;
    private int maxLevel = 100;
    private BassBoost bassBoost = null;

    /**
     * Reads the launch extras and preferences into fields once. onCreateView depends on these
     * values, so this must run before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the album name
        Intent fromPrevious = getActivity().getIntent();
        albumName = fromPrevious.getStringExtra(ALBUM_NAME);

        // Get the genre id
        genreName = fromPrevious.getStringExtra(GENRES_NAME);
        // The -1 default matches the "no genre" value that onCreateView tests for.
        genreId = fromPrevious.getLongExtra(GENRE_ID, -1);

        // Get the artist
        artist = fromPrevious.getStringExtra(ARTIST);

        // Get the playlist id
        playlistId = fromPrevious.getLongExtra(PLAYLIST_ID, -1);

        // Get the playlist name
        playlistName = fromPrevious.getStringExtra(PLAYLIST_NAME);

        // Get the current folder
        folderPath = fromPrevious.getStringExtra(FOLDER_PATH);
        // Used only together with folderPath: the named file is started once the folder list is
        // built, but only if the service is already connected.
        selectedSongPath = fromPrevious.getStringExtra(SELECTED_SONG_PATH);

        // Get preferences
        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // resetWithOptions later rereads only the sorting options and the album art switch, and
        // reset rereads only sorting. Every other value here changes only when the fragment is
        // recreated.
        durationFilter = sp.getLong("com.pelnotra.mp3player.duration_filter", 15 * 1000); // 15 seconds default
        showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);
        sortingOption = sp.getString("com.pelnotra.mp3player.sorting_option", MediaStore.Audio.AudioColumns.TITLE);
        sortingOrder = sp.getString("com.pelnotra.mp3player.sorting_order", getResources().getString(R.string.default_sorting_order));
        bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
        includeSubfolder = sp.getBoolean("com.pelnotra.mp3player.include_subfolder", false); // Set default to false
        isEqualizer = sp.getBoolean("com.pelnotra.mp3player.is_equalizer", false);
        bassBoostPos = sp.getInt("com.pelnotra.mp3player.bass_boost", 0);
        // Cached upgrade status written by saveData after a billing query. The screen uses this
        // copy at once instead of waiting for the query to finish.
        isProUser = sp.getBoolean("isProUser", false);

        // Equalizer controller's default position is at the center
        band1Pos = sp.getInt("com.pelnotra.mp3player.band1", 50);
        band2Pos = sp.getInt("com.pelnotra.mp3player.band2", 50);
        band3Pos = sp.getInt("com.pelnotra.mp3player.band3", 50);
        band4Pos = sp.getInt("com.pelnotra.mp3player.band4", 50);
        band5Pos = sp.getInt("com.pelnotra.mp3player.band5", 50);
        band6Pos = sp.getInt("com.pelnotra.mp3player.band6", 50);
        band7Pos = sp.getInt("com.pelnotra.mp3player.band7", 50);
        band8Pos = sp.getInt("com.pelnotra.mp3player.band8", 50);

        // currentTab starts at 0 and is overwritten in onCreateView when a filtered source is
        // chosen.
        numBands = 0;
        currentTab = 0;
    }

    /**
     * Builds the view, applies the saved equalizer settings, wires every control and loads the
     * chosen song list. Most listeners check G.serviceMusic for null because the service
     * connection can arrive after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_mp3_player, container, false);

        // Ads
        mAdView = (AdView) v.findViewById(R.id.adView);
        // An ad is requested before the upgrade status is checked; showHideAds later only hides or
        // shows the ad view.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        layout = (CoordinatorLayout) v.findViewById(R.id.main_layout);

        // Effects are built here, not in onCreate, because onDestroyView releases them, so each
        // new view gets its own instances.
        if (isEqualizer) {

            try {
                // Priority 0 on audio session 0. If construction throws, the exception is
                // swallowed, equalizer stays null and the whole block below is skipped.
                equalizer = new Equalizer(0, 0);
            } catch (RuntimeException e) {
                // The equalizer may be unavailable on this device
            }

            if (equalizer != null) {

                equalizer.setEnabled(isEqualizer);
                numBands = equalizer.getNumberOfBands();

                // The range is read before the loop because each saved 0 to 100 position is scaled
                // into it.
                final short[] levelRange = equalizer.getBandLevelRange();
                minLevel = levelRange[0];
                maxLevel = levelRange[1];

                // Bass Boost
                bassBoost = new BassBoost(0, 0);
                if (bassBoost != null) {
                    // A saved strength of zero keeps bass boost off. Any positive value enables it
                    // before the strength is applied.
                    bassBoost.setEnabled(bassBoostPos > 0);
                    try {
                        bassBoost.setStrength((short) bassBoostPos);
                    } catch (UnsupportedOperationException e) {
                        // Bass boost strength is not supported on this device
                    }
                }

                // Map each saved band position (0-100) to the equalizer's level range
                for (int i = 0; i < numBands; i++) {

                    // Picks the saved position for band i. Indexes 8 and above match no branch and
                    // keep 0.
                    int num = 0;
                    if (i == 0) num = band1Pos;
                    if (i == 1) num = band2Pos;
                    if (i == 2) num = band3Pos;
                    if (i == 3) num = band4Pos;
                    if (i == 4) num = band5Pos;
                    if (i == 5) num = band6Pos;
                    if (i == 6) num = band7Pos;
                    if (i == 7) num = band8Pos;

                    // Linear scaling from 0 to 100 into the device range. For example, with a
                    // range of -1500 to 1500, position 75 gives -1500 + 3000*75/100 = 750, and
                    // position 50 gives 0. Integer division drops any remainder.
                    int newLevel = (minLevel + (((maxLevel - minLevel) * num) / 100));

                    try {
                        // Each band is set on its own. A device that rejects a level leaves that
                        // band as it was, and the loop moves on to the next band.
                        equalizer.setBandLevel((short) i, (short) newLevel);
                    } catch (UnsupportedOperationException e) {
                        // Setting the band level is not supported on this device
                    }
                }
            }

        }

        // Both navigation buttons are hidden only on the all-songs path below. Filtered views
        // leave them visible.
        btnShowAllSongs = (ImageButton) v.findViewById(R.id.btnShowAllSongs);
        btnBack = (ImageButton) v.findViewById(R.id.btnBack);
        // ListView
        mListSongs = (ListView) v.findViewById(R.id.list_songs);
        // Short taps go to onItemClick. Long presses open the per-song action menu defined below.
        mListSongs.setOnItemClickListener(this);
        mListSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {

                // Captured when the long press happens. Every menu action and dialog indexes
                // mSongList with it, so the list must not change while the menu or a dialog is
                // open.
                final int selectedPosition = position;
                PopupMenu popup = new PopupMenu(parent.getContext(), view);

                // Inflate the menu from xml
                popup.getMenuInflater().inflate(R.menu.menu_list_options, popup.getMenu());

                // Inside a real playlist offer removal, otherwise offer adding to a playlist
                if (playlistId != -1 && playlistId != -2) {
                    popup.getMenu().removeItem(R.id.action_add_to_playlist);
                } else {
                    // Reached for -1 and for the recently added list (-2). Neither is a real
                    // playlist with member rows to remove, so they are offered adding instead.
                    popup.getMenu().removeItem(R.id.action_remove_from_playlist);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.action_delete:
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                                // The song name is read when the confirmation is built; the
                                // deletion itself happens only on YES.
                                alert.setMessage("Are you sure you want to delete " + mSongList.get(selectedPosition).getSongName());
                                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        ContentResolver contentResolver = getActivity().getContentResolver();

                                        // Deletes the media store row behind the song's content
                                        // URI first. The list, adapter and service are then
                                        // trimmed so that positions stay aligned.
                                        contentResolver.delete(mSongList.get(selectedPosition).getSongUri(), null, null);
                                        mSongList.remove(selectedPosition);
                                        mAdapterListFile.notifyDataSetChanged();
                                        // The service gets the trimmed list so its positions match
                                        // the visible rows again.
                                        G.serviceMusic.setSongList(mSongList);

                                        dialog.dismiss();
                                    }
                                });

                                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                alert.show();

                                break;

                            case R.id.action_ringtone_cutter:

                                // Launch the editor to cut the song
                                if (G.serviceMusic.isPlaying()) {
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    G.serviceMusic.pauseSong();
                                }

                                // The editor gets a URI parsed from the file path, not the media
                                // store content URI.
                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mSongList.get(selectedPosition).getSongFullPath()));
                                // The action was set to ACTION_EDIT just above, so this extra is
                                // always false.
                                intent.putExtra("was_get_content_intent",
                                        intent.getAction().equals(Intent.ACTION_GET_CONTENT));
                                // Targets the editor activity by explicit package and class name
                                // instead of letting the system choose a handler.
                                intent.setClassName("com.pelnotra.mp3player.bestmusicplayer", "com.pelnotra.mp3player.ringdroid.RingdroidEditActivity");

                                startActivity(intent);

                                break;

                            case R.id.action_set_as_ringtone:

                                // Utilities.setRingTone receives the whole list and the captured
                                // position rather than a single song.
                                Utilities.setRingTone(getActivity(), mSongList, selectedPosition);

                                break;

                            case R.id.action_share_file:
                                // Shares the media store content URI, not the file path, as an
                                // audio stream through the system chooser.
                                Uri uri = mSongList.get(selectedPosition).getSongUri();
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("audio/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                getActivity().startActivity(Intent.createChooser(share, "Share File"));
                                break;

                            case R.id.action_edit:

                                // Tag editing works on the file on disk. Title, artist and album
                                // are prefilled from the list entry, and genre is prefilled from
                                // the file's own tags.
                                File src = new File(mSongList.get(selectedPosition).getSongFullPath());

                                String artist = mSongList.get(selectedPosition).getArtist();
                                String genre = "";
                                String album = mSongList.get(selectedPosition).getSongAlbumName();
                                String songTitle = mSongList.get(selectedPosition).getSongName();


                                try {

                                    // Read the metadata file
                                    MyID3 id3 = new MyID3();
                                    // This local set shadows the field of the same name. It is the
                                    // set the OK handler captures and later passes to update.
                                    MusicMetadataSet src_set = id3.read(src);

                                    // Get the genre
                                    try {
                                        // Genre is best effort: if reading it throws, the dialog
                                        // shows the empty string it started with.
                                        genre = src_set.getSimplified().getGenre();
                                    } catch (Exception e) {
                                        // Catch if the song has no genre name
                                        e.printStackTrace();
                                    }

                                    // Show a pop-up window
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.setContentView(R.layout.dialog_edit_track_info);
                                    dialog.setTitle("Edit Track Info");
                                    dialog.setCancelable(true);

                                    // These views come from the dialog's own layout, so the
                                    // lookups must follow setContentView.
                                    Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
                                    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                                    final EditText editTitle = (EditText) dialog.findViewById(R.id.editTitle);
                                    final EditText editArtist = (EditText) dialog.findViewById(R.id.editArtist);
                                    final EditText editAlbum = (EditText) dialog.findViewById(R.id.editAlbum);
                                    final EditText editGenre = (EditText) dialog.findViewById(R.id.editGenre);

                                    // Set the default values
                                    editTitle.setText(songTitle);
                                    editArtist.setText(artist);
                                    editAlbum.setText(album);
                                    editGenre.setText(genre);

                                    btnOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Text is read when OK is pressed, so edits made in
                                            // the dialog replace the prefilled values.
                                            String albumName = editAlbum.getText().toString();
                                            String artistName = editArtist.getText().toString();
                                            String songTitle = editTitle.getText().toString();
                                            String genreName = editGenre.getText().toString();

                                            // Create the metadata
                                            MusicMetadata meta = new MusicMetadata("name");
                                            meta.setAlbum(albumName);
                                            meta.setArtist(artistName);
                                            meta.setSongTitle(songTitle);
                                            meta.setGenre(genreName);

                                            try {

                                                MyID3 myId3 = new MyID3();

                                                if (myId3 != null)

                                                try {

                                                // Writes the tags back into the same file, using the
                                                // metadata set read when the dialog opened.
                                                myId3.update(src, src_set, meta);

                                                // Update the GUI
                                                mSongList.get(selectedPosition).setSongName(songTitle);
                                                // The list entry changes only after update returns
                                                // without throwing, so a failed write leaves the row
                                                // as it was.
                                                mSongList.get(selectedPosition).setSongAlbumName(albumName);
                                                mSongList.get(selectedPosition).setArtist(artistName);
                                                // The row is refreshed at once. The media scanner
                                                // call below then rereads the file so that later
                                                // media store queries return the edited tags; its
                                                // callback only logs.
                                                mAdapterListFile.notifyDataSetChanged();

                                                // Scan the new song
                                                MediaScannerConnection.scanFile(getActivity(),
                                                        new String[]{mSongList.get(selectedPosition).getSongFullPath()},
                                                        null,
                                                        new MediaScannerConnection.OnScanCompletedListener() {
                                                            @Override
                                                            public void onScanCompleted(String path, Uri uri) {
                                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                                            }
                                                        });

                                                } catch (NullPointerException e) {
                                                    Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                                                }


                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                                            } catch (ID3WriteException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Could not save the track info", Toast.LENGTH_LONG).show();
                                            }

                                            // The dialog closes whether the write succeeded or
                                            // failed; a failure is reported only by the toast.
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
                                } catch (IOException e) {
                                    // Catch the reading mp3 metadata exception
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.action_remove_from_playlist:
                                ContentResolver contentResolver = getActivity().getContentResolver();
                                // The song id in a playlist view comes from the AUDIO_ID column
                                // (see listAllSongsByPlaylistId), so removal targets the track
                                // itself, not the member row.
                                int songId = mSongList.get(selectedPosition).getSongId();
                                Playlist.removeFromPlaylist(contentResolver, songId, playlistId);
                                // Same trimming as for delete, keeping the list, the adapter and
                                // the service in step.
                                mSongList.remove(selectedPosition);
                                mAdapterListFile.notifyDataSetChanged();
                                G.serviceMusic.setSongList(mSongList);
                                break;
                            case R.id.action_add_to_playlist:
                                // The list and the captured position are handed to
                                // Utilities.addToPlaylist.
                                Utilities.addToPlaylist(getActivity(), mSongList, selectedPosition);
                                break;
                            default:
                                break;
                        }
                        // Every menu item, handled or not, reports the click as consumed.
                        return true;
                    }
                });

                popup.show();

                // Returning true consumes the long press, so a normal item click does not follow
                // it.
                return true;
            }
        });

        // Pause and play share one spot: each handler hides itself and shows the other before
        // calling the service.
        btnPause = (ImageButton) v.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (G.serviceMusic != null) G.serviceMusic.pauseSong();
            }
        });
        // Starts in the stopped look; onResume and the broadcasts correct it once the service
        // reports its state.
        btnPause.setVisibility(View.GONE);

        btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                if (G.serviceMusic != null) G.serviceMusic.playSong();
            }
        });

        // An empty list first, so the adapter has something to bind. The real list is assigned
        // below and handed over with setSongsList.
        mSongList = new ArrayList<>();

        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);

        // Load particular songs based on what was pressed in the home screen
        if (albumName != null && !albumName.isEmpty()) {
            // Only the first match in the order album, genre, artist, playlist, folder is used
            // when several extras are set. Each branch also records the tab the back button
            // returns to.
            mSongList = listAllSongsByAlbum(albumName);
            currentTab = 3;
        } else if (genreId != -1) {
            mSongList = listAllSongsByGenreId(genreId);
            currentTab = 4;
        } else if (artist != null && !artist.isEmpty()) {
            mSongList = listAllSongsByArtist(artist);
            currentTab = 2;
        } else if (playlistId != -1) {
            // -2 is the recently added view. It still counts as tab 1 along with the playlists.
            if (playlistId == -2) {
                mSongList = listRecentlyAddedSongs();
            } else {
                mSongList = listAllSongsByPlaylistId(playlistId);
            }
            currentTab = 1;
        } else if (folderPath != null && !folderPath.isEmpty()) {
            mSongList = listAllSongsByFolderPath(folderPath);
            currentTab = 5;
        } else {
            // With no filter the back and show-all buttons have nowhere to go, so they are hidden.
            btnShowAllSongs.setVisibility(View.GONE);
            btnBack.setVisibility(View.GONE);
            mSongList = listAllSongs();
        }

        // Asks the activity to switch to the tab the current filter came from.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Mp3PlayerActivity) getActivity()).setCurrentTab(currentTab);
            }
        });

        btnShowAllSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // Gives the adapter the final list; it was created with the empty placeholder above.
        mAdapterListFile.setSongsList(mSongList);

        // Auto-play needs the folder list already built and the service already connected. On a
        // first launch G.serviceMusic may still be null, and then nothing starts.
        if (folderPath != null && !folderPath.isEmpty()
                && selectedSongPath != null && !selectedSongPath.isEmpty() && G.serviceMusic != null) {
            playSelectedSong(selectedSongPath);
        }

        btnNext = (ImageButton) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous are left to the service, which holds the current position. The
                // buttons do nothing until it is connected.
                if (G.serviceMusic != null) G.serviceMusic.nextSong();
            }
        });

        btnPrevious = (ImageButton) v.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) G.serviceMusic.previousSong();
            }
        });

        btnFullScreen = (ImageButton) v.findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                // The whole list travels as a Serializable extra, so every Song must serialize for
                // the launch to work.
                intent.putExtra("com.pelnotra.mediaplayer.current_songs", mSongList);
                intent.putExtra("com.pelnotra.mediaplayer.current_position", mAdapterListFile.getSelectedPosition());
                // Request code 2 makes onActivityResult reload the list if the player's song count
                // no longer matches the rows.
                startActivityForResult(intent, 2);

            }
        });

        // FAB Button to show the FAB Activity
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // Same launch as the full-screen button; showHideAds decides which of the two is visible.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                intent.putExtra("com.pelnotra.mediaplayer.current_songs", mSongList);
                intent.putExtra("com.pelnotra.mediaplayer.current_position", mAdapterListFile.getSelectedPosition());
                startActivityForResult(intent, 2);
            }
        });

        // Check if the user has already paid or not
        // If the user has paid, we hide the ads
        // Otherwise show the ads
        checkIAP();
        // Runs before the billing query can answer, so it uses the isProUser value cached from
        // preferences. checkUpgrade applies a newer stored value later.
        showHideAds();

        // Text
        txtStart = (TextView) v.findViewById(R.id.txtStart);
        // setTheme, called just below, tints seekBar, fab, the background layout and the adapter,
        // so all four must be assigned before it runs.
        txtEnd = (TextView) v.findViewById(R.id.txtEnd);

        // Seeker
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        // Update color
        setTheme();

        // Only drags by the user seek the service. Progress set from broadcasts arrives with
        // fromUser false and is ignored, so updates do not loop back as seeks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (G.serviceMusic != null && fromUser) G.serviceMusic.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // For shuffle and repeat
        toastView = getActivity().getLayoutInflater().inflate(R.layout.toast,
                (ViewGroup) v.findViewById(R.id.toast_layout_root));
        // Shuffle and repeat change only this text view before showing the shared toast view.
        toastText = (TextView) toastView.findViewById(R.id.toastText);

        // Shuffle Button
        btnShuffle = (ImageButton) v.findViewById(R.id.btnShuffle);
        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text;
                boolean isShuffle = false;
                // The service's return value picks the message. With no service connected, the
                // toast reads Shuffle Off and nothing is toggled.
                if (G.serviceMusic != null) isShuffle = G.serviceMusic.turnShuffleOnOff();

                if (isShuffle) text = "Shuffle On";
                else text = "Shuffle Off";

                toastText.setText(text);
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
            }
        });

        // Repeat Button
        btnRepeat = (ImageButton) v.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text;
                boolean isRepeat = false;
                // Same pattern as shuffle: the service's result picks the text, and with no
                // service the toast reads Repeat Off.
                if (G.serviceMusic != null) isRepeat = G.serviceMusic.turnRepeatOnOff();

                if (isRepeat) text = "Repeat On";
                else text = "Repeat Off";

                toastText.setText(text);
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
            }
        });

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

        return v;
    }

    /* Debugging */
    static final String TAG = "IAP";
    /**
     * Product id looked up in the inventory to decide the upgrade status.
     */
    static final String SKU_PRO_USER = "1";

    /* (arbitrary) request code for the purchase flow */
    static final int RC_REQUEST = 10001;

    String base64EncodedPublicKey;

    // Helper that handles the communication between the app and Google Play
    IabHelper mHelper;

    // Listener called when the inventory query is completed
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the inventory query ends. An early return on disposal or failure leaves
        // isProUser and the stored flag unchanged.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // Does the user own the upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PRO_USER);
            // Ownership of SKU_PRO_USER, passed through verifyDeveloperPayload, sets the flag. A
            // missing purchase sets it to false.
            isProUser = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

            Log.d(TAG, "User is " + (isProUser ? "PREMIUM" : "NOT PREMIUM"));

            // Store the result in the shared preferences
            saveData();
        }
    };

    /**
     * Publishes the bound service through the static G.serviceMusic and passes it mSongList as it
     * is at connection time, so a list rebuilt before the connection still reaches the service.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes MusicService returns its own PlayerBinder from onBind.
            MusicService.PlayerBinder binder = (MusicService.PlayerBinder) service;
            //get service
            G.serviceMusic = binder.getService();
            //pass list
            G.serviceMusic.setSongList(mSongList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // Check if the user has paid
    public void checkIAP() {

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Creates a new helper on each call. Setup and the inventory query finish on callbacks
        // after this method returns, and both callbacks stop early once mHelper is null.
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        // Enable debug logging
        mHelper.enableDebugLogging(true);

        // Start the setup asynchronously; the inventory is queried once setup succeeds
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failed setup ends silently, and isProUser keeps its cached value.
                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Query the user's inventory to find out what they own
                try {
                    // Only one asynchronous billing operation may run at a time. A clash is shown
                    // to the user in an alert through complain.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    // The developer payload is not checked; every purchase is accepted
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Upgraded users get no ad and the floating player button; others see the ad and the
     * full-screen button instead. The two launchers are never visible at the same time.
     */
    private void showHideAds() {

        // IAP: If the user has paid already, hide the Adview
        if (isProUser) {
            mAdView.setVisibility(View.GONE);
            btnFullScreen.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            btnFullScreen.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Rereads the stored flag, which the inventory listener may have updated since onCreate, and
     * reapplies it to the views.
     */
    public void checkUpgrade() {

        // Check whether or not the user has paid
        isProUser = sp.getBoolean("isProUser", false);
        showHideAds();

    }

    void setWaitScreen(boolean set) {
    }

    /**
     * Prefixes the message with "Error: " and shows it in a dialog.
     */
    void complain(String message) {
        alert("Error: " + message);
    }

    /**
     * A single OK button with no listener, so pressing it only closes the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    // Store the user's upgrade status in the shared preferences
    void saveData() {
        // commit writes synchronously, so the flag is stored before the log line runs.
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("isProUser", isProUser);
        spe.commit();
        Log.d(TAG, "Saved data: Fragment isProUser = " + String.valueOf(isProUser));
    }

    /**
     * Finds the first entry whose path matches, ignoring case, and starts that index. No match
     * leaves playback and the buttons untouched. It calls G.serviceMusic directly, so both callers
     * check it for null first.
     */
    private void playSelectedSong(String selectedSongPath) {

        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getSongFullPath().equalsIgnoreCase(selectedSongPath)) {
                // The list is pushed before the selection so the index refers to the same list the
                // service plays from.
                G.serviceMusic.setSongList(mSongList);
                G.serviceMusic.setSelectedSong(i, MusicService.NOTIFICATION_ID);
                mAdapterListFile.setSelectedPosition(i);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Reads the body color fresh from preferences, so calling it again after a settings change
     * retints the fab, background, seek bar and list rows.
     */
    public void setTheme() {

        final SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));

        // Update fab to be one step brighter than the theme
        fab.setBackgroundTintList(ColorStateList.valueOf(Utilities.getBrightness(bodyColor, 1.5)));

        // Change the SeekBar color
        Float seekBarEffect = sp.getFloat("com.pelnotra.mp3player.theme_color_seek_bar_color_level", 1.5f);

        // Change the background gradient effects
        Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);
        // seekBarEffect, read just above with a 1.5 default, is the brightness factor for the seek
        // bar tint below. The gradient switch defaults to on and uses four stops from top to
        // bottom: the body color, factor 1.4, factor 1.1, then the body color again.
        if (enableGradientEffect) {

            // Update the background
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            Color.parseColor(bodyColor),
                            Utilities.getBrightness(bodyColor, 1.4),
                            Utilities.getBrightness(bodyColor, 1.1),
                            Color.parseColor(bodyColor)
                    });

            // setBackground is only available from JellyBean on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(gradient);
            } else {
                layout.setBackground(gradient);
            }

        } else {
            layout.setBackgroundColor(Color.parseColor(bodyColor));
        }

        // Seek bar tinting applies only on Lollipop and later; older devices keep their default
        // seek bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.getProgressDrawable().setColorFilter(Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
            seekBar.getThumb().setColorFilter(Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
        }

        // The rows take the new color too. The adapter is refreshed here, not replaced.
        mAdapterListFile.changeBodyColor(bodyColor);
        mAdapterListFile.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Lists the members of one genre through the genre members URI, in the saved sort order. Each
     * row becomes a Song, reads the file when the title or duration comes back empty, and is kept
     * only if it is longer than durationFilter.
     */
    public ArrayList<Song> listAllSongsByGenreId(long genreID) {
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };

        // The ORDER BY text is the saved column and direction joined by a space.
        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    Song song = new Song();

                    // The title is cut at its first dot, so "Intro.Live" becomes "Intro". A title
                    // such as ".x" gives an empty first part, and a title made only of dots gives
                    // no parts; both leave title empty and trigger the file lookup below.
                    String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                    String title = "";
                    if (res.length > 0) {
                        title = res[0];
                    }

                    song.setSongFullPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                    song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                    song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                    song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    song.setSongUri(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                    String duration = String.valueOf(Utilities.getDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));

                    // Fix for some songs that don't show the time or the title
                    // If that's the case, we will need to retrieve the metadata
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));

                    // Runs when the store reports a zero-length time or the title came out empty.
                    // It reads the duration and title from the file itself.
                    if (duration.equals("00:00") || title == null || title.isEmpty()) {

                        try {

                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(fullPath);

                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // If the file has no duration, parseLong throws, and the catch keeps
                            // the values already computed, including the truncated title. Both are
                            // replaced only when the parse succeeds.
                            durationLong = Long.parseLong(durationStr);
                            duration = String.valueOf(Utilities.getDuration(durationLong));
                            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            mmr.release();

                        } catch (Exception e) {
                            // If the file is not supported, just ignore it
                        }

                    }

                    song.setSongDuration(duration);
                    song.setSongName(title);

                    // A missing or empty album id leaves 0, which is stored on the song and used
                    // for the art lookup.
                    long albumID = 0;

                    int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                    String thisAlbumArt = cursor.getString(column);
                    if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                        albumID = Long.parseLong(thisAlbumArt);
                    song.setAlbumID(albumID);

                    // Strict comparison: with the 15 000 ms default, a track of exactly 15 000 ms
                    // is dropped. Dropped rows never trigger an album art lookup.
                    if (durationLong > durationFilter) {

                        // Album art is looked up only when the preference is on. Otherwise the
                        // image is set to the empty string, and so is it when the lookup throws
                        // NumberFormatException.
                        if (showAlbumArt) {
                            try {
                                song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                            } catch (NumberFormatException e) {
                                song.setAlbumImage("");
                            }
                        } else {
                            song.setAlbumImage("");
                        }

                        songList.add(song);
                    }

                } while (cursor.moveToNext());

            }

            cursor.close();
        }

        return songList;
    }

    /**
     * Reads every audio row sorted by album and keeps exact, case-sensitive album name matches.
     * The saved sorting option is not applied here, so the songs come back in album order, and the
     * filtering in Java reads every row on the device.
     */
    public ArrayList<Song> listAllSongsByAlbum(String albumName) {
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };
        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, MediaStore.Audio.AudioColumns.ALBUM);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    // Rows with a null album are skipped before equals is called. The comparison
                    // is exact, so "Hits" does not match "hits".
                    if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)) != null && (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)).equals(albumName))) {
                        Song song = new Song();

                        String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                        String title = "";
                        if (res.length > 0) {
                            title = res[0];
                        }

                        song.setSongFullPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                        song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                        song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        song.setSongUri(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                        String duration = String.valueOf(Utilities.getDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));

                        // Fix for some songs that don't show the time or the title
                        // If that's the case, we will need to retrieve the metadata
                        String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));

                        if (duration.equals("00:00") || title == null || title.isEmpty()) {

                            try {

                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(fullPath);

                                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                durationLong = Long.parseLong(durationStr);
                                duration = String.valueOf(Utilities.getDuration(durationLong));
                                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                mmr.release();

                            } catch (Exception e) {
                                // If the file is not supported, just ignore it
                            }

                        }

                        song.setSongDuration(duration);
                        song.setSongName(title);

                        long albumID = 0;

                        int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        String thisAlbumArt = cursor.getString(column);
                        if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                            albumID = Long.parseLong(thisAlbumArt);
                        song.setAlbumID(albumID);

                        if (durationLong > durationFilter) {

                            if (showAlbumArt) {
                                try {
                                    song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                                } catch (NumberFormatException e) {
                                    song.setAlbumImage("");
                                }
                            } else {
                                song.setAlbumImage("");
                            }

                            songList.add(song);
                        }

                    }

                } while (cursor.moveToNext());

            }

            cursor.close();
        }

        return songList;
    }

    /**
     * Reads every audio row in the saved order and keeps exact artist matches. The Song object is
     * built only after the duration filter passes.
     */
    public ArrayList<Song> listAllSongsByArtist(String artist) {
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };

        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {

                    // Rows with a null artist are skipped. Matching is exact and case-sensitive
                    // against the artist passed in, not against the field.
                    if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)) != null && (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)).equals(artist))) {
                        String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");

                        String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                        String duration = String.valueOf(Utilities.getDuration(durationLong));
                        String title = "";

                        if (res.length > 0) {
                            title = res[0];
                        }

                        if (duration.equals("00:00") || title == null || title.isEmpty()) {
                            try {
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                mmr.setDataSource(fullPath);

                                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                durationLong = Long.parseLong(durationStr);
                                duration = String.valueOf(Utilities.getDuration(durationLong));
                                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                mmr.release();

                            } catch (Exception e) {
                                // If the file is not supported, just ignore it
                            }
                        }

                        // Only tracks past the filter become Song objects, so short files cost no
                        // object and no album art lookup.
                        if (durationLong > durationFilter) {

                            Song song = new Song();
                            song.setSongName(title);
                            song.setSongFullPath(fullPath);
                            song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                            song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                            song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                            song.setSongUri(ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                            song.setSongDuration(duration);

                            long albumID = 0;

                            int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                            String thisAlbumArt = cursor.getString(column);
                            if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                                albumID = Long.parseLong(thisAlbumArt);
                            song.setAlbumID(albumID);

                            if (showAlbumArt) {
                                try {
                                    song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                                } catch (NumberFormatException e) {
                                    song.setAlbumImage("");
                                }
                            } else {
                                song.setAlbumImage("");
                            }

                            songList.add(song);

                        }
                    }


                } while (cursor.moveToNext());

            }

            cursor.close();
        }

        return songList;
    }

    /**
     * Reads the members of one playlist in the saved order. Rows in the members table have ids of
     * their own, so the song id and content URI come from AUDIO_ID, which identifies the audio row
     * itself.
     */
    public ArrayList<Song> listAllSongsByPlaylistId(long playlistId) {
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };

        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Song song = new Song();

                    String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                    String title = "";
                    if (res.length > 0) {
                        title = res[0];
                    }

                    song.setSongFullPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                    // AUDIO_ID, not the member row id, so delete and removeFromPlaylist address
                    // the real track.
                    song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                    song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                    song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    song.setSongUri(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID))));
                    String duration = String.valueOf(Utilities.getDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));

                    // Fix for some songs that don't show the time or the title
                    // If that's the case, we will need to retrieve the metadata
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));

                    if (duration.equals("00:00") || title == null || title.isEmpty()) {

                        try {

                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(fullPath);

                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationLong = Long.parseLong(durationStr);
                            duration = String.valueOf(Utilities.getDuration(durationLong));
                            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            mmr.release();

                        } catch (Exception e) {
                            // If the file is not supported, just ignore it
                        }

                    }

                    song.setSongDuration(duration);
                    song.setSongName(title);

                    long albumID = 0;

                    int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                    String thisAlbumArt = cursor.getString(column);

                    if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                        albumID = Long.parseLong(thisAlbumArt);

                    song.setAlbumID(albumID);

                    if (durationLong > durationFilter) {

                        if (showAlbumArt) {
                            try {
                                song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                            } catch (NumberFormatException e) {
                                song.setAlbumImage("");
                            }
                        } else {
                            song.setAlbumImage("");
                        }

                        songList.add(song);
                    }

                } while (cursor.moveToNext());

            }

            cursor.close();
        }

        return songList;
    }

    /**
     * Every audio row in the saved order, filtered only by duration. onCreateView uses it when no
     * source extra is set, and reset uses it to show all songs again.
     */
    public ArrayList<Song> listAllSongs() {

        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };

        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                    String duration = String.valueOf(Utilities.getDuration(durationLong));
                    String title = "";

                    if (res.length > 0) {
                        title = res[0];
                    }

                    if (duration.equals("00:00") || title == null || title.isEmpty()) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {

                            mmr.setDataSource(fullPath);

                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationLong = Long.parseLong(durationStr);
                            duration = String.valueOf(Utilities.getDuration(durationLong));
                            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            mmr.release();

                        } catch (Exception e) {
                            // If the file is not supported, just ignore it
                        }

                    }

                    if (durationLong > durationFilter) {

                        Song song = new Song();
                        song.setSongName(title);
                        song.setSongFullPath(fullPath);
                        song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                        song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        song.setSongUri(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                        song.setSongDuration(duration);

                        long albumID = 0;
                        int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        String thisAlbumArt = cursor.getString(column);

                        if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                            albumID = Long.parseLong(thisAlbumArt);

                        song.setAlbumID(albumID);

                        if (showAlbumArt) {
                            try {
                                song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                            } catch (NumberFormatException e) {
                                song.setAlbumImage("");
                            }
                        } else {
                            // If user chooses not to show the Album Art
                            // Set it to blank string
                            song.setAlbumImage("");
                        }

                        songList.add(song);
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        return songList;
    }

    /**
     * Reads all audio and keeps files under folderPath by matching the path prefix.
     * includeSubfolder decides whether files in nested folders count.
     */
    public ArrayList<Song> listAllSongsByFolderPath(String folderPath) {

        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };
        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));

                    // Rows without a path are skipped before the prefix test.
                    if (fullPath != null && !fullPath.isEmpty()) {
                        // The added slash keeps a sibling folder such as "/music2" from matching
                        // the folder "/music".
                        if (fullPath.startsWith(folderPath + "/")) {

                            // Two parts means the file sits directly in the folder
                            String noRoot = fullPath.substring(folderPath.length());
                            // noRoot keeps its leading slash, so split puts an empty string first:
                            // "/a.mp3" gives ["", "a.mp3"], 2 parts, and "/sub/a.mp3" gives 3
                            // parts.
                            String[] parts = noRoot.split("/");

                            // With includeSubfolder, any length of 2 or more passes, so direct and
                            // nested files are both listed.
                            if (parts.length == 2 || (includeSubfolder && parts.length >= 2)) {
                                Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                                String duration = String.valueOf(Utilities.getDuration(durationLong));
                                String title = "";

                                if (res.length > 0) {
                                    title = res[0];
                                }

                                if (duration.equals("00:00") || title == null || title.isEmpty()) {
                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                    try {

                                        mmr.setDataSource(fullPath);

                                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        durationLong = Long.parseLong(durationStr);
                                        duration = String.valueOf(Utilities.getDuration(durationLong));
                                        title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                        mmr.release();

                                    } catch (Exception e) {
                                        // If the file is not supported, just ignore it
                                    }

                                }

                                if (durationLong > durationFilter) {
                                    Song song = new Song();
                                    song.setSongName(title);
                                    song.setSongFullPath(fullPath);
                                    song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                                    song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                                    song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                                    song.setSongUri(ContentUris.withAppendedId(
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                                    song.setSongDuration(duration);

                                    long albumID = 0;
                                    int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                                    String thisAlbumArt = cursor.getString(column);

                                    if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                                        albumID = Long.parseLong(thisAlbumArt);

                                    song.setAlbumID(albumID);

                                    if (showAlbumArt) {
                                        try {
                                            song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                                        } catch (NumberFormatException e) {
                                            song.setAlbumImage("");
                                        }
                                    } else {
                                        // If user chooses not to show the Album Art
                                        // Set it to blank string
                                        song.setAlbumImage("");
                                    }

                                    songList.add(song);
                                }
                            }

                        }
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        return songList;
    }

    /**
     * Lists audio newest first by date added, applies the duration filter, and stops once the list
     * grows past 200 entries.
     */
    public ArrayList<Song> listRecentlyAddedSongs() {

        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();

        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };

        // These assignments overwrite the fields, so later queries keep the date-added descending
        // order until resetWithOptions or reset reread the preferences.
        sortingOption = MediaStore.Audio.AudioColumns.DATE_ADDED;
        sortingOrder = "DESC";

        Cursor cursor = musicResolver.query(allSongsUri, projection, null, null, sortingOption + " " + sortingOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    String[] res = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)).split("\\.");
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));

                    Long durationLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                    String duration = String.valueOf(Utilities.getDuration(durationLong));

                    String title = "";
                    if (res.length > 0) {
                        title = res[0];
                    }

                    if (duration.equals("00:00") || title == null || title.isEmpty()) {

                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {

                            mmr.setDataSource(fullPath);

                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationLong = Long.parseLong(durationStr);
                            duration = String.valueOf(Utilities.getDuration(durationLong));
                            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            mmr.release();

                        } catch (Exception e) {
                            // If the file is not supported, just ignore it
                        }

                    }

                    if (durationLong > durationFilter) {

                        Song song = new Song();
                        song.setSongName(title);
                        song.setSongFullPath(fullPath);
                        song.setSongId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                        song.setSongAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        song.setSongUri(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID))));
                        song.setSongDuration(duration);

                        long albumID = 0;
                        int column = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        String thisAlbumArt = cursor.getString(column);

                        if (thisAlbumArt != null && !thisAlbumArt.isEmpty())
                            albumID = Long.parseLong(thisAlbumArt);

                        song.setAlbumID(albumID);

                        if (showAlbumArt) {
                            try {
                                song.setAlbumImage(Utilities.getAlbumArt(albumID, getActivity()));
                            } catch (NumberFormatException e) {
                                song.setAlbumImage("");
                            }
                        } else {
                            // If user chooses not to show the Album Art
                            // Set it to blank string
                            song.setAlbumImage("");
                        }

                        // The cap is checked after adding, so the list ends at 201 songs when more
                        // tracks qualify.
                        songList.add(song);

                        // Limit the number of recently added songs
                        if (songList.size() > 200) {
                            break;
                        }
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        return songList;
    }

    /**
     * The ListView position goes straight to the service, which therefore needs the same list as
     * the adapter. The row is highlighted even when the service is not connected yet.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (G.serviceMusic != null) {
            // Start the new song
            G.serviceMusic.setSelectedSong(position, MusicService.NOTIFICATION_ID);
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        }

        mAdapterListFile.setSelectedPosition(position);
        mAdapterListFile.notifyDataSetChanged();
    }

    /**
     * Binds and starts the service once per fragment instance. Binding delivers G.serviceMusic
     * through musicConnection, and starting keeps the service running after it is unbound.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playIntent == null) {
            playIntent = new Intent(getActivity(), MusicService.class);
            getActivity().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(playIntent);
        }
    }

    /**
     * Receives progress broadcasts while the fragment is resumed and refreshes the time labels,
     * seek bar and play button.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };
    /**
     * Records whether each receiver is registered, so onPause and onDestroy unregister each
     * receiver only once.
     */
    boolean mBroadcastIsRegistered;

    /**
     * Handles play state broadcasts. It marks the service's current row as checked, swaps play and
     * pause according to the show_playing extra, and scrolls that row into view.
     */
    private BroadcastReceiver broadcastReceiverState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When show_playing is true or missing, the play button is shown and pause is hidden;
            // false shows pause.
            boolean showPlaying = intent.getBooleanExtra("show_playing", true); // Default is playing (true)
            mListSongs.setItemChecked(G.serviceMusic.getSongPos(), true);

            if (showPlaying) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }

            positionSelectedItems();
        }
    };
    boolean mBroadcastIsRegisteredState;

    /**
     * A view built later creates fresh effects in onCreateView, since the fields are nulled here.
     */
    @Override
    public void onDestroyView() {
        // The equalizer and bass boost that onCreateView made go with its view.
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        super.onDestroyView();
    }

    /**
     * Undoes onResume and onStart. Leaving with the back button keeps the service running so music
     * continues; any other destruction stops the song and the service and clears G.serviceMusic.
     */
    @Override
    public void onDestroy() {

        // Usually already unregistered by onPause. The flag stops a second unregister, and the
        // catch only logs.
        if (mBroadcastIsRegistered) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
                mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mBroadcastIsRegisteredState) {
            try {
                getActivity().unregisterReceiver(broadcastReceiverState);
                mBroadcastIsRegisteredState = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (playIntent != null) {
            // A non-null playIntent means onStart bound the service, so there is a binding to
            // release.
            getActivity().unbindService(musicConnection);
        }

        // The activity's back button flag decides whether playback outlives this fragment.
        boolean isBackButtonPressed = ((Mp3PlayerActivity) getActivity()).isBackButtonPressed();
        if (!isBackButtonPressed) {

            if (playIntent != null) {
                getActivity().stopService(playIntent);
            }

            if (G.serviceMusic != null) {
                G.serviceMusic.stopSong();
                G.serviceMusic.stopSelf();
                G.serviceMusic = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Registers both receivers, then brings the highlight, times, seek bar and buttons in line
     * with the service, which may have moved on while the screen was away or rotated.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter("com.pelnotra.mp3player.seekprogress"));
        mBroadcastIsRegistered = true;

        getActivity().registerReceiver(broadcastReceiverState,
                new IntentFilter("com.pelnotra.mp3player.state"));
        mBroadcastIsRegisteredState = true;

        // If a row is already selected, the highlight follows the service's current song and the
        // times and buttons are refreshed. Otherwise a row is chosen only under the conditions
        // further down.
        if (mAdapterListFile != null && G.serviceMusic != null) {

            //if this list item is selected
            if (mAdapterListFile.getSelectedPosition() >= 0) {

                //update selected position
                mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
                mAdapterListFile.notifyDataSetChanged();

                //position the selected positions
                positionSelectedItems();

                // Update the texts while the screen is being rotated
                txtStart.setText(Utilities.getDuration(G.serviceMusic.getMediaPosition()));
                txtEnd.setText(Utilities.getDuration(G.serviceMusic.getMediaMax()));
                // Max is set before progress because SeekBar clamps progress to the current max.
                seekBar.setMax(G.serviceMusic.getMediaMax());
                seekBar.setProgress(G.serviceMusic.getMediaPosition());

                // Visibility is changed only when it disagrees with the service's playing state.
                if (G.serviceMusic.isPlaying()) {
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
            } else {
                // The service's index is used only if it exists in this list. Position 0 is
                // skipped when nothing is playing, so a fresh service does not highlight the first
                // row. For example, position 0 and paused gives no highlight, while position 3 and
                // paused with 10 rows highlights row 3.
                if (mAdapterListFile.getCount() > G.serviceMusic.getSongPos()) {
                    if (G.serviceMusic.getSongPos() != 0 || G.serviceMusic.isPlaying()) {
                        //else set the item we're on
                        mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
                    }
                }
            }
        }

    }

    /**
     * Keeps the playing row visible, then moves the adapter highlight to it. For example, with
     * rows 10 to 20 on screen, song 20 smooth-scrolls to row 21 if it exists, songs 25 and 10 jump
     * there with setSelection, and song 15 stays put.
     */
    private void positionSelectedItems() {

        int bottomPosition = mListSongs.getLastVisiblePosition();
        int topPosition = mListSongs.getFirstVisiblePosition();

        if (bottomPosition == G.serviceMusic.getSongPos()) {
            if (mSongList.size() > bottomPosition) {
                if (bottomPosition + 1 < mSongList.size()) {
                    mListSongs.smoothScrollToPosition(bottomPosition + 1);
                }
            }
        }

        // <= topPosition also catches the first visible row, which may be only partly on screen.
        if (G.serviceMusic.getSongPos() > bottomPosition || G.serviceMusic.getSongPos() <= topPosition) {
            mListSongs.setSelection(G.serviceMusic.getSongPos());
        }

        mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
    }

    /**
     * Runs on each progress broadcast. The times and seek bar come from the service, not the
     * intent; only the is_playing extra is read from the intent.
     */
    private void updateUI(Intent serviceIntent) {
        // Get data passed from the service
        boolean isPlaying = serviceIntent.getBooleanExtra("is_playing", true); // Default is playing (true)

        // Update the current position and duration
        if (G.serviceMusic != null) {
            txtStart.setText(Utilities.getDuration(G.serviceMusic.getMediaPosition()));
            txtEnd.setText(Utilities.getDuration(G.serviceMusic.getMediaMax()));
            // Max before progress, so the new position is not clamped to an older, shorter max.
            seekBar.setMax(G.serviceMusic.getMediaMax());
            seekBar.setProgress(G.serviceMusic.getMediaPosition());
        }

        // Visibility changes only when the buttons disagree with the state, so repeated broadcasts
        // leave the views alone.
        if (isPlaying) {
            // Show the pause button while playing
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }

        } else {
            // Show the play button while not playing
            if (btnPlay.getVisibility() == View.GONE) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Request 2 comes from the full-screen player. The list is reloaded from the store whenever
     * the shown rows and the service's list differ in count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: // Mp3 Player activity
                // Reload the list if the player changed the number of songs
                if (G.serviceMusic != null) {
                    if (mListSongs != null) {
                        if (mListSongs.getCount() != G.serviceMusic.getSongCount()) {
                            resetWithOptions();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The album art toggle, settings, equalizer and all six sort entries go to the activity, and
     * every sort entry calls the same sortSongs method without saying which key was chosen. Search
     * filters the current list in place. Other items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean isItemSelected;
        int id = item.getItemId();

        if (id == R.id.action_album) {
            ((Mp3PlayerActivity) getActivity()).showHideAlbumArt();
            isItemSelected = true;

        } else if (id == R.id.action_settings) {
            ((Mp3PlayerActivity) getActivity()).startSettingsWithResult();
            isItemSelected = true;
        } else if (id == R.id.action_equalizer) {
            ((Mp3PlayerActivity) getActivity()).startEqualizer();
            isItemSelected = true;
        } else if (id == R.id.action_search) {

            final LayoutInflater li = LayoutInflater.from(getActivity());
            final View promptView = li.inflate(R.layout.prompts, null);

            TextView txtTitle = (TextView) promptView.findViewById(R.id.textView);

            txtTitle.setText("Search Songs");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set prompts.xml to alertdialog builder
            alertDialogBuilder.setView(promptView);
            final EditText input = (EditText) promptView.findViewById(R.id.userInput);

            // set dialog message
            alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Keep only the songs whose name contains the user input
                    for (int i = mSongList.size() - 1; i >= 0; i--) {
                        // Walking from the end lets remove(i) run without shifting rows not yet
                        // visited. Matching is a case-insensitive substring test, so "love" keeps
                        // "Lovely Day".
                        if (mSongList.get(i) != null && mSongList.get(i).getSongName() != null && input.getText() != null && !mSongList.get(i).getSongName().toLowerCase()
                                .contains(String.valueOf(input.getText()).toLowerCase())) {

                            // Remove the item
                            mSongList.remove(i);
                        }
                    }

                    mAdapterListFile.notifyDataSetChanged();
                    // The service gets the filtered list so positions match the rows. Show all
                    // songs becomes visible, and through reset it restores the full list.
                    G.serviceMusic.setSongList(mSongList);
                    btnShowAllSongs.setVisibility(View.VISIBLE);
                }
            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            // create alert dialog
            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
            isItemSelected = true;
        } else if (id == R.id.sortTitle) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else if (id == R.id.sortArtist) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else if (id == R.id.sortAlbum) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else if (id == R.id.sortYear) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else if (id == R.id.sortDateAdded) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else if (id == R.id.sortDuration) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            isItemSelected = true;
        } else {
            isItemSelected = super.onOptionsItemSelected(item);
        }

        return isItemSelected;
    }

    /**
     * Rereads the sorting and album art preferences and rebuilds the list from whichever filter
     * field is set, in the same order as onCreateView. A new adapter and the service then get the
     * result. Unlike onCreateView it leaves currentTab alone, and the changeTo methods set it
     * afterwards.
     */
    public void resetWithOptions() {

        // Get the new options
        sortingOption = sp.getString("com.pelnotra.mp3player.sorting_option", MediaStore.Audio.AudioColumns.TITLE);
        sortingOrder = sp.getString("com.pelnotra.mp3player.sorting_order", getResources().getString(R.string.default_sorting_order));
        showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);

        // Empties the current list object before the field is pointed at the reloaded list.
        mSongList.clear();

        if (albumName != null && !albumName.isEmpty()) {
            mSongList = listAllSongsByAlbum(albumName);
        } else if (genreId != -1) {
            mSongList = listAllSongsByGenreId(genreId);
        } else if (artist != null && !artist.isEmpty()) {
            mSongList = listAllSongsByArtist(artist);
        } else if (playlistId != -1) {
            if (playlistId == -2) {
                mSongList = listRecentlyAddedSongs();
            } else {
                mSongList = listAllSongsByPlaylistId(playlistId);
            }
        } else if (folderPath != null && !folderPath.isEmpty()) {
            mSongList = listAllSongsByFolderPath(folderPath);
        } else {
            btnShowAllSongs.setVisibility(View.GONE);
            btnBack.setVisibility(View.GONE);
            mSongList = listAllSongs();
        }

        // A new adapter is built with the current showAlbumArt and bodyColor, replacing the old
        // one.
        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);

        mAdapterListFile.notifyDataSetChanged();
        if (G.serviceMusic != null) G.serviceMusic.setSongList(mSongList);

    }

    /**
     * Clears every filter and shows all songs, hiding the buttons that only make sense in a
     * filtered view. It calls G.serviceMusic without a check, so the service must be connected.
     */
    public void reset() {

        // Empty strings and -1 are the values the source checks treat as unset, so none of the
        // filtered branches can match afterwards.
        albumName = "";
        genreId = -1;
        artist = "";
        playlistId = -1;
        folderPath = "";
        selectedSongPath = "";

        sortingOption = sp.getString("com.pelnotra.mp3player.sorting_option", MediaStore.Audio.AudioColumns.TITLE);
        sortingOrder = sp.getString("com.pelnotra.mp3player.sorting_order", getResources().getString(R.string.default_sorting_order));
        btnShowAllSongs.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        mSongList = listAllSongs();
        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);

        mAdapterListFile.notifyDataSetChanged();
        G.serviceMusic.setSongList(mSongList);

    }

    /**
     * Switches to one playlist. All other filter fields are cleared first, because
     * resetWithOptions uses the first field set in the order album, genre, artist, playlist,
     * folder.
     */
    public void changeToPlaylist(long newPlaylistId, String newPlaylistName) {

        albumName = "";
        genreId = -1;
        artist = "";

        playlistId = newPlaylistId;
        playlistName = newPlaylistName;

        folderPath = "";
        selectedSongPath = "";

        resetWithOptions();

        btnShowAllSongs.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);

        currentTab = 1;
    }

    /**
     * Switches to one artist, tab 2. Clearing every other filter keeps an old album or genre from
     * taking priority and an old playlist or folder from coming back on a later reload.
     */
    public void changeToArtist(String artistName) {

        albumName = "";
        genreId = -1;

        artist = artistName;
        playlistId = -1;

        folderPath = "";
        selectedSongPath = "";

        resetWithOptions();

        btnShowAllSongs.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);

        currentTab = 2;
    }

    /**
     * Switches to one album, tab 3. Album is checked first, but the other fields are still cleared
     * so they do not return after a later filter change.
     */
    public void changeToAlbum(String newAlbumName) {

        albumName = newAlbumName;
        genreId = -1;

        artist = "";
        playlistId = -1;

        folderPath = "";
        selectedSongPath = "";

        resetWithOptions();

        btnShowAllSongs.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);

        currentTab = 3;
    }

    /**
     * Switches to one genre, tab 4, and clears the others so the new genre id is the one
     * resetWithOptions finds.
     */
    public void changeToGenre(long newGenreId, String newGenreName) {

        albumName = "";
        genreId = newGenreId;
        artist = "";

        genreName = newGenreName;

        playlistId = -1;

        folderPath = "";
        selectedSongPath = "";

        resetWithOptions();

        btnShowAllSongs.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);

        currentTab = 4;
    }

    /**
     * Switches to a folder, tab 5, taking the subfolder switch and an optional song to start.
     * includeSubfolder is set before the reload so the listing already uses it.
     */
    public void changeToFolder(String currentPath, String songPath, boolean newIncludeSubfolder) {

        albumName = "";
        genreId = -1;
        artist = "";
        playlistId = -1;

        folderPath = currentPath;
        selectedSongPath = songPath;

        includeSubfolder = newIncludeSubfolder;
        resetWithOptions();

        btnShowAllSongs.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);

        currentTab = 5;

        // Playback starts only if a song path was given, it is found in the new list and the
        // service is connected.
        if (folderPath != null && !folderPath.isEmpty()
                && selectedSongPath != null && !selectedSongPath.isEmpty() && G.serviceMusic != null) {
            playSelectedSong(selectedSongPath);
        }
    }

    /**
     * Unregisters both receivers so no UI updates arrive while the fragment is not in the
     * foreground; onResume registers them again.
     */
    @Override
    public void onPause() {
        if (mBroadcastIsRegistered) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
                mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mBroadcastIsRegisteredState) {
            try {
                getActivity().unregisterReceiver(broadcastReceiverState);
                mBroadcastIsRegisteredState = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }
}
