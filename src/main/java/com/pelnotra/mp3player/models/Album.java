/*
 * Plain holder for one album's store id, name, art reference and song count, read and written
 * through getters and setters with no logic or checks.
 */
package com.pelnotra.mp3player.models;

/** One album of the media store, as the albums tab lists it. */
public class Album {

    /**
     * A long, the same type that Utilities.getAlbumArt takes.
     */
    private long albumID;
    private String albumName;
    private String albumImage;
    private int numberOfSongs;

    public long getAlbumID() {
        return albumID;
    }

    public void setAlbumID(long albumID) {
        this.albumID = albumID;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }
}
