/*
 * Shows the device's MediaStore audio playlists in a list and lets the user create, rename,
 * delete, search and open them. onCreateView loads playlistList through Playlist.listAllPlaylists,
 * binds it to a PlaylistListAdapter, and wires the long-click menu, the create button and the
 * show-all button. setTheme colours the button and the background from saved preferences. Each
 * change is written to MediaStore.Audio.Playlists through the ContentResolver and then mirrored in
 * playlistList, either by editing it in place and calling notifyDataSetChanged or by reloading it
 * with a new adapter. A search narrows playlistList in place until reset reloads the full set.
 */
package com.pelnotra.mp3player.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.PlaylistListAdapter;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Playlist;

import java.util.ArrayList;

/**
 * Casts its host to Mp3PlayerActivity to open playlists and to run menu actions, so it must be
 * attached to that activity; any other host throws ClassCastException on those paths.
 */
public class PlaylistsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView playlistListView;
    /**
     * Backing list for the adapter, and row positions from the list view index into it. It is
     * replaced by a fresh load after create and reset, and shrunk in place by a search.
     */
    private ArrayList<Playlist> playlistList;
    private PlaylistListAdapter listAdapter;
    private CoordinatorLayout layout;
    private FloatingActionButton fab;
    /**
     * Hidden while the full list is shown and made visible after a search; tapping it calls reset.
     */
    private ImageButton btnShowAllPlaylists;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_playlist, container, false);

        layout = (CoordinatorLayout) v.findViewById(R.id.main_layout);
        playlistListView = (ListView) v.findViewById(R.id.list_playlist);

        playlistListView.setOnItemClickListener(this);

        playlistList = new ArrayList<>();

        playlistList = Playlist.listAllPlaylists(getActivity());
        // The adapter is given this list object, and later in-place edits (rename, delete, search)
        // are each followed by notifyDataSetChanged so the rows redraw.
        listAdapter = new PlaylistListAdapter(getActivity(), playlistList);
        playlistListView.setAdapter(listAdapter);

        btnShowAllPlaylists = (ImageButton) v.findViewById(R.id.btnShowAllPlaylists);
        btnShowAllPlaylists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reset();
            }
        });
        // Starts hidden because nothing is filtered yet.
        btnShowAllPlaylists.setVisibility(View.GONE);

        playlistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Captured as final so the dialog callbacks below, which run later, index the row
                // that was long-pressed. This assumes playlistList is not reordered while a dialog
                // is open.
                final int selectedPosition = position;

                PopupMenu popup = new PopupMenu(parent.getContext(), view);
                popup.getMenuInflater().inflate(R.menu.menu_playlist_options, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_rename:
                                LayoutInflater li = LayoutInflater.from(getActivity());
                                View promptsView = li.inflate(R.layout.prompts, null);
                                TextView txtTitle = (TextView) promptsView.findViewById(R.id.textView);
                                EditText editUserInput = (EditText) promptsView.findViewById(R.id.userInput);

                                txtTitle.setText("Rename Playlist");
                                // Pre-fills the field with the current name so the user edits it
                                // rather than retyping it.
                                editUserInput.setText(playlistList.get(selectedPosition).getName());

                                // set prompts.xml to alert dialog builder
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                                alertDialogBuilder.setView(promptsView);
                                // Same view as editUserInput; the OK callback reads the text
                                // through this final reference.
                                final EditText input = (EditText) promptsView.findViewById(R.id.userInput);

                                // set dialog message
                                alertDialogBuilder
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                ContentValues values = new ContentValues(1);

                                                values.put(MediaStore.Audio.Playlists.NAME,
                                                        String.valueOf(input.getText()));

                                                ContentResolver resolver = getActivity().getContentResolver();

                                                // Updates only the row whose _ID equals this
                                                // playlist's id. Nothing here checks the text, so an
                                                // empty field is sent as an empty name.
                                                resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                        values, MediaStore.Audio.Playlists._ID + "=" + playlistList.get(selectedPosition).getPlaylistId(), null);

                                                // Mirrors the rename locally instead of reloading,
                                                // so the row updates without another MediaStore
                                                // query.
                                                playlistList.get(selectedPosition).setName(String.valueOf(input.getText()));
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                // create alert dialog
                                AlertDialog alertD = alertDialogBuilder.create();

                                // show it
                                alertD.show();


                                break;
                            case R.id.action_delete:
                                final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                                alert.setMessage("Are you sure you want to delete " +
                                        playlistList.get(selectedPosition).getName());

                                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        // The id is bound as a selection argument here, where the
                                        // rename above concatenates it into the clause.
                                        String where = MediaStore.Audio.Playlists._ID + "=?";
                                        String[] whereVal = { String.valueOf(playlistList.get(selectedPosition).getPlaylistId()) };
                                        contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);

                                        // Removes by index after the provider delete so the list
                                        // matches the remaining rows; this runs whether or not the
                                        // delete matched a row.
                                        playlistList.remove(selectedPosition);
                                        listAdapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                });

                                alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                                break;
                            default:
                                break;
                        }
                        // Returning true marks the menu click as handled for every item, including
                        // ids not in the switch.
                        return true;
                    }
                });
                popup.show();

                // Returning true consumes the long press, so onItemClick does not also open the
                // playlist.
                return true;
            }
        });

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // setTheme reads both fab and layout, so it must run after both are looked up.
        setTheme();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.prompts, null);

                // set prompts.xml to alert dialog builder
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setView(promptsView);
                final EditText input = (EditText) promptsView.findViewById(R.id.userInput);
                TextView textView = (TextView) promptsView.findViewById(R.id.textView);
                textView.setText("Create Playlist");

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // create playlist
                                final String[] PROJECTION_PLAYLIST = new String[]{
                                        MediaStore.Audio.Playlists._ID,
                                        MediaStore.Audio.Playlists.NAME,
                                        MediaStore.Audio.Playlists.DATA
                                };

                                ContentResolver  mCR = getActivity().getContentResolver();

                                // DATE_ADDED and DATE_MODIFIED are stored in seconds, hence the
                                // division of currentTimeMillis by 1000; for example 12345678 ms
                                // becomes 12345 s.
                                ContentValues mInserts = new ContentValues();
                                mInserts.put(MediaStore.Audio.Playlists.NAME,
                                        String.valueOf(input.getText()));
                                mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED,
                                        System.currentTimeMillis() / 1000);
                                mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED,
                                        System.currentTimeMillis() / 1000);
                                try{
                                    // insert can return null when no row was created; the list is
                                    // reloaded only on a real Uri. An IllegalArgumentException
                                    // from the provider closes the dialog with a toast and
                                    // nothing added.
                                    final Uri mUri = mCR.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);
                                    if(mUri!=null){
                                        // The new row is queried with the projection above and the
                                        // cursor is only closed; none of its columns are read.
                                        Cursor cursor = mCR.query(mUri, PROJECTION_PLAYLIST, null, null, null);
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        // Clears the old list object, then loads a fresh one and
                                        // attaches a new adapter, so the new playlist appears
                                        // without being added to the list by hand.
                                        playlistList.clear();
                                        playlistList = Playlist.listAllPlaylists(getActivity());

                                        listAdapter = new PlaylistListAdapter(getActivity(), playlistList);
                                        playlistListView.setAdapter(listAdapter);
                                        listAdapter.notifyDataSetChanged();

                                    }
                                }catch (IllegalArgumentException e){
                                    Toast.makeText(getActivity(), "Could not create the playlist", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertD = alertDialogBuilder.create();

                // show it
                alertD.show();
            }
        });

        return v;
    }

    /**
     * Reads the body colour and the gradient flag from the app's private preferences, with the
     * flag defaulting to on. The colour string goes to Color.parseColor, which throws
     * IllegalArgumentException if it cannot parse it. The button tint uses getBrightness with
     * factor 1.5. With the gradient on, the background runs top to bottom through the body colour
     * and the getBrightness values for 1.4 and 1.1. With the gradient off, the body colour alone
     * is used.
     */
    public void setTheme() {
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
        Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);

        fab.setBackgroundTintList(ColorStateList.valueOf(Utilities.getBrightness(bodyColor, 1.5)));

        if(enableGradientEffect) {
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {Color.parseColor(bodyColor), Utilities.getBrightness(bodyColor, 1.4), Utilities.getBrightness(bodyColor, 1.1)});

            // View.setBackground exists only from API 16 (JELLY_BEAN), so older versions fall back
            // to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                layout.setBackgroundDrawable(gradient);
            else
                layout.setBackground(gradient);
        } else {
            layout.setBackgroundColor(Color.parseColor(bodyColor));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is not used here; only unmatched ids return it, through the call
        // in the final else.
        super.onOptionsItemSelected(item);

        // Stays true for every id handled below.
        boolean returnValue = true;

        // Handle item selection
        int id = item.getItemId();

        // Each action is delegated to the hosting Mp3PlayerActivity, and all six sort ids call the
        // same sortSongs.
        if (id == R.id.action_album) {
            ((Mp3PlayerActivity) getActivity()).showHideAlbumArt();
        } else if (id == R.id.action_settings) {
            ((Mp3PlayerActivity) getActivity()).startSettingsWithResult();
        } else if (id == R.id.action_equalizer) {
            ((Mp3PlayerActivity) getActivity()).startEqualizer();
        } else if (id == R.id.action_search) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            View promptsView = li.inflate(R.layout.prompts, null);
            TextView txtTitle = (TextView) promptsView.findViewById(R.id.textView);
            txtTitle.setText("Search Playlists");

            // set prompts.xml to alert dialog builder
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setView(promptsView);
            final EditText input = (EditText) promptsView.findViewById(R.id.userInput);

            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Walks backward so removing index i does not shift the entries still
                            // to be checked. Example: [Rock, Jazz, Rocky] with query rock keeps
                            // index 2, removes 1 and keeps 0, leaving [Rock, Rocky]. Matching is a
                            // case-insensitive substring test. Entries with a null name are kept,
                            // and an empty query keeps everything. A second search filters the
                            // list that is already narrowed.
                            for (int i = playlistList.size() - 1; i >= 0; i--) {
                                if (playlistList.get(i) != null && playlistList.get(i).getName() != null && input.getText() != null) {
                                    if (!playlistList.get(i).getName().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase())) {
                                        playlistList.remove(i);
                                    }
                                }
                            }
                            listAdapter.notifyDataSetChanged();
                            // Shows the button that restores the full list through reset.
                            btnShowAllPlaylists.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertD = alertDialogBuilder.create();

            // show it
            alertD.show();
        }  else if (id == R.id.sortTitle) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        }  else if (id == R.id.sortArtist) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        } else if (id == R.id.sortAlbum) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        } else if (id == R.id.sortYear) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        } else if (id == R.id.sortDateAdded) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        } else if (id == R.id.sortDuration) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
        } else {
            // Only ids not matched above report the superclass result.
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Hides the show-all button and rebuilds playlistList from Playlist.listAllPlaylists with a
     * new adapter, which undoes any search filter.
     */
    public void reset() {
        btnShowAllPlaylists.setVisibility(View.GONE);

        // Empties the current list object before it is replaced.
        playlistList.clear();
        playlistList = Playlist.listAllPlaylists(getActivity());
        listAdapter = new PlaylistListAdapter(getActivity(), playlistList);
        playlistListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
    }

    /**
     * position indexes playlistList, so after a search it refers to the filtered entries. The id
     * and name of that entry are passed to the activity's changeToPlaylist.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((Mp3PlayerActivity) getActivity()).changeToPlaylist(playlistList.get(position).getPlaylistId(), playlistList.get(position).getName());
    }
}
