package app.client;

import java.util.List;

/**
 * The operations the activity calls on a client. RemoteClient and DummyCallback both implement it.
 */
public interface ClientCallback {
    boolean isConnected();

    void connect();

    void disconnect();

    void onStatus(String text);

    void onLoad(String rule);

    void onSelect(String key);

    void onRequest(String fileName, String items, int answer, List<DataItem> items0);

    void onListLoaded();

    void onClose();

    /**
     * Has no methods; implementations cast it to MainActivity.ActivityCallback.
     */
    interface ClientListener {
    }
}
