/*
 * Speaks a line-based text protocol with a printer server over TCP. Each request body is built as
 * Latin-1 text and sent with a one-byte type through the inherited send. Replies reach
 * ReplyHandler.handle, which decodes the body, splits it on carriage returns and tabs according to
 * its type, and posts the matching ActivityCallback method through the Android Handler, so the
 * listener runs on that handler's thread. A receive error disconnects the client before the
 * listener's disconnected callback is called.
 */
package app.client;

import android.os.Handler;
import android.util.Log;

import com.ralnovan.lp4appcommander.MainActivity.ActivityCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PrinterSocketClient extends TcpClientBase implements ClientCallback {
    /**
     * Replies are split on these characters: carriage return separates lines and tab separates
     * fields. The request builders write the same characters as literals, so changing these
     * constants changes only reply parsing.
     */
    private static final char LINE_SEP_CR = '\r';
    private static final char FIELDSEP_TAB = '\t';

    /**
     * These reply type codes are the switch labels in ReplyHandler.handle. Requests send the same
     * letters as literals, and also send 'R' for reset, which has no case here, so an 'R' reply
     * would reach the default branch.
     */
    private static final char RE_TYPE_PRINTERS = 'E';
    private static final char RE_TYPE_LAYOUTS = 'L';
    private static final char RE_TYPE_PRINT = 'P';
    private static final char RE_TYPE_STATUS = 'S';
    private static final char RE_TYPE_VARIABLES = 'V';

    /**
     * Every notification casts this listener to ActivityCallback, so the listener passed in must
     * implement it, or the first callback throws ClassCastException.
     */
    public final ClientCallback.ClientListener listener;

    public PrinterSocketClient(ClientCallback.ClientListener listener, String host, int port) {
        super(host, port);
        this.listener = listener;
    }

    @Override
    public void onConnectResult(ConnectResult result) {
        super.onConnectResult(result);

        // A failure hands its IOException to the listener; any other result is reported as success
        // by passing null.
        if (result instanceof ConnectResult.ConnectFailure) {
            IOException exception = ((ConnectResult.ConnectFailure) result).exception;
            ((ActivityCallback) listener).connectAttemptComplete(exception);

        } else {
            ((ActivityCallback) listener).connectAttemptComplete(null);
        }
    }

    @Override
    public void resetPrinter(String id) {
        send((byte) 'R', toLatin1Bytes(id));
    }

    @Override
    public void print(String printerId, String formId, int copies, final List<DataItem> listDataItem) {
        StringBuilder request = new StringBuilder();
        // The header is the printer, form and copy count separated by tabs, followed by a carriage
        // return and a fixed number field. For example, printer "P1", form "F7" and 2 copies give
        // "P1\tF7\t2\r999999998", and each item then appends "\ttitle=tag".
        request.append(printerId).append('\t').append(formId).append('\t').append(copies).append('\r').append("999999998");

        for (DataItem item : listDataItem) {
            // Items with an empty title or no tag are left out of the request entirely.
            if (!item.title.isEmpty() && item.tag != null) {
                request.append('\t').append(item.title).append('=').append(item.tag);
            }
        }

        send((byte) 'P', toLatin1Bytes(request.toString()));
    }

    @Override
    public void getPrinterStatus(String printerId) {
        // The left operand is a String, so '\t' and 1 are appended as text, not summed as chars:
        // printer "P1" sends "P1\t1".
        send((byte) 'S', toLatin1Bytes(printerId + '\t' + 1));
    }

    @Override
    public void getLayoutVariables(String formId) {
        send((byte) 'V', toLatin1Bytes(formId + '\t' + 1));
    }

    @Override
    public void enumPrinters() {
        send((byte) 'E', null);
    }

    @Override
    public void enumLayouts() {
        send((byte) 'L', null);
    }

    @Override
    public MessageHandler createMessageHandler() {
        // After a receive error this action calls disconnect first, and only then tells the
        // listener through onConnectionLost.
        return new ReplyHandler(handler, listener, () -> {
            disconnect();
            onConnectionLost();
        });
    }

    @Override
    public MessageFormat createFormat() {
        return new MessageFormat((byte) 2, (byte) 3, (byte) 58);
    }

    @Override
    public void onConnectionLost() {
        ((ActivityCallback) listener).disconnected();
    }

    /**
     * ISO-8859-1 is a charset every Java platform must support, so this checked exception does not
     * arise in practice. Characters outside Latin-1 are encoded as '?'.
     */
    public static byte[] toLatin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static class ReplyHandler implements MessageHandler {
        public final Handler handler;
        public final ClientCallback.ClientListener listener;
        public final Runnable onFailure;

        public ReplyHandler(
                Handler handler,
                ClientCallback.ClientListener listener,
                Runnable onFailure
        ) {
            this.handler = handler;
            this.listener = listener;
            this.onFailure = onFailure;
        }

        /**
         * Returns false when the receive failed or a reply is malformed, and true when a callback
         * was posted or the type is unknown. A malformed reply posts no callback at all.
         */
        @Override
        public boolean handle(ReceiveResult result) {
            if (result instanceof ReceiveResult.ReceiveError) {
                handler.post(onFailure);
                return false;
            }

            ServerMessage msg = ((ReceiveResult.ReceiveSuccess) result).message;
            char type = (char) msg.type;
            byte[] bytes = new byte[msg.body.remaining()];
            msg.body.get(bytes);
            final String str;
            try {
                str = new String(bytes, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            switch (type) {
            case RE_TYPE_VARIABLES:
                // Limit 0 drops trailing empty strings. The first line is the form id, and each
                // later line describes one variable.
                String[] split1 = str.split(Character.toString(LINE_SEP_CR), 0);
                final String formId = split1[0];
                final String[] lines1 = Arrays.copyOfRange(split1, 1, split1.length);

                final List<DataItem> listDataItem = new ArrayList<>(lines1.length);
                for (String line : lines1) {
                    // An empty line inside the list abandons the whole reply, so no callback fires
                    // for this form.
                    if (line.isEmpty()) {
                        return false;
                    }

                    char c = line.charAt(0);
                    int kind;
                    switch (c) {
                    case 'I':
                        kind = 1;
                        break;
                    case 'X':
                        kind = 2;
                        break;
                    default:
                        kind = 0;
                        break;
                    }

                    if (kind == 0) {
                        continue;
                    }

                    String part = line.substring(1);
                    if (part.isEmpty()) {
                        return false;
                    }

                    String value = null, tag = null;
                    // For 'I' lines, the text after the first tab is the default value and any
                    // further tab fields are ignored. For example, "IName§T1\tAbc" gives value
                    // "Abc" and part "Name§T1", which then becomes title "Name" and tag "T1". 'X'
                    // lines are not split, so a tab stays in their title.
                    if (kind == 1) {
                        String[] split2 = part.split(Character.toString(FIELDSEP_TAB), -1);
                        if (split2.length > 1) {
                            value = split2[1];
                        }

                        part = split2[0];
                    }

                    int i = part.lastIndexOf('§');
                    // A '§' at index 0 is not treated as a separator and stays in the title. A
                    // trailing '§' leaves the tag null.
                    if (i > 0) {
                        tag = part.substring(i + 1);
                        if (tag.isEmpty()) {
                            tag = null;
                        }
                        part = part.substring(0, i);
                    }

                    listDataItem.add(new DataItem(kind, part, value, tag));
                }

                handler.post(() -> ((ActivityCallback) listener).getLayoutVariablesComplete(formId, listDataItem));
                return true;

            case RE_TYPE_PRINT:
                String[] split3 = str.split(Character.toString(FIELDSEP_TAB));
                if (split3.length < 2) {
                    Log.e("LP4SocketTCPClient", "handlePrintReply: invalid message");
                    return false;
                }

                // "J\tOK" reports 0, "J\tERR\t12" reports 12 and "J\tERR" reports -1. A
                // non-numeric third field drops the reply, and the first field is never read.
                if (split3[1].equals("OK")) {
                    handler.post(() -> ((ActivityCallback) listener).printComplete(0));
                    return true;
                }

                int errorCode;
                if (split3.length >= 3) {
                    try {
                        errorCode = Integer.parseInt(split3[2]);
                    } catch (NumberFormatException e) {
                        Log.e("LP4SocketTCPClient", "handlePrintReply: invalid message (could not parse error code)");
                        return false;
                    }
                } else {
                    errorCode = -1;
                }

                handler.post(() -> ((ActivityCallback) listener).printComplete(errorCode));
                return true;

            case RE_TYPE_LAYOUTS:
                String[] split = str.split(Character.toString(LINE_SEP_CR), 0);
                // The first line is skipped. Every later line is passed on as a form id, including
                // empty ones, unless they are trailing.
                final String[] formIds = Arrays.copyOfRange(split, 1, split.length);

                handler.post(() -> ((ActivityCallback) listener).enumLayoutsComplete(formIds));
                return true;

            case RE_TYPE_STATUS:
                String[] split2 = str.split(Character.toString(FIELDSEP_TAB), -1);
                // Limit -1 keeps empty fields so that positions hold. For example,
                // "P1\ta\tb\tREADY" reports printer "P1" with status "READY", and fields 1 and 2
                // go unused.
                if (split2.length < 4) {
                    Log.e("LP4SocketTCPClient", "Invalid printer status message");
                    return false;
                }

                final String printerId = split2[0];
                final String status = split2[3];
                handler.post(() -> ((ActivityCallback) listener).printerStatus(printerId, status));
                return true;

            case RE_TYPE_PRINTERS:
                String[] split4 = str.split(Character.toString(LINE_SEP_CR), 0);
                // Each line after the first holds a name, then two integers. One unparsable or
                // missing number discards the whole list.
                String[] lines2 = Arrays.copyOfRange(split4, 1, split4.length);

                NamedEntry[] entries = new NamedEntry[lines2.length];
                for (int i = 0; i < lines2.length; i++) {
                    String[] fields = lines2[i].split(Character.toString(FIELDSEP_TAB));
                    int firstNumber, secondNumber;
                    try {
                        firstNumber = Integer.parseInt(fields[1]);
                        secondNumber = Integer.parseInt(fields[2]);
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        Log.e("LP4SocketTCPClient", "handleEnumPrintersReply: failed to parse printer information", e);
                        return false;
                    }

                    entries[i] = new NamedEntry(fields[0], firstNumber, secondNumber);
                }

                handler.post(() -> ((ActivityCallback) listener).enumPrintersComplete(entries));
                return true;

            default:
                Log.d("LP4SocketTCPClient", "unhandled server message: " + type + ":" + str);
            }

            return true;
        }
    }
}
