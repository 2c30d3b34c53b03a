package com.garvevik.gorilla;

// SKELETON (issue 7 fills it)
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
