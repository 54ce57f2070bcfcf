/*
 * TCP client using TcpClientBase framing with '#' start, '*' end and ':' separator. Status queries
 * go out as 'A' frames and print jobs as 'P' frames, and incoming 'S' frames become printerStatus
 * callbacks. Layout variables are not fetched from the server; one item named by defaultName is
 * returned instead. Listener calls are posted to the client's handler thread, and a failed read
 * disconnects and reports the loss.
 */
package app.client;

import android.os.Handler;
import android.util.Log;

import com.ralnovan.lp4appcommander.MainActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class RemoteClient extends TcpClientBase implements ClientCallback {
    public final ClientListener listener;
    public final String defaultName;

    /**
     * Runs on the receiver thread; it decodes each result and posts any listener call to handler,
     * so the listener is always called on the handler's thread.
     */
    public static class RemoteMessageHandler implements MessageHandler {
        public final Handler handler;
        public final ClientListener listener;
        public final Runnable onError;

        public RemoteMessageHandler(Handler handler, ClientListener listener, Runnable onError) {
            this.handler = handler;
            this.listener = listener;
            this.onError = onError;
        }

        @Override
        public boolean handle(ReceiveResult result) {
            // Returning false ends the receive loop; the posted onError then disconnects and
            // reports the loss.
            if (result instanceof ReceiveResult.ReceiveError) {
                handler.post(onError);
                return false;
            } else {
                ServerMessage success = ((ReceiveResult.ReceiveSuccess)result).message;
                char tag = (char)success.type;
                ByteBuffer bb = success.body;
                // Copies the remaining body bytes, advancing the body's position to its limit.
                byte[] array = new byte[bb.remaining()];
                bb.get(array);

                String str;
                try {
                    // ISO-8859-1 maps each byte to one char, so no byte is lost; the charset is
                    // required on every Java platform, so the catch does not fire.
                    str = new String(array, "ISO-8859-1");
                } catch (final java.io.UnsupportedEncodingException exc) { throw new RuntimeException(exc); }

                if (tag == 'S') {
                    String[] pc;
                    String s0, s1;
                    // The -1 limit keeps trailing empty fields, so "a;b;" gives three parts, while
                    // "a;b" gives two and is handled as an error. The second part is not used.
                    pc = str.split(";", -1);
                    if (pc.length != 3) {
                        handler.post(onError);
                        return false;
                    } else {
                        s0 = pc[0];
                        s1 = pc[2];
                        // For the body "P1;x;ok" this posts printerStatus("P1", "ok").
                        handler.post(() -> ((MainActivity.ActivityCallback)listener).printerStatus(s0, s1));
                        return true;
                    }
                } else {
                    // Other types are only logged, and returning true keeps the receiver reading.
                    Log.w("RemoteMessageHandler", "unhandled message: " + tag + ":" + success);
                }
            }
            return true;
        }
    }

    public RemoteClient(ClientListener listener, String host, int port, String name) {
        super(host, port);
        this.listener = listener;
        this.defaultName = name;
    }

    /**
     * For example, getPrinterStatus("P1") sends the six bytes #A:P1*.
     */
    @Override
    public MessageFormat createFormat() {
        return new MessageFormat((byte)'#', (byte)'*', (byte)':');
    }

    @Override
    public MessageHandler createMessageHandler() {
        // Disconnects first, so the socket and receiver are torn down before the listener hears of
        // the loss.
        return new RemoteMessageHandler(handler, listener, () -> {
            disconnect();
            onConnectionLost();
        });
    }

    @Override
    public void onConnectionLost() {
        ((MainActivity.ActivityCallback)listener).disconnected();
    }

    @Override
    public void onConnectResult(ConnectResult result) {
        // super runs first, so state and receiver are set up before the listener is told; on
        // success isConnected already returns true.
        super.onConnectResult(result);
        if (result instanceof ConnectResult.ConnectFailure) {
            IOException exc = ((ConnectResult.ConnectFailure)result).exception;
            ((MainActivity.ActivityCallback)listener).connectAttemptComplete(exc);
        } else {
            ((MainActivity.ActivityCallback)listener).connectAttemptComplete(null);
        }
    }

    @Override
    public void resetPrinter(String printer) {

    }

    @Override
    public void getLayoutVariables(String layout) {
        // The layout is only echoed back; posting makes the reply arrive after this call returns
        // rather than inside it.
        final DataItem item = new DataItem(2, defaultName, null, null);
        handler.post(() -> {
            List<DataItem> items = Collections.singletonList(item);
            ((MainActivity.ActivityCallback)listener).getLayoutVariablesComplete(layout, items);
        });
    }

    @Override
    public void getPrinterStatus(String key) {
        byte[] str;
        try {
            // Characters outside ISO-8859-1 become '?' in the encoded bytes.
            str = key.getBytes("ISO-8859-1");
        } catch (final java.io.UnsupportedEncodingException exc) { throw new RuntimeException(exc); }
        send((byte)'A', str);
    }

    @Override
    public void print(String printer, String layout, int count, List<DataItem> vars) {
        // The payload is "printer;layout;count[;tag]", for example "P1;F;1;t". Fields must not
        // contain ';', and a null tag appears as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(printer);
        sb.append(';');
        sb.append(layout);
        sb.append(';');
        sb.append(count);
        if (vars != null && !vars.isEmpty()) {
            sb.append(';');
            sb.append(vars.get(0).tag);
        }
        String str = sb.toString();
        byte[] bytes;
        try {
            bytes = str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException exc) { throw new RuntimeException(exc); }

        send((byte)'P', bytes);
        // Success is posted right after the write is queued, without waiting for the write or any
        // server reply.
        handler.post(() -> ((MainActivity.ActivityCallback)listener).printComplete(0));
    }

    @Override
    public void enumPrinters() {

    }

    @Override
    public void enumLayouts() {

    }
}
