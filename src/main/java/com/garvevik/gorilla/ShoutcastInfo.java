package com.garvevik.gorilla;

/**
 * A live stream's status as its SHOUTcast server reports it. none() is the one marker for no
 * status; callers compare it by identity.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String nowPlaying = "";

    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
