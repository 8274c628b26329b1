/*
 * Holds one custom permission name as a constant in a nested permission class.
 */
package com.pelnotra.mp3player;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelnotra.mp3player.bestmusicplayer.permission.C2D_MESSAGE";
    }
}
