package com.garvevik.gorilla;

/**
 * Artist, album and year read from a sound file's tags.
 */
public class AudioMetadata {
    public String artist;
    public String album;
    public String year;
}
