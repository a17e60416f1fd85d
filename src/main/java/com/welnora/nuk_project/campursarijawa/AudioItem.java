/*
 * Describes one track and how to reach it: the type decides whether location names an asset or a
 * remote address, isSame compares the fields that identify a track, and the Parcelable methods
 * carry every field from one component to another.
 */
package com.welnora.nuk_project.campursarijawa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance is returned by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    public String location;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem() {
    }

    public AudioItem(Type type, String location, String title, String description) {
        this.type = type;
        this.location = location;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Both remote types count, so a live stream is remote but, as isDownloadable shows, is never
     * downloadable.
     */
    public boolean isRemote() {
        return type == Type.URL || type == Type.STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Only type, location and title are compared. Two items that differ only in description,
     * album, artist or year count as the same track.
     */
    public boolean isSame(AudioItem other) {
        return other != null
                && type == other.type
                && Objects.equals(location, other.location)
                && Objects.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same, and null never equals an item.
        return a == null ? b == null : a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type travels as its name, or null. createFromParcel reads the fields back in exactly
        // this order, so the two methods must change together.
        out.writeString(type != null ? type.name() : null);
        out.writeString(location);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            String type = in.readString();
            // valueOf throws for a name the enum does not have.
            item.type = type != null ? Type.valueOf(type) : null;
            item.location = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
