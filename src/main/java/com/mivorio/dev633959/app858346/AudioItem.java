/*
 * Describes a playlist track by its uri, texts and Type, and is Parcelable so it can travel in
 * intents and bundles. Two items are the same track only when both the uri and the type match. A
 * remote file given by an http or https uri is the one kind that can be cached. none() is a shared
 * sentinel with a null uri, so it matches nothing.
 */
package com.mivorio.dev633959.app858346;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type says where its audio comes from: an asset under the
 * playlist's folder, a remote file, a live stream, or a list of tracks that expansion replaces by
 * the tracks it lists.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET,
        FILE,
        STREAM,
        LIST;

        public boolean isLiveStream()
        {
            // Only STREAM counts; a remote FILE with the same uri does not.
            return this == STREAM;
        }

        /**
         * The track-type names of the resource arrays: "asset", "file", "stream" and "list".
         */
        public static Type fromName(String name)
        {
            // For example, " file " becomes FILE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Its null uri means isSameItem is false even against itself, so areSame(none(), none()) is
     * false.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A sentinel that is the same item as no row.
     */
    public static AudioItem none()
    {
        return NONE;
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other)
    {
        // A null uri never matches. The same uri as an ASSET and as a FILE counts as two different
        // tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * An asset's uri is a file name relative to the playlist's folder.
     */
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    public boolean isCacheable()
    {
        return type == Type.FILE && hasShareableUri();
    }

    public boolean hasShareableUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes by ordinal, so createFromParcel reads it back correctly only while both
        // sides have the same constant order. A null type throws here.
        out.writeInt(type.ordinal());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates the arguments left to right, so these three reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.values()[in.readInt()];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
