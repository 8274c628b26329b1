// Stand-in for MyID3's org.cmc.music.common.ID3WriteException (that library is not served):
// the tags could not be written into the file.
package org.cmc.music.common;

public class ID3WriteException extends Exception {

    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
