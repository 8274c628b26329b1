/*
 * Plain holder for one folders-tab row. Subfolder rows and song rows both carry a name, path and
 * art, and only isFolder tells them apart.
 */
package com.pelnotra.mp3player.models;

/**
 * One row of the folders tab: either a subfolder of the current path or a song directly in it.
 * fullPath is the path of the song the row was made from.
 */
public class Folder {

    private String name;
    private String fullPath;
    private String albumImage;
    /**
     * Defaults to false, so a row counts as a song until setIsFolder(true) is called.
     */
    private boolean isFolder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }
}
