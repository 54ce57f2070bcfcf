/*
 * Feeds raw byte frames to ReceiverThread.readMessage and feeds canned replies to the printer and
 * remote reply handlers. A frame here is start byte 2, a type character, then optionally ':' and a
 * body, then end byte 3. readMessage returns the type and body, or it throws
 * InvalidResponseException. The reply test records listener calls through a proxy and runs the
 * main looper before it checks them.
 */
package app.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.client.TcpClientBase.MessageFormat;
import app.client.TcpClientBase.ReceiveResult;
import app.client.TcpClientBase.ReceiverThread;
import app.client.TcpClientBase.ServerMessage;

import com.ralnovan.lp4appcommander.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The framing and reply rules the network jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    private static ServerMessage read(byte[] frame) throws Exception {
        // Only the client's format is used. The receiver's own stream is empty, since readMessage
        // is handed the frame stream directly.
        MessageFormat format = new PrinterSocketClient(null, "127.0.0.1", 1).format;
        ReceiverThread receiver = new ReceiverThread(null, format, new ByteArrayInputStream(new byte[0]));
        return receiver.readMessage(new ByteArrayInputStream(frame));
    }

    private static byte[] body(ServerMessage message) {
        // Copying the remaining bytes moves the buffer position to its end, so a second call on
        // the same message returns an empty array.
        byte[] bytes = new byte[message.body.remaining()];
        message.body.get(bytes);
        return bytes;
    }

    @Test
    public void readMessageTakesEmptyAndLongBodies() throws Exception {
        // The zero byte before the start byte is accepted, and with no ':' the body is empty.
        ServerMessage empty = read(new byte[] {0, 2, 'L', 3});
        assertEquals('L', empty.type);
        assertEquals(0, empty.body.remaining());

        // The body is 3000 bytes of a to z repeating, so a body of several thousand bytes must
        // come through whole and in order.
        byte[] text = new byte[3000];
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + i % 26);
        byte[] frame = new byte[text.length + 4];
        frame[0] = 2;
        frame[1] = 'V';
        frame[2] = ':';
        System.arraycopy(text, 0, frame, 3, text.length);
        frame[frame.length - 1] = 3;
        ServerMessage longBody = read(frame);
        assertEquals('V', longBody.type);
        assertArrayEquals(text, body(longBody));
    }

    @Test
    public void readMessageRejectsBrokenFrames() {
        // These are rejected in turn: a wrong start byte, a byte after the type that is neither
        // ':' nor the end byte, a body whose stream ends before the end byte, and an empty stream.
        byte[][] broken = {{'#', 'L', 3}, {2, 'L', 'x'}, {2, 'L', ':', 'a', 'b'}, {}};
        for (byte[] frame : broken) {
            assertThrows(Arrays.toString(frame), InvalidResponseException.class, () -> read(frame));
        }
    }

    private static ReceiveResult reply(char type, String body) {
        return new ReceiveResult.ReceiveSuccess(new ServerMessage(type, ByteBuffer.wrap(body.getBytes(StandardCharsets.ISO_8859_1))));
    }

    @Test
    public void malformedRepliesEndTheLoopAndPrintErrorsKeepTheirCode() {
        List<String> calls = new ArrayList<>();
        // The proxy implements MainActivity.ActivityCallback and is used as a
        // ClientCallback.ClientListener, recording each call as the method name and its first
        // argument.
        ClientCallback.ClientListener listener = (ClientCallback.ClientListener) Proxy.newProxyInstance(
                MainActivity.ActivityCallback.class.getClassLoader(), new Class<?>[] {MainActivity.ActivityCallback.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                });
        Handler main = new Handler(Looper.getMainLooper());
        PrinterSocketClient.ReplyHandler handler = new PrinterSocketClient.ReplyHandler(main, listener, () -> calls.add("failure"));

        // Only the two print replies with ERR and then a numeric or missing code return true. An
        // ERR followed by a non-number, as with "jam", returns false.
        assertFalse(handler.handle(reply('S', "Shop printer\t300\tReady")));
        assertFalse(handler.handle(reply('P', "42")));
        assertFalse(handler.handle(reply('P', "42\tERR\tjam")));
        assertFalse(handler.handle(reply('V', "Price tag\r\rIPrice")));
        assertFalse(handler.handle(reply('E', "1\rShop printer")));
        assertTrue(handler.handle(reply('P', "42\tERR\t5")));
        assertTrue(handler.handle(reply('P', "42\tERR")));
        assertFalse(new RemoteClient.RemoteMessageHandler(main, listener, () -> calls.add("failure"))
                .handle(reply('S', "Shop printer;Ready")));
        // The listener calls appear only after the main looper runs, so they are posted to it. The
        // list shows code 5, -1 for the missing code, and a single failure run across both
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("printComplete 5", "printComplete -1", "failure"), calls);
    }
}
