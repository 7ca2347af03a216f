/*
 * Reads a track format's values by name, as text or as an integer.
 */
package com.galvano.mediaplayer.player.misc;

public interface IMediaFormat {
    String getString(String name);

    int getInteger(String name);
}
