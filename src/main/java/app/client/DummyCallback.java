package app.client;

import app.text.StringHelper;

import com.ralnovan.lp4appcommander.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Always reports itself connected and answers each call from fixed local data. listener must be a
 * MainActivity.ActivityCallback, or the casts throw ClassCastException.
 */
public final class DummyCallback implements ClientCallback {
    public ClientListener listener;
    public String[] names;
    public String[] paths;

    public DummyCallback(ClientListener listener, String[] names, String[] paths) {
        this.listener = listener;
        this.names = names;
        this.paths = paths;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void connect() {
        ((MainActivity.ActivityCallback)listener).connectAttemptComplete((Exception)null);
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void onStatus(String out) {

    }

    /**
     * Ignores what rule contains and always returns ten items of kind 2, titled "Data 1" through
     * "Data 10", with no subtitle or detail.
     */
    @Override
    public void onLoad(String rule) {
        ArrayList<DataItem> items = new ArrayList<>(10);

        for (int i = 0; i < 10; i++) {
            DataItem item = new DataItem(2, StringHelper.startBuilder("Data ").append(Integer.toString(1 + i)).toString(), null, null);
            items.add(item);
        }

        ((MainActivity.ActivityCallback)listener).getLayoutVariablesComplete(rule, items);
    }

    @Override
    public void onSelect(String key) {

    }

    /**
     * Reports result 0 at once and sends nothing.
     */
    @Override
    public void onRequest(String fileName, String items0, int answer, List<DataItem> items) {
        ((MainActivity.ActivityCallback)listener).printComplete(0);
    }

    @Override
    public void onListLoaded() {
        // Makes one entry per path, named by that path. paths must not be null, and an empty array
        // gives no entries.
        NamedEntry[] entries = new NamedEntry[paths.length];
        for (int i = 0; i < paths.length; i++)
            entries[i] = new NamedEntry(paths[i], 0, 0);
        ((MainActivity.ActivityCallback)listener).enumPrintersComplete(entries);
    }

    @Override
    public void onClose() {
        ((MainActivity.ActivityCallback)listener).enumLayoutsComplete(names);
    }

}
