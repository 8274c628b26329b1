/*
 * Builds one row per Artist and keeps the two text views in a ViewHolder stored in the row's tag,
 * so recycled rows skip findViewById.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Artist;

import java.util.ArrayList;

/** Rows of the artists tab: name and number of tracks. Shows the list it is handed. */
public class ArtistListAdapter extends ArrayListAdapter<Artist> {

    public ArtistListAdapter(Context context, ArrayList<Artist> artists) {
        super(context, artists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflated only when the list has no row to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_artist, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.rowArtistName);
            holder.tracks = (TextView) convertView.findViewById(R.id.rowArtistTracks);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Artist artist = items.get(position);
        holder.name.setText(artist.getName());
        int count = artist.getNumberOfSongs();
        // A count of 1 gives "1 track"; every other count, including 0, gives "N tracks".
        holder.tracks.setText(count + (count == 1 ? " track" : " tracks"));

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView tracks;
    }
}
