// Stand-in for MyID3's org.cmc.music.myid3.MyID3 (that library is not served): reads and writes
// an MP3 file's title, artist, album and genre through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    // The file's tags (ID3v2 first, ID3v1 for what v2 lacks); null if it is no MP3 mp3agic can read.
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            return null; // not an MP3, or too short to hold one
        }
        ID3v2 v2 = mp3.getId3v2Tag();
        ID3v1 v1 = mp3.getId3v1Tag();
        MusicMetadata meta = new MusicMetadata("simplified");
        meta.setSongTitle(pick(v2 == null ? null : v2.getTitle(), v1 == null ? null : v1.getTitle()));
        meta.setArtist(pick(v2 == null ? null : v2.getArtist(), v1 == null ? null : v1.getArtist()));
        meta.setAlbum(pick(v2 == null ? null : v2.getAlbum(), v1 == null ? null : v1.getAlbum()));
        boolean v1Genre = v1 != null && v1.getGenre() >= 0 && v1.getGenre() < ID3v1Genres.GENRES.length;
        meta.setGenre(pick(v2 == null ? null : v2.getGenreDescription(), v1Genre ? v1.getGenreDescription() : null));
        return new MusicMetadataSet(meta);
    }

    // Writes the values' title, artist, album and genre into the file (an empty value removes
    // that tag). The file's current tags are re-read, so set (the result of read) may be null.
    public void update(File file, MusicMetadataSet set, MusicMetadata values)
            throws IOException, ID3WriteException {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            Mp3File mp3 = new Mp3File(file);
            String genre = values.getGenre();
            ID3v2 v2 = mp3.getId3v2Tag();
            // Tags older than ID3v2.4 take only the ID3v1 genres (in mp3agic); such a tag, or none,
            // is replaced by a v2.4 tag that keeps the old tag's other common fields.
            if (v2 == null || v2.getObseleteFormat() || (!(v2 instanceof ID3v24Tag)
                    && genre != null && genre.length() > 0 && ID3v1Genres.matchGenreDescription(genre) < 0)) {
                v2 = copyOf(v2);
                mp3.setId3v2Tag(v2);
            }
            v2.clearFrameSet(ID3v24Tag.ID_TITLE);
            v2.clearFrameSet(ID3v24Tag.ID_ARTIST);
            v2.clearFrameSet(ID3v24Tag.ID_ALBUM);
            v2.clearFrameSet(ID3v24Tag.ID_GENRE);
            v2.setTitle(values.getSongTitle());
            v2.setArtist(values.getArtist());
            v2.setAlbum(values.getAlbum());
            if (genre != null && genre.length() > 0) {
                v2.setGenreDescription(genre);
            }
            ID3v1 v1 = mp3.getId3v1Tag();
            if (v1 != null) {
                v1.setTitle(values.getSongTitle());
                v1.setArtist(values.getArtist());
                v1.setAlbum(values.getAlbum());
                v1.setGenre(genre == null ? -1 : ID3v1Genres.matchGenreDescription(genre));
            }
            mp3.save(tmp.getPath());
        } catch (UnsupportedTagException | InvalidDataException | NotSupportedException
                | IllegalArgumentException e) {
            tmp.delete();
            throw new ID3WriteException("Cannot write the tags of " + file, e);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    private static ID3v2 copyOf(ID3v2 old) {
        ID3v2 tag = new ID3v24Tag();
        if (old != null) {
            tag.setTrack(old.getTrack());
            tag.setYear(old.getYear());
            tag.setComment(old.getComment());
            tag.setAlbumArtist(old.getAlbumArtist());
            tag.setComposer(old.getComposer());
            if (old.getAlbumImage() != null) {
                tag.setAlbumImage(old.getAlbumImage(), old.getAlbumImageMimeType());
            }
        }
        return tag;
    }

    private static String pick(String first, String second) {
        return first != null && first.length() > 0 ? first : second;
    }
}
