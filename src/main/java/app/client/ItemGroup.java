/*
 * Pairs a fixed text key with a replaceable list of data items that starts empty.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ItemGroup {
    public final String text;
    public List<DataItem> items;

    public ItemGroup(String text) {
        items = new ArrayList<>();
        this.text = text;
    }
}
