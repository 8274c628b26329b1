/*
 * Carries one song's store fields between screens and the playback service. writeToParcel flattens
 * the fields into a Parcel in a fixed order, and CREATOR rebuilds a Song from it. Plain getters
 * and setters back every field; only the parcel code has rules.
 */
package com.pelnotra.mp3player.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio file of the media store. Parcelable, because the songs tab hands its list to the
 * now-playing screen as an intent extra.
 */
public class Song implements Parcelable {

    private String songName;
    private String songFullPath;
    private int songId;
    private String songAlbumName;
    private String artist;
    /**
     * setRingTone writes and compares this Uri, while MusicService hands songFullPath to
     * setDataSource.
     */
    private Uri songUri;
    private String songDuration;
    private long albumID;
    private String albumImage;

    public Song() {
    }

    /**
     * The reads must follow writeToParcel field for field and type for type. A new field has to be
     * added at the same place in both, or every later field is read from the wrong position.
     */
    protected Song(Parcel in) {
        songName = in.readString();
        songFullPath = in.readString();
        songId = in.readInt();
        songAlbumName = in.readString();
        artist = in.readString();
        // writeParcelable records a null Uri, so this read gives the null back.
        songUri = in.readParcelable(Uri.class.getClassLoader());
        songDuration = in.readString();
        albumID = in.readLong();
        albumImage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songName);
        dest.writeString(songFullPath);
        dest.writeInt(songId);
        dest.writeString(songAlbumName);
        dest.writeString(artist);
        dest.writeParcelable(songUri, flags);
        dest.writeString(songDuration);
        dest.writeLong(albumID);
        dest.writeString(albumImage);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by its exact name when it unparcels a Song, for example from
     * an intent extra.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongFullPath() {
        return songFullPath;
    }

    public void setSongFullPath(String songFullPath) {
        this.songFullPath = songFullPath;
    }

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    public String getSongAlbumName() {
        return songAlbumName;
    }

    public void setSongAlbumName(String songAlbumName) {
        this.songAlbumName = songAlbumName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getSongUri() {
        return songUri;
    }

    public void setSongUri(Uri songUri) {
        this.songUri = songUri;
    }

    public String getSongDuration() {
        return songDuration;
    }

    public void setSongDuration(String songDuration) {
        this.songDuration = songDuration;
    }

    public long getAlbumID() {
        return albumID;
    }

    public void setAlbumID(long albumID) {
        this.albumID = albumID;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
    }
}
