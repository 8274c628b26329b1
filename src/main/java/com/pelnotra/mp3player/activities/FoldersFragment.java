/*
 * Browses the device's audio library as a folder tree. listAllFolders queries MediaStore for every
 * audio row and turns each one under currentPath into either the subfolder one level down or a
 * song lying directly in it. Tapping a folder extends currentPath and rebuilds the list, and the
 * back button moves to the parent. checkIfIsRootDirectory keeps the back and default-folder
 * buttons in step with whether currentPath equals root. The search dialog trims folderList in
 * place and reset re-queries to undo that, while playback requests carry the include-subfolder
 * flag, persisted in preferences, to Mp3PlayerActivity.
 */
package com.pelnotra.mp3player.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.FolderListAdapter;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Folder;
import com.pelnotra.mp3player.models.Song;

import java.io.File;
import java.util.ArrayList;

public class FoldersFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Entries currently shown; listAllFolders appends to this same list and returns it, so the
     * adapter, the item clicks and the search filter all work on one instance.
     */
    private ArrayList<Folder> folderList;
    private ArrayList<Song> mSongList;
    private FloatingActionButton fab;
    private ListView folderListView;
    private FolderListAdapter listAdapter;
    /**
     * Minimum track length in milliseconds for a track to be listed, read in onCreateView with a
     * default of 15000.
     */
    private long durationFilter;
    private ImageButton btnShowAllFolders;
    private ImageButton btnBack;
    private ImageButton btnDefaultFolder;
    private boolean showAlbumArt;
    /**
     * First segment of the external storage path, for example /storage; it is the top of
     * navigation and the fallback default folder.
     */
    private String root;
    private String defaultFolder;
    /**
     * Folder being shown; every assignment here builds it without a trailing slash, which
     * listAllFolders relies on when it matches against currentPath plus "/".
     */
    private String currentPath;
    private boolean includeSubfolder;
    private SharedPreferences.Editor editor;
    private CoordinatorLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = getRoot();
        // Sets the preferences handle used here and in onCreateView; the editor is kept for the
        // default-folder and include-subfolder writes.
        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();
        // Browsing starts at the saved default folder, or at root when none has been saved.
        defaultFolder = sp.getString("com.pelnotra.mp3player.default_folder", root);
        includeSubfolder = sp.getBoolean("com.pelnotra.mp3player.include_subfolder", false);
        currentPath = defaultFolder;
    }

    /**
     * Keeps only the first segment of the external storage path: "/storage/emulated/0" splits into
     * "", "storage", "emulated", "0", giving "/storage". A path that splits into fewer than two
     * pieces is returned unchanged.
     */
    public String getRoot() {
        String externalStorage = Environment.getExternalStorageDirectory().toString();
        String[] dir = externalStorage.split("/");

        if (dir.length >= 2) {
            externalStorage = "/" + dir[1];
        }

        return externalStorage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_folders, container, false);

        layout = (CoordinatorLayout) v.findViewById(R.id.main_layout);

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        folderListView = (ListView) v.findViewById(R.id.list_folders);
        folderListView.setOnItemClickListener(this);


        // get user data from shared preference
        durationFilter = sp.getLong("com.pelnotra.mp3player.duration_filter", 15000);
        showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);

        // adapter
        folderList = new ArrayList<Folder>();
        // listAllFolders fills the list just created and returns it, so this assignment keeps the
        // same instance.
        folderList = listAllFolders(currentPath);

        listAdapter = new FolderListAdapter(getActivity(), showAlbumArt, folderList);
        folderListView.setAdapter(listAdapter);

        btnShowAllFolders = (ImageButton) v.findViewById(R.id.btnShowAllFolders);
        btnShowAllFolders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-queries currentPath to drop a search filter, then checkIfIsRootDirectory
                // restores the back and default-folder buttons that the search hid.
                reset();

                btnShowAllFolders.setVisibility(View.GONE);
                checkIfIsRootDirectory();
            }
        });
        btnShowAllFolders.setVisibility(View.GONE);

        btnBack = (ImageButton) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves one level up, then rebuilds the list for the parent and updates the
                // buttons.
                currentPath = new File(currentPath).getParent();

                reset();
                checkIfIsRootDirectory();
            }
        });

        btnDefaultFolder = (ImageButton) v.findViewById(R.id.btnDefaultFolder);
        btnDefaultFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Default folder set", Toast.LENGTH_LONG).show();

                // commit writes synchronously, so the new default is stored before a later
                // onCreate reads it.
                editor.putString("com.pelnotra.mp3player.default_folder", currentPath);
                editor.commit();

            }
        });

        checkIfIsRootDirectory();

        // The floating button hands the whole current folder to the activity, with an empty track
        // path and the include-subfolder flag.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Mp3PlayerActivity) getActivity()).changeToFolder(currentPath, "", includeSubfolder);
            }
        });

        setTheme();

        return v;
    }

    public void setTheme() {



        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
        Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);

        // The floating button gets a tint 1.5 times the body brightness, while the gradient runs
        // base, 1.4, 1.1, base from top to bottom.
        fab.setBackgroundTintList(ColorStateList.valueOf(Utilities.getBrightness(bodyColor, 1.5)));

        if (enableGradientEffect) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.parseColor(bodyColor),
                    Utilities.getBrightness(bodyColor, 1.4),
                    Utilities.getBrightness(bodyColor, 1.1),
                    Color.parseColor(bodyColor)

            });

            // setBackground exists only from API 16 (Jelly Bean), so older devices take the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(gradient);
            } else {
                layout.setBackground(gradient);
            }
        } else {
            layout.setBackgroundColor(Color.parseColor(bodyColor));
        }
    }

    /**
     * Linear scan by exact, case-sensitive name; used so each subfolder is added only once however
     * many tracks it holds.
     */
    private boolean contains(ArrayList<Folder> list, String name) {

        for (Folder item : list) {
            if (item.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks every audio row in the store, keeps those longer than durationFilter whose path lies
     * under currentPath, and appends an entry for each to folderList, which it returns; callers
     * clear the list first to avoid duplicates.
     */
    public ArrayList<Folder> listAllFolders(String currentPath) {
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

        if (musicCursor != null) {
            if (musicCursor.moveToFirst()) {
                do {

                    // The title keeps only the text before the first dot, so "song.mp3" becomes
                    // "song".
                    String[] res = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)).split("\\.");
                    String fullPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Long durationLong = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String duration = String.valueOf(Utilities.getDuration(durationLong));
                    String title = "";

                    if (res.length > 0) {
                        title = res[0];
                    }

                    // When the store gives no duration or title, the file itself is read; any
                    // failure there is swallowed and the values from the store are kept.
                    if (duration.equals("00:00") || title == null || title.isEmpty())
                    {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                        try {
                            mmr.setDataSource(fullPath);
                            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            durationLong = Long.parseLong(durationStr);
                            duration = String.valueOf(Utilities.getDuration(durationLong));

                            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            mmr.release();
                        } catch (Exception e) {
                        }
                    }


                    // Duration must be strictly above durationFilter. With the default of 15000
                    // ms, clips of 15 s or less are dropped. The path must lie inside currentPath,
                    // so a sibling such as Music2 beside Music does not match.
                    if (durationLong > durationFilter && fullPath != null && !fullPath.isEmpty() && fullPath.startsWith(currentPath + "/")) {

                        // With currentPath "/storage/Music", the path "/storage/Music/Rock/a.mp3"
                        // leaves "/Rock/a.mp3", which splits into "", "Rock", "a.mp3";
                        // "/storage/Music/a.mp3" splits into "", "a.mp3".
                        String noRoot = fullPath.substring(currentPath.length());

                        String[] parts = noRoot.split("/");

                        if (parts.length >= 2) {

                            Folder currentFolder = new Folder();

                            currentFolder.setName(parts[1]);
                            currentFolder.setFullPath(fullPath);

                            // ALBUM_ID is read as text and parsed; a value that fails to parse
                            // leaves the album image empty.
                            int column = musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                            String thisAlbumArt = musicCursor.getString(column);

                            if (showAlbumArt) {
                                try {
                                    // set album art
                                    currentFolder.setAlbumImage(Utilities.getAlbumArt(Long.parseLong(thisAlbumArt), getActivity()));

                                } catch (NumberFormatException e) {
                                    currentFolder.setAlbumImage("");
                                }
                            } else
                                currentFolder.setAlbumImage("");


                            // Two pieces mean the track sits directly in currentPath and is
                            // appended as a song named after the file; deeper tracks yield their
                            // first subfolder, inserted at the front once, so folders come before
                            // songs, most recently found first.
                            if (parts.length == 2) { // song
                                currentFolder.setIsFolder(false);
                                folderList.add(currentFolder);

                            } else {
                                currentFolder.setIsFolder(true);
                                if (!contains(folderList, parts[1]))
                                    folderList.add(0, currentFolder);
                            }
                        }
                    }
                }
                while (musicCursor.moveToNext());
            }

            musicCursor.close();

        }

        return folderList;

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A song entry passes its full path to the activity alongside the folder; a folder entry
        // descends into it and rebuilds the list.
        if (!folderList.get(position).isFolder()) {

            ((Mp3PlayerActivity) getActivity()).changeToFolder(currentPath, folderList.get(position).getFullPath(), includeSubfolder);
        } else {

            currentPath += "/" + folderList.get(position).getName();

            btnShowAllFolders.setVisibility(View.GONE);

            // Cleared first because listAllFolders appends to this same list.
            folderList.clear();

            folderList = listAllFolders(currentPath);
            listAdapter = new FolderListAdapter(getActivity(), showAlbumArt, folderList);
            folderListView.setAdapter(listAdapter);

            listAdapter.notifyDataSetChanged();

            checkIfIsRootDirectory();
        }
    }

    /**
     * Back and set-default buttons appear only away from root; the comparison ignores case.
     */
    private void checkIfIsRootDirectory() {
        if (!currentPath.equalsIgnoreCase(root)) {
            btnBack.setVisibility(View.VISIBLE);
            btnDefaultFolder.setVisibility(View.VISIBLE);
        } else {
            btnBack.setVisibility(View.GONE);
            btnDefaultFolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only this fragment makes the include-subfolder menu item visible.
        MenuItem item = menu.findItem(R.id.action_include_subfolder);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_album:
                ((Mp3PlayerActivity) getActivity()).showHideAlbumArt();
                return true;

            case R.id.action_settings:
                ((Mp3PlayerActivity) getActivity()).startSettingsWithResult();
                return true;

            case R.id.action_equalizer:
                ((Mp3PlayerActivity) getActivity()).startEqualizer();
                return true;

            case R.id.action_search: /* Search Action */

                LayoutInflater li = LayoutInflater.from(getActivity());

                View promptsView = li.inflate(R.layout.prompts, null);
                TextView txtTitle = (TextView) promptsView.findViewById(R.id.textView);
                txtTitle.setText("Search Folders");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(promptsView);
                final EditText input = (EditText) promptsView.findViewById(R.id.userInput);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Walks backwards so removing an entry does not shift the
                                        // ones still to be checked; the match is a
                                        // case-insensitive substring, and entries with a null name
                                        // are kept. Typing "ro" keeps "Rock" and "Electro".
                                        for (int i = folderList.size() - 1; i >= 0; i--) {

                                            if (folderList.get(i) == null || folderList.get(i).getName() == null || input.getText() == null)
                                                continue;

                                            if (!folderList.get(i).getName().toLowerCase().contains(input.getText().toString().toLowerCase())) {
                                                folderList.remove(i);
                                            }
                                        }

                                        listAdapter.notifyDataSetChanged();

                                        // While the list is filtered, the navigation buttons stay
                                        // hidden until show-all rebuilds it.
                                        btnShowAllFolders.setVisibility(View.VISIBLE);
                                        btnBack.setVisibility(View.GONE);
                                        btnDefaultFolder.setVisibility(View.GONE);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertD = alertDialogBuilder.create();

                alertD.show();

                return true;
            // All six sort items call the same parameterless sortSongs, so which item was chosen
            // is not passed on from here.
            case R.id.sortTitle:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;
            case R.id.sortArtist:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;
            case R.id.sortAlbum:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;
            case R.id.sortYear:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;
            case R.id.sortDateAdded:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;
            case R.id.sortDuration:
                ((Mp3PlayerActivity) getActivity()).sortSongs();
                return true;

            case R.id.action_include_subfolder:

                // Flips and persists the flag; onCreate reads it back, and it goes with every
                // changeToFolder call.
                includeSubfolder = !includeSubfolder;

                editor.putBoolean("com.pelnotra.mp3player.include_subfolder", includeSubfolder);
                editor.commit();

                String message;

                if (includeSubfolder)
                    message = "Include Subfolder ON: all music will be loaded in this folder, including subfolders";
                else
                    message = "Include Subfolder OFF: music from subfolders will NOT be loaded in this folder";

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Rebuilds the list for currentPath with a new adapter; clearing first matters because
     * listAllFolders appends to folderList, so skipping it would duplicate entries.
     */
    public void reset()
    {
        folderList.clear();

        folderList = listAllFolders(currentPath);
        listAdapter = new FolderListAdapter(getActivity(), showAlbumArt, folderList);
        folderListView.setAdapter(listAdapter);

        listAdapter.notifyDataSetChanged();
    }
}
