/*
 * Parcelable record of one list entry: an int kind, a title, an optional subtitle and detail, and
 * a mutable tag. sameKeyAs compares kind and the three strings only, while equals and hashCode
 * also include the tag, so two items can share a key yet be unequal. Reading from a Parcel mirrors
 * writing field by field.
 */
package app.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class DataItem implements Parcelable {
    public final int kind;
    
    public final String title;
    public final String subtitle;
    public final String detail;
    
    /**
     * The only mutable field; changing it after the item is put in a hash-based collection changes
     * its hash code, so the item can no longer be found there.
     */
    public String tag;
    
    public DataItem(int kind, String title, String subtitle, String detail) {
        tag = null;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them (kind, title, subtitle, detail,
     * tag); reordering either side breaks the round trip.
     */
    private DataItem(Parcel in) {
        tag = null;
        kind = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        detail = in.readString();
        tag = in.readString();
    }

    public static final Creator<DataItem> CREATOR = new Creator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel in) {
            return new DataItem(in);
        }

        @Override
        public DataItem[] newArray(int size) {
            return new DataItem[size];
        }
    };

    /**
     * other and this title must not be null; a null subtitle or detail matches only another null.
     * For example (2, "A", null, null) matches (2, "A", null, null) whatever the tags.
     */
    public boolean sameKeyAs(DataItem other) {
        if (this == other) return true;
        else if (kind != other.kind
                || !title.equals(other.title)
                || (subtitle != other.subtitle && (subtitle == null || !subtitle.equals(other.subtitle)))
                || (detail != other.detail && (detail == null || !detail.equals(other.detail)))
                ) return false;
        else return true;
    }

    /**
     * Requires the exact class, so a subclass instance is never equal to a DataItem, and the tag
     * must match as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        else if (o == null || DataItem.class != o.getClass()) return false;
        else {
            DataItem item = (DataItem)o;
            if (kind != item.kind
                    || !title.equals(item.title)
                    || (subtitle != item.subtitle && (subtitle == null || !subtitle.equals(item.subtitle)))
                    || (detail != item.detail && (detail == null || !detail.equals(item.detail)))
                    || (tag != item.tag && (tag == null || !tag.equals(item.tag)))
                ) return false;
            else return true;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { kind, title, subtitle, detail, tag });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(detail);
        dest.writeString(tag);
    }
}
