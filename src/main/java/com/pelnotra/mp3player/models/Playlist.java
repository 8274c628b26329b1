/*
 * Holds a media-store playlist's id and name, with two static helpers that read playlists from the
 * store and delete members from one. listAllPlaylists also adds a Recently Added entry with a
 * negative id, which no store query returns. Utilities.addToPlaylist filters on that id when it
 * needs store playlists only.
 */
package com.pelnotra.mp3player.models;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * A playlist of the media store. The id -2 stands for "Recently Added", which is no store
 * playlist: the songs tab lists the newest songs for it.
 */
public class Playlist {

    /**
     * Store row ids are positive, so this value never matches a real playlist.
     */
    public static final long RECENTLY_ADDED_ID = -2;

    private long playlistId;
    private String name;

    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** "Recently Added" first, then the store's playlists sorted by name. */
    public static ArrayList<Playlist> listAllPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();

        // Added before the query, so it comes first even when the store has no playlists or the
        // query returns null.
        Playlist recentlyAdded = new Playlist();
        recentlyAdded.setPlaylistId(RECENTLY_ADDED_ID);
        recentlyAdded.setName("Recently Added");
        playlists.add(recentlyAdded);

        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        // The provider sorts on NAME, so the order follows its collation, not Java string order.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Playlists.NAME + " ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Playlist playlist = new Playlist();
                    // getColumnIndexOrThrow cannot throw here, since both columns are in the
                    // projection.
                    playlist.setPlaylistId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)));
                    playlist.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)));
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return playlists;
    }

    /** Deletes the song from the members of the playlist. */
    public static void removeFromPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        // Every member row with this audio id is deleted, so a song added twice loses both
        // entries; the other rows keep their play orders.
        resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                new String[]{String.valueOf(audioId)});
    }
}
