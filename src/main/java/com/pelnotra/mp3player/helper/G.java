/*
 * Shares one static MusicService reference between screens; this class only stores it.
 */
package com.pelnotra.mp3player.helper;

import com.pelnotra.mp3player.services.MusicService;

/** Holds the bound MusicService that every screen drives. Null until the songs tab binds it. */
public class G {

    public static MusicService serviceMusic;
}
