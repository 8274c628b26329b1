// Stand-in for MyID3's org.cmc.music.metadata.MusicMetadataSet (that library is not served):
// the tags read from one file, merged into one MusicMetadata.
package org.cmc.music.metadata;

public class MusicMetadataSet {

    private final MusicMetadata simplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    public MusicMetadata getSimplified() {
        return simplified;
    }
}
