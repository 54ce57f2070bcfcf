/*
 * Checks that ExtendableSavedState writes its map of named Bundles to a Parcel, and that CREATOR
 * reads back both entries with their values.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {
    @Test
    public void namedBundlesSurviveAParcelRoundTrip() {
        // EMPTY_STATE gives no parent state, so only the named bundles are in play.
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("count", 3);
        Bundle second = new Bundle();
        second.putString("name", "sheet");
        state.states.put("first", first);
        state.states.put("second", second);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding lets CREATOR read what was just written.
        parcel.setDataPosition(0);
        ExtendableSavedState copy = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, copy.states.size());
        assertEquals(3, copy.states.get("first").getInt("count"));
        assertEquals("sheet", copy.states.get("second").getString("name"));
    }
}
