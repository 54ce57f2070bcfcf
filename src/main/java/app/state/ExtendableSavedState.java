/*
 * Parcelable view saved state that carries, beside the superclass's parent state, a map from
 * string keys to Bundles. writeToParcel writes the parent state, then the entry count, then all
 * keys as one string array, then the Bundles as a typed array in the same index order. The Parcel
 * constructor reads these back in exactly that order and rebuilds the map by pairing keys[i] with
 * bundles[i]. CREATOR sends both createFromParcel overloads to that constructor, with a null
 * loader when none is given.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

import app.text.StringHelper;

/**
 * Saved state that also carries a map of named Bundles
 * and handles parceling of them.
 */
public class ExtendableSavedState extends AbsSavedState {
    /* states bundles */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(final Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    public ExtendableSavedState(final Parcel source, final ClassLoader loader) {
        super(source, loader);
        // The count is read first so both arrays can be sized before being filled in place; it
        // must equal the size written by writeToParcel.
        final int size = source.readInt();
        final String[] keys = new String[size];
        source.readStringArray(keys);

        final Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);

        // Keys and bundles are matched by index, so entry 1 gets the second key and the second
        // bundle.
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; ++i) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The parent state is written first because the superclass constructor reads it before
        // this class reads its own fields.
        dest.writeParcelable(getSuperState(), flags);
        final int size = states.size();
        dest.writeInt(size);

        final String[] keys = new String[size];
        final Bundle[] states = new Bundle[size];
        // Parallel arrays keep each key at the same index as its Bundle, which the reading
        // constructor relies on.
        for (int i = 0; i < size; ++i) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }

    @Override
    public String toString() {
        // The identity hash in hex tells instances apart in log output.
        return StringHelper.startBuilder("ExtendableSavedState{")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append(" states=").append(states)
                .append("}")
                .toString();
    }

    public static final Creator<ExtendableSavedState> CREATOR =
            new ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                    return new ExtendableSavedState(source, loader);
                }

                @Override
                public ExtendableSavedState createFromParcel(final Parcel source) {
                    return new ExtendableSavedState(source, null);
                }

                @Override
                public ExtendableSavedState[] newArray(final int size) {
                    return new ExtendableSavedState[size];
                }
            };
}
