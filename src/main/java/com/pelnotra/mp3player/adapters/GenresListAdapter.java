package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.models.Genres;

import java.util.ArrayList;

/** Rows of the genres tab: the genre's name. Shows the list it is handed. */
public class GenresListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Genres> genres;

    public GenresListAdapter(Context context, ArrayList<Genres> genres) {
        this.inflater = LayoutInflater.from(context);
        this.genres = genres;
    }

    @Override
    public int getCount() {
        return genres == null ? 0 : genres.size();
    }

    @Override
    public Object getItem(int position) {
        return genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_genre, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.rowGenreName);
        name.setText(genres.get(position).getGenreName());
        return convertView;
    }
}
