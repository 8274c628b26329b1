package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Playlist;

import java.util.ArrayList;

/** Rows of the playlists tab: the playlist's name. Shows the list it is handed. */
public class PlaylistListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Playlist> playlists;

    public PlaylistListAdapter(Context context, ArrayList<Playlist> playlists) {
        this.inflater = LayoutInflater.from(context);
        this.playlists = playlists;
    }

    @Override
    public int getCount() {
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_playlist, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.rowPlaylistName);
        name.setText(playlists.get(position).getName());
        return convertView;
    }
}
