package com.garvevik.gorilla;

/**
 * How a sound is played: a file that is streamed or read whole, or a live stream that never ends.
 */
public enum PlayerType {
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
