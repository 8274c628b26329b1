/*
 * Shows each playlist's name in a row_playlist view and inflates a row only when none can be
 * recycled.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Playlist;

import java.util.ArrayList;

/** Rows of the playlists tab: the playlist's name. Shows the list it is handed. */
public class PlaylistListAdapter extends ArrayListAdapter<Playlist> {

    public PlaylistListAdapter(Context context, ArrayList<Playlist> playlists) {
        super(context, playlists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_playlist, parent, false);
        }
        // Looked up on every call, because this adapter keeps no ViewHolder.
        TextView name = (TextView) convertView.findViewById(R.id.rowPlaylistName);
        name.setText(items.get(position).getName());
        return convertView;
    }
}
