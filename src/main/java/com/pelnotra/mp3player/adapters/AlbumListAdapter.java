/*
 * Builds one row per Album from the shared list, reusing recycled rows through a ViewHolder kept
 * in each row's tag. Art is loaded through an ImageLoader2 made for this adapter. The art flag is
 * final, so changing it needs a new adapter.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.lazylist.ImageLoader2;
import com.pelnotra.mp3player.models.Album;

import java.util.ArrayList;

/** Rows of the albums tab: art (when shown), name and number of songs. Shows the list it is handed. */
public class AlbumListAdapter extends ArrayListAdapter<Album> {

    private final boolean showAlbumArt;
    private final ImageLoader2 imageLoader;

    public AlbumListAdapter(Context context, ArrayList<Album> albums, boolean showAlbumArt) {
        super(context, albums);
        this.showAlbumArt = showAlbumArt;
        this.imageLoader = new ImageLoader2(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; its views are looked up once
        // and stored in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_album, parent, false);
            holder = new ViewHolder();
            holder.art = (ImageView) convertView.findViewById(R.id.rowAlbumArt);
            holder.name = (TextView) convertView.findViewById(R.id.rowAlbumName);
            holder.songs = (TextView) convertView.findViewById(R.id.rowAlbumSongs);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = items.get(position);
        holder.name.setText(album.getAlbumName());
        int count = album.getNumberOfSongs();
        // Singular only for exactly one: 1 shows "1 song", and 0 shows "0 songs".
        holder.songs.setText(count + (count == 1 ? " song" : " songs"));

        if (showAlbumArt) {
            holder.art.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(album.getAlbumImage(), holder.art);
        } else {
            // GONE, not INVISIBLE, so the art takes no space in the row.
            holder.art.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView art;
        TextView name;
        TextView songs;
    }
}
