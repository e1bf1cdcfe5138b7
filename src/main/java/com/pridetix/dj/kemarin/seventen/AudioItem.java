package com.pridetix.dj.kemarin.seventen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file in the app's assets, a remote audio file, a live stream, or a
 * resource reference (a playlist file) that expansion replaces with the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named by the words of the *_track_types string arrays.
     */
    public enum Source {
        /**
         * The constants are stored by name() in parcels, so renaming one breaks reading a parcel
         * written with the old name.
         */
        LOCAL, REMOTE, LIVE, RESOURCE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "local", "remote", "live" or "resource"; valueOf throws on any other word.
         */
        static Source fromType(String type) {
            // Locale.ROOT keeps the upper-casing independent of the device language. Surrounding
            // spaces are allowed, e.g. " Live " gives LIVE. A null type throws.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    // Shared instance that matches no real track
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A name that is not a constant makes valueOf throw.
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are equal, a null and an item are not.
     */
    public static boolean equalItems(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    public boolean isLocal() {
        return source == Source.LOCAL;
    }

    /**
     * A resource reference is not a track, and an item without a URL has nothing to play.
     */
    public boolean isPlayable() {
        return (source != Source.RESOURCE) && (url != null) && (url.length() > 0);
    }

    /**
     * Remote files and streams have a web address worth sharing; a local file's name is not.
     */
    public boolean showsUrl() {
        return !isLocal() && isPlayable();
    }

    /**
     * The same track: same URL and title.
     */
    public boolean matches(AudioItem other) {
        // Description, album, artist, year and source are not compared. Two null URLs, or two null
        // titles, count as the same.
        return (other != null) && same(url, other.url) && same(title, other.title);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null source throws here, so every parcelled item needs a source.
        dest.writeString(source.name());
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
