/*
 * Client that answers every request locally without a network: it reports itself connected,
 * completes connect and print at once, returns ten generated layout variables, and hands back the
 * layout and printer names it was built with. Replies are direct, synchronous calls on the
 * listener, which must be a MainActivity.ActivityCallback or the cast throws.
 */
package app.client;

import app.text.StringHelper;

import com.ralnovan.lp4appcommander.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DummyCallback implements ClientCallback {
    public ClientListener listener;
    public String[] layouts;
    public String[] printers;

    public DummyCallback(ClientListener listener, String[] layouts, String[] printers) {
        this.listener = listener;
        this.layouts = layouts;
        this.printers = printers;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Reports success at once with a null error; there is no connection state to change.
     */
    @Override
    public void connect() {
        ((MainActivity.ActivityCallback)listener).connectAttemptComplete(null);
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void resetPrinter(String printer) {

    }

    /**
     * Ignores the layout name and always returns ten items of kind 2, titled "Data 1" through
     * "Data 10", with no subtitle or detail.
     */
    @Override
    public void getLayoutVariables(String layout) {
        ArrayList<DataItem> items = new ArrayList<>(10);

        for (int i = 0; i < 10; i++) {
            DataItem item = new DataItem(2, StringHelper.startBuilder("Data ").append(Integer.toString(1 + i)).toString(), null, null);
            items.add(item);
        }

        ((MainActivity.ActivityCallback)listener).getLayoutVariablesComplete(layout, items);
    }

    @Override
    public void getPrinterStatus(String printer) {

    }

    /**
     * Ignores all arguments and reports a result of 0 straight away.
     */
    @Override
    public void print(String printer, String layout, int count, List<DataItem> vars) {
        ((MainActivity.ActivityCallback)listener).printComplete(0);
    }

    @Override
    public void enumPrinters() {
        // Makes one entry per printer name. printers must not be null, and an empty array
        // gives no entries.
        NamedEntry[] entries = new NamedEntry[printers.length];
        for (int i = 0; i < printers.length; i++)
            entries[i] = new NamedEntry(printers[i], 0, 0);
        ((MainActivity.ActivityCallback)listener).enumPrintersComplete(entries);
    }

    /**
     * Passes the array given to the constructor unchanged.
     */
    @Override
    public void enumLayouts() {
        ((MainActivity.ActivityCallback)listener).enumLayoutsComplete(layouts);
    }

}
