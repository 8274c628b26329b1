/*
 * Lists every genre in the MediaStore audio library and opens a tapped genre in Mp3PlayerActivity
 * by its id and name. listAllGenres appends the rows to genresList and returns that same list,
 * which also backs the adapter. The search dialog removes non-matching genres from that list in
 * place and shows btnShowAllGenres. reset hides the button again, clears the list and re-queries,
 * and setTheme colours the background from the theme preferences.
 */
package com.pelnotra.mp3player.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.GenresListAdapter;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Genres;

import java.util.ArrayList;

public class GenresFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Genres shown; listAllGenres and the search filter both change this instance, which the
     * adapter displays.
     */
    private ArrayList<Genres> genresList;
    private ListView genresListView;
    private GenresListAdapter listAdapter;
    /**
     * Visible only while a search filter is applied.
     */
    private ImageButton btnShowAllGenres;
    private LinearLayout layout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_genres, container, false);

        layout = (LinearLayout) v.findViewById(R.id.main_layout);

        genresListView = (ListView) v.findViewById(R.id.list_genres);
        genresListView.setOnItemClickListener(this);

        // adapter
        genresList = new ArrayList<>();
        // Fills the list just created; the returned reference is that same instance.
        genresList = listAllGenres();

        listAdapter = new GenresListAdapter(getActivity(), genresList);
        genresListView.setAdapter(listAdapter);

        btnShowAllGenres = (ImageButton) v.findViewById(R.id.btnShowAllGenres);
        btnShowAllGenres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        btnShowAllGenres.setVisibility(View.GONE);

        setTheme();

        return v;
    }

    public void setTheme() {
        // Same rules as FoldersFragment without the floating button: a top-to-bottom gradient of
        // base, 1.4, 1.1 and base brightness, or a flat body colour.
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
        Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);

        if (enableGradientEffect) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.parseColor(bodyColor),
                    Utilities.getBrightness(bodyColor, 1.4),
                    Utilities.getBrightness(bodyColor, 1.1),
                    Color.parseColor(bodyColor)

            });

            // setBackground exists only from API 16 (Jelly Bean); older devices take
            // setBackgroundDrawable.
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
     * Queries only name and id, with an empty sort-order string, and appends one Genres per row to
     * genresList; a null cursor or an empty result leaves the list as it was.
     */
    private ArrayList<Genres> listAllGenres() {
        ContentResolver contentResolver = getActivity().getContentResolver();

        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres._ID
        };

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = "";
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Genres genres = new Genres();
                    genres.setGenreName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)));
                    // _ID is read as a string and parsed back to a long; getColumnIndexOrThrow
                    // throws if a column is absent instead of returning -1.
                    genres.setGenreId(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID))));

                    this.genresList.add(genres);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return this.genresList;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The position indexes genresList directly, so after a search it refers to the filtered list,
     * the same one the adapter shows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((Mp3PlayerActivity) getActivity()).changeToGenre(genresList.get(position).getGenreId(), genresList.get(position).getGenreName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Unlike FoldersFragment, this leaves the include-subfolder item as the menu defines it.
        super.onCreateOptionsMenu(menu, inflater);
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
            case R.id.action_search:

                LayoutInflater li = LayoutInflater.from(getActivity());

                View promptsView = li.inflate(R.layout.prompts, null);
                TextView txtTitle = (TextView) promptsView.findViewById(R.id.textView);
                txtTitle.setText("Search Genres");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(promptsView);
                final EditText input = (EditText) promptsView.findViewById(R.id.userInput);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Walks backwards so removals do not shift entries still
                                        // to be checked; a case-insensitive substring decides, so
                                        // "ro" keeps "Rock" and "Electro", and null names are
                                        // kept.
                                        for (int i = genresList.size() - 1; i >= 0; i--) {

                                            if (genresList.get(i) == null || genresList.get(i).getGenreName() == null || input.getText() == null)
                                                continue;

                                            if (!genresList.get(i).getGenreName().toLowerCase().contains(input.getText().toString().toLowerCase())) {
                                                genresList.remove(i);
                                            }
                                        }

                                        listAdapter.notifyDataSetChanged();

                                        // Shown so the user can return to the full list through
                                        // reset.
                                        btnShowAllGenres.setVisibility(View.VISIBLE);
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

            // Every sort item calls the same parameterless sortSongs, so the chosen item is not
            // passed on from here.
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

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Undoes a search: hides the show-all button and rebuilds the full list with a new adapter.
     */
    public void reset() {
        btnShowAllGenres.setVisibility(View.GONE);

        // listAllGenres appends to the current list, so drop the filtered entries first
        genresList.clear();
        genresList = listAllGenres();
        listAdapter = new GenresListAdapter(getActivity(), genresList);
        genresListView.setAdapter(listAdapter);

        listAdapter.notifyDataSetChanged();
    }
}
