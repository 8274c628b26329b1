/*
 * Shows each genre's name in a row_genre view and inflates a row only when none can be recycled.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Genres;

import java.util.ArrayList;

/** Rows of the genres tab: the genre's name. Shows the list it is handed. */
public class GenresListAdapter extends ArrayListAdapter<Genres> {

    public GenresListAdapter(Context context, ArrayList<Genres> genres) {
        super(context, genres);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_genre, parent, false);
        }
        // Looked up on every call, because this adapter keeps no ViewHolder.
        TextView name = (TextView) convertView.findViewById(R.id.rowGenreName);
        name.setText(items.get(position).getGenreName());
        return convertView;
    }
}
