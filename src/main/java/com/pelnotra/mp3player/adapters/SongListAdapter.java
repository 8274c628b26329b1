/*
 * Builds one row per Song and marks the row at selectedPosition with a background computed by
 * Utilities.getBrightness from the body colour string. Each setter stores its value and calls
 * notifyDataSetChanged, so the list redraws with the new list, selection or colour. Every row sets
 * its own background, so a recycled row never keeps an old highlight.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.lazylist.ImageLoader2;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;

/**
 * Rows of the songs tab: art (when shown), title, artist and duration. The selected row (the song
 * playing) has a darker shade of the body colour behind it; -1 selects none. Shows the list it is
 * handed, until setSongsList hands it another.
 */
public class SongListAdapter extends ArrayListAdapter<Song> {

    // How much darker than the body colour the selected row is.
    private static final double SELECTED_SHADE = 0.6;

    private final boolean showAlbumArt;
    private final ImageLoader2 imageLoader;
    private String bodyColor;
    private int selectedPosition = -1;

    public SongListAdapter(Context context, ArrayList<Song> songs, boolean showAlbumArt, String bodyColor) {
        super(context, songs);
        this.showAlbumArt = showAlbumArt;
        this.bodyColor = bodyColor;
        this.imageLoader = new ImageLoader2(context);
    }

    public void setSongsList(ArrayList<Song> songs) {
        // Replaces the list reference, not its contents; getCount and getItem read the new list
        // from then on. The selected position is left as it is, so it may point at a different
        // song in the new list.
        this.items = songs;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void changeBodyColor(String bodyColor) {
        this.bodyColor = bodyColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_song, parent, false);
            holder = new ViewHolder();
            holder.art = (ImageView) convertView.findViewById(R.id.rowSongArt);
            holder.title = (TextView) convertView.findViewById(R.id.rowSongTitle);
            holder.artist = (TextView) convertView.findViewById(R.id.rowSongArtist);
            holder.duration = (TextView) convertView.findViewById(R.id.rowSongDuration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Song song = items.get(position);
        holder.title.setText(song.getSongName());
        holder.artist.setText(song.getArtist());
        holder.duration.setText(song.getSongDuration());

        if (showAlbumArt) {
            holder.art.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(song.getAlbumImage(), holder.art);
        } else {
            holder.art.setVisibility(View.GONE);
        }

        // Needs both a matching position and a colour: when bodyColor is null, even the selected
        // row is transparent.
        if (position == selectedPosition && bodyColor != null) {
            // getBrightness receives the colour string and 0.6.
            convertView.setBackgroundColor(Utilities.getBrightness(bodyColor, SELECTED_SHADE));
        } else {
            // Cleared explicitly because the row may be a recycled one that was selected before.
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView art;
        TextView title;
        TextView artist;
        TextView duration;
    }
}
