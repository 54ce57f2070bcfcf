/*
 * Checks two DataItem rules: sameKeyAs compares the four constructor values and ignores the
 * entered tag, and a Parcel round trip restores every field, including the tag.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataItemTest {
    @Test
    public void sameKeyIgnoresOnlyTheEnteredValue() {
        DataItem item = new DataItem(1, "Name", "Your name", "n");
        DataItem entered = new DataItem(1, "Name", "Your name", "n");
        // Only the tag differs from item, so a true result shows that sameKeyAs leaves the tag
        // out.
        entered.tag = "Ada";
        assertTrue(item.sameKeyAs(entered));
        assertFalse(item.sameKeyAs(new DataItem(2, "Name", "Your name", "n")));
        assertFalse(item.sameKeyAs(new DataItem(1, "Street", "Your name", "n")));
        assertFalse(item.sameKeyAs(new DataItem(1, "Name", null, "n")));
        assertFalse(item.sameKeyAs(new DataItem(1, "Name", "Your name", null)));
        assertTrue(new DataItem(2, "Data 1", null, null).sameKeyAs(new DataItem(2, "Data 1", null, null)));
        assertFalse(new DataItem(2, "Data 1", null, null).sameKeyAs(new DataItem(2, "Data 1", "s", null)));
    }

    @Test
    public void parcelKeepsEveryFieldInOrder() {
        DataItem item = new DataItem(1, "Name", "Your name", "n");
        item.tag = "Ada";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position must go back to the start, because writing leaves it at the end, where
        // reading would find no data.
        parcel.setDataPosition(0);
        DataItem copy = DataItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertEquals("Ada", copy.tag);
    }
}
