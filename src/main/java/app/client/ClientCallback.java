package app.client;

import java.util.List;

/**
 * The operations the activity calls on a client. PrinterSocketClient, RemoteClient and
 * DummyCallback implement it.
 */
public interface ClientCallback {
    boolean isConnected();

    void connect();

    void disconnect();

    void resetPrinter(String printer);

    void getLayoutVariables(String layout);

    void getPrinterStatus(String printer);

    void print(String printer, String layout, int count, List<DataItem> vars);

    void enumPrinters();

    void enumLayouts();

    /**
     * Has no methods; implementations cast it to MainActivity.ActivityCallback.
     */
    interface ClientListener {
    }
}
