/*
 * Holds one track's path, texts and media type. A path containing "://" counts as a URL, any other
 * non-null path counts as an asset, and only URLs are downloadable. Tracks are compared two ways:
 * isSameItem matches normalized paths ignoring case, while equals compares every field. Items
 * travel between components as Parcelables, written and read in one fixed field order.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a URL, or an asset in the playlist's audio folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in the track types array.
     */
    enum MediaType {
        AUDIO, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String title;
    String description;
    String artist;
    String composer;
    String year;
    String path;
    MediaType mediaType;

    AudioItem(String path, String title, String description, MediaType mediaType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    static AudioItem empty() {
        // With a null path, the empty item is neither a URL nor an asset.
        return new AudioItem(null, null, null, MediaType.AUDIO);
    }

    boolean isUrl() {
        return (path != null) && path.contains("://");
    }

    boolean isAsset() {
        return (path != null) && !isUrl();
    }

    /**
     * Only URLs can be downloaded into the cache.
     */
    boolean isDownloadable() {
        return isUrl();
    }

    /**
     * Trims the path and decodes its escapes, so "a%20b.mp3" and "a b.mp3" compare equal.
     */
    static String normalizePath(String path) {
        // A null path throws here; isSameItem checks for null before calling.
        return Uri.decode(path.trim());
    }

    /**
     * Items are the same track when their normalized paths match, ignoring case.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null item or a null path on either side gives false, so two pathless items are never
        // the same track.
        return (a != null) && (b != null) && (a.path != null) && (b.path != null)
                && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return Objects.equals(path, a.path) && Objects.equals(title, a.title)
                && Objects.equals(description, a.description) && Objects.equals(artist, a.artist)
                && Objects.equals(composer, a.composer) && Objects.equals(year, a.year)
                && (mediaType == a.mediaType);
    }

    @Override
    public int hashCode() {
        // Only path and title are hashed, a subset of the fields that equals compares, so equal
        // items still hash equal.
        return Objects.hash(path, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel, which reads the three constructor strings first.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(composer);
        out.writeString(year);
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // mediaType is passed as null and then set from the last string once the other fields
            // are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.composer = in.readString();
            item.year = in.readString();
            // valueOf turns the stored name back into its constant; an unknown name throws.
            item.mediaType = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
