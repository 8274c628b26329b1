// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadata (that library is not served):
// the title, artist, album and genre of a song; null where the file has none.
package org.cmc.music.metadata;

public class MusicMetadata {

    private String songTitle;
    private String artist;
    private String album;
    private String genre;

    // The name only labels the metadata in the original library; nothing here uses it.
    public MusicMetadata(String name) {
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }
}
