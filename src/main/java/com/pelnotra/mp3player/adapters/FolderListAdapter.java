/*
 * Each entry is either a subfolder, shown with the fixed folder drawable, or a song, shown with
 * its album art or with no icon. Rows are recycled through a ViewHolder, so each branch sets the
 * icon's visibility itself.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.lazylist.ImageLoader2;
import com.pelnotra.mp3player.models.Folder;

import java.util.ArrayList;

/**
 * Rows of the folders tab: a folder icon for subfolders, album art (when shown) for songs, and the
 * name. Shows the list it is handed.
 */
public class FolderListAdapter extends ArrayListAdapter<Folder> {

    private final boolean showAlbumArt;
    private final ImageLoader2 imageLoader;

    public FolderListAdapter(Context context, boolean showAlbumArt, ArrayList<Folder> folders) {
        super(context, folders);
        this.showAlbumArt = showAlbumArt;
        this.imageLoader = new ImageLoader2(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_folder, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.rowFolderIcon);
            holder.name = (TextView) convertView.findViewById(R.id.rowFolderName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Folder folder = items.get(position);
        holder.name.setText(folder.getName());

        // Folders are checked first, so the art flag affects only song entries.
        if (folder.isFolder()) {
            holder.icon.setVisibility(View.VISIBLE);
            // Forget any art this recycled row was still waiting for.
            imageLoader.DisplayImage("", holder.icon);
            // The drawable is set after the loader call.
            holder.icon.setImageResource(R.drawable.folder);
        } else if (showAlbumArt) {
            holder.icon.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(folder.getAlbumImage(), holder.icon);
        } else {
            // Songs get no icon when art is off; a recycled row's icon is hidden along with
            // whatever it showed.
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
