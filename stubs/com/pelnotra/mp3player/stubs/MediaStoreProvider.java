/*
 * Stands in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * It keeps MediaStore.Audio's media, albums, artists, genres and playlists in SQLite and answers the
 * queries, inserts, updates and deletes the app makes through ContentResolver. The host (tests, the
 * start class) registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media")
 * and fills it the way the media scanner would:
 *   insert(content://media/external/audio/media, {_data, title, artist, album, duration, year, ...})
 *   insert(content://media/external/audio/genres, {name})
 *   insert(content://media/external/audio/genres/<genre id>/members, {audio_id})
 */
package com.pelnotra.mp3player.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, GENRE_MEMBERS = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, PLAYLIST_MEMBERS = 9, ALBUM_ART = 10;

    // Indexed by match code: the table or view a query reads, the table a write changes, and the
    // column the id in the Uri (path segment 3, as in external/audio/playlists/<id>/members) filters.
    private static final String[] READ = {null, "audio", "audio", "albums", "artists", "genres",
            "genre_members", "playlists", "playlists", "playlist_members"};
    private static final String[] WRITE = {null, "audio", "audio", null, null, "genres",
            "genres_map", "playlists", "playlists", "playlists_map"};
    private static final String[] URI_ID_COLUMN = {null, null, "_id", null, null, null,
            "genre_id", null, "_id", "playlist_id"};

    // The audio columns the member views carry next to their own.
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, duration, "
            + "artist, artist_id, album, album_id, track, year, date_added, date_modified, "
            + "is_music, is_ringtone, is_notification, is_alarm";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment matches any volume name, so internal and external Uris share one set
        // of tables here, unlike a device, where each volume has its own store.
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1); // in memory: each registered provider starts empty
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
                    + "_size INTEGER, mime_type TEXT, title TEXT, duration INTEGER, artist TEXT, artist_id INTEGER, "
                    + "album TEXT, album_id INTEGER, track INTEGER, year INTEGER, date_added INTEGER, "
                    + "date_modified INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, "
                    + "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
            db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, "
                    + "genre_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                    + "_data TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, "
                    + "playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
            // album_art here is always a content Uri string, even for an album with no picture; on
            // a device this column holds a file path to the cached art, or null when there is
            // none.
            db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, MIN(artist) AS artist, "
                    + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
                    + "'content://media/external/audio/albumart/' || album_id AS album_art FROM audio GROUP BY album_id");
            db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, "
                    + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
            db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, " + AUDIO_COLUMNS
                    + ", genres_map.audio_id AS audio_id, genre_id FROM genres_map JOIN audio ON audio._id = genres_map.audio_id");
            db.execSQL("CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id, " + AUDIO_COLUMNS
                    + ", playlists_map.audio_id AS audio_id, playlist_id, play_order FROM playlists_map "
                    + "JOIN audio ON audio._id = playlists_map.audio_id");
            // A deleted song leaves its genres and playlists; a deleted genre or playlist leaves no members.
            db.execSQL("CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN "
                    + "DELETE FROM genres_map WHERE audio_id = old._id; DELETE FROM playlists_map WHERE audio_id = old._id; END");
            db.execSQL("CREATE TRIGGER genres_cleanup DELETE ON genres BEGIN DELETE FROM genres_map WHERE genre_id = old._id; END");
            db.execSQL("CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN "
                    + "DELETE FROM playlists_map WHERE playlist_id = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /** The caller's selection, narrowed to the row or parent the Uri names. */
    private static String where(int match, String selection) {
        if (URI_ID_COLUMN[match] == null)
            return selection;
        String own = URI_ID_COLUMN[match] + "=?";
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (URI_ID_COLUMN[match] == null)
            return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(3);
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == ALBUM_ART)
            throw new IllegalArgumentException("Album art is opened as a file: " + uri);
        Cursor cursor = helper.getReadableDatabase().query(READ[match], projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, TextUtils.isEmpty(sortOrder) ? null : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (match) {
            case MEDIA:
                id = db.insertOrThrow("audio", null, withScannerDefaults(db, row));
                break;
            case GENRES:
                String name = row.getAsString(MediaStore.Audio.Genres.NAME);
                if (TextUtils.isEmpty(name))
                    throw new IllegalArgumentException("A genre needs a name");
                // One row per genre name: a second insert answers the existing one.
                id = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT _id FROM genres WHERE name=?), -1)",
                        new String[]{name});
                if (id < 0)
                    id = db.insertOrThrow("genres", null, row);
                break;
            case GENRE_MEMBERS:
                row.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insertOrThrow("genres_map", null, row);
                break;
            case PLAYLISTS:
                if (TextUtils.isEmpty(row.getAsString(MediaStore.Audio.Playlists.NAME)))
                    throw new IllegalArgumentException("A playlist needs a name");
                id = db.insertOrThrow("playlists", null, row);
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                row.put("playlist_id", Long.parseLong(playlistId));
                if (!row.containsKey(MediaStore.Audio.Playlists.Members.PLAY_ORDER))
                    row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, DatabaseUtils.longForQuery(db,
                            "SELECT IFNULL(MAX(play_order), 0) + 1 FROM playlists_map WHERE playlist_id=?",
                            new String[]{playlistId}));
                id = db.insertOrThrow("playlists_map", null, row);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    /** Fills what the media scanner derives from the file when the host left it out. */
    private static ContentValues withScannerDefaults(SQLiteDatabase db, ContentValues row) {
        String path = row.getAsString(MediaStore.Audio.Media.DATA);
        File file = path == null ? null : new File(path);
        if (file != null && row.getAsString(MediaStore.Audio.Media.DISPLAY_NAME) == null)
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        if (file != null && TextUtils.isEmpty(row.getAsString(MediaStore.Audio.Media.TITLE))) {
            String name = file.getName();
            row.put(MediaStore.Audio.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        if (TextUtils.isEmpty(row.getAsString(MediaStore.Audio.Media.ALBUM)))
            row.put(MediaStore.Audio.Media.ALBUM, file != null && file.getParentFile() != null
                    ? file.getParentFile().getName() : MediaStore.UNKNOWN_STRING);
        if (TextUtils.isEmpty(row.getAsString(MediaStore.Audio.Media.ARTIST)))
            row.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        if (!row.containsKey(MediaStore.Audio.Media.ALBUM_ID))
            row.put(MediaStore.Audio.Media.ALBUM_ID, keyId(db, "album", row.getAsString(MediaStore.Audio.Media.ALBUM)));
        if (!row.containsKey(MediaStore.Audio.Media.ARTIST_ID))
            row.put(MediaStore.Audio.Media.ARTIST_ID, keyId(db, "artist", row.getAsString(MediaStore.Audio.Media.ARTIST)));
        if (!row.containsKey(MediaStore.Audio.Media.DATE_ADDED))
            row.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return row;
    }

    /** The id songs with this album (or artist) name already have, else the next free one. */
    private static long keyId(SQLiteDatabase db, String column, String name) {
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + column + "_id FROM audio WHERE " + column
                + "=? LIMIT 1), (SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio))", new String[]{name});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match >= WRITE.length || WRITE[match] == null)
            throw new UnsupportedOperationException("Cannot update " + uri);
        int count = helper.getWritableDatabase().update(WRITE[match], values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match >= WRITE.length || WRITE[match] == null)
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        String rows = where(match, selection);
        String[] rowArgs = whereArgs(match, uri, selectionArgs);
        // As on a device, deleting a song's row deletes its file too.
        List<String> files = new ArrayList<>();
        if ("audio".equals(WRITE[match])) {
            Cursor cursor = helper.getReadableDatabase().query("audio", new String[]{MediaStore.Audio.Media.DATA},
                    rows, rowArgs, null, null, null);
            while (cursor.moveToNext())
                files.add(cursor.getString(0));
            cursor.close();
        }
        int count = helper.getWritableDatabase().delete(WRITE[match], rows, rowArgs);
        for (String path : files)
            if (path != null)
                new File(path).delete();
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match == MEDIA_ID) {
            String type = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                    "SELECT IFNULL((SELECT mime_type FROM audio WHERE _id=?), '')", new String[]{uri.getLastPathSegment()});
            return type.isEmpty() ? null : type;
        }
        // Genres and playlists get vnd.android.cursor.dir/genres and /playlists here, and a single
        // playlist also gets a dir type, while MediaStore's own types are
        // vnd.android.cursor.dir/genre and /playlist, with an item type for one playlist.
        return match == ALBUM_ART ? "image/*" : "vnd.android.cursor.dir/" + READ[match];
    }

    /** Album art, as the store serves it: the picture embedded in a song of that album. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART)
            throw new FileNotFoundException("No file behind " + uri);
        String albumId = uri.getLastPathSegment();
        Cursor cursor = helper.getReadableDatabase().query("audio", new String[]{MediaStore.Audio.Media.DATA},
                "album_id=?", new String[]{albumId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    Mp3File mp3 = new Mp3File(cursor.getString(0));
                    byte[] image = mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
                    if (image != null) {
                        // A file of its own each time, as another thread may still be reading an earlier one.
                        // Its name goes once it is open, so no copies pile up in the cache.
                        File art = File.createTempFile("albumart_" + albumId, null, getContext().getCacheDir());
                        FileOutputStream out = new FileOutputStream(art);
                        out.write(image);
                        out.close();
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                        art.delete();
                        return descriptor;
                    }
                } catch (Exception e) {
                    // Unreadable file: try the album's next song.
                }
            }
        } finally {
            cursor.close();
        }
        throw new FileNotFoundException("No album art for album " + albumId);
    }
}
