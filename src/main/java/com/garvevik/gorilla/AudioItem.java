package com.garvevik.gorilla;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One sound of a playlist, made from one entry of the playlist's four track arrays. Its type entry
 * decides where the sound comes from: "asset" (a file in the app's assets folder), "live" (a live
 * stream) or anything else (a remote file that can be streamed or downloaded).
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_LIVE = "live";

    private static final AudioItem NONE = new AudioItem(null, null, null, null);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public PlayerType playerType;
    final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.playerType = TYPE_LIVE.equals(type) ? PlayerType.LIVE : PlayerType.STREAM;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        type = in.readString();
        playerType = PlayerType.valueOf(in.readString());
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trimmed, without trailing slashes; null gives "".
     */
    public static String normalizeUrl(String url) {
        String normalized = (url == null) ? "" : url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Both items play the same sound: their URLs are the same once normalized, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.hasUrl() && b.hasUrl()
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return hasUrl() && !isAsset() && !playerType.isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsCompat.equals(url, other.url) && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(description, other.description) && ObjectsCompat.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return (url == null) ? 0 : url.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(playerType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
