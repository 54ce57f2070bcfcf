/*
 * Base for a framed TCP client driven from a Looper thread. connect starts a ConnectTask that
 * opens the socket in the background; onConnectResult then stores the socket and output and starts
 * a ReceiverThread that parses frames and passes each to the subclass's MessageHandler. send
 * builds a frame and queues a WriteTask. Tasks share AsyncTask's serial executor, so writes run in
 * call order after a pending connect. disconnect cancels the latest task, stops and joins the
 * receiver and closes the socket.
 */
package app.client;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.text.StringHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({ "FieldCanBeLocal", "WeakerAccess", "unused" })
public abstract class TcpClientBase {
    // Holds its owner weakly, so a queued write does not keep the client alive; if the client is
    // gone, the result is dropped.
    public static final class WriteTask extends AsyncTask<WriteRequest, Void, IOException> {
        public final WeakReference<TcpClientBase> owner;

        public WriteTask(TcpClientBase base) {
            owner = new WeakReference<>(base);
        }

        /**
         * Returns the failure instead of throwing, so onPostExecute, which runs on the main
         * thread, can disconnect and report it.
         */
        @Override
        protected IOException doInBackground(WriteRequest... params) {
            OutputStream output = params[0].stream;
            byte[] data = params[0].data;
            try {
                output.write(data);
                output.flush();
                return null;
            } catch (IOException exc) {
                return exc;
            }
        }

        @Override
        protected void onPostExecute(IOException error) {
            TcpClientBase base = owner.get();
            if (base == null) return;

            // Cleared first, so that on error disconnect finds no task to cancel. A later write
            // still pending stays set, so disconnect can cancel it.
            if (base.task == this) base.task = null;
            if (error != null) {
                base.disconnect();
                base.onConnectionLost();
            }
        }
    }

    // Outcome of one read attempt: a parsed message or the exception that ended reading.
    public abstract static class ReceiveResult {
        public static final class ReceiveSuccess extends ReceiveResult {
            public final ServerMessage message;

            public ReceiveSuccess(ServerMessage message) {
                this.message = message;
            }
        }

        public static final class ReceiveError extends ReceiveResult {
            public final Exception exception;

            public ReceiveError(Exception err) {
                this.exception = err;
            }
        }
    }

    // Called on the receiver thread for each result; returning false ends the receive loop.
    public interface MessageHandler {
        boolean handle(ReceiveResult result);
    }

    public static class ReceiverThread extends Thread {
        /**
         * Compared with read() results of 0 to 255, so a format byte of 128 or more, being
         * negative as a byte, would never match.
         */
        public final byte startByte;
        public final byte endByte;
        public final byte separatorByte;
        public final MessageHandler handler;

        public final InputStream input;

        /**
         * Atomic because disconnect and stopReceiving clear it from other threads while run polls
         * it.
         */
        public AtomicBoolean running = new AtomicBoolean(true);

        public ReceiverThread(MessageHandler handler, MessageFormat format, InputStream input) {
            this.handler = handler;
            startByte = format.startByte;
            endByte = format.endByte;
            separatorByte = format.separatorByte;
            this.input = new BufferedInputStream(input, 1024);
        }

        @Override
        public void run() {
            while (running.get() && !isInterrupted()) {
                ReceiveResult result;
                try {
                    ServerMessage message = readMessage(input);
                    result = new ReceiveResult.ReceiveSuccess(message);
                } catch (Exception err) {
                    Log.e("ReceiverThread", "readServerMessageResult", err);
                    stopReceiving();
                    result = new ReceiveResult.ReceiveError(err);
                }

                if (!handler.handle(result)) {
                    running.set(false);
                }
            }
        }

        // Reads one frame: start byte, type byte, then either the end byte or a separator followed by the body and the end byte.
        // Zero bytes are skipped.
        public final ServerMessage readMessage(InputStream input) throws InvalidResponseException, IOException {
            int nx;
            // Leading zero bytes are skipped, and end of stream (-1) fails the start-byte check
            // below.
            do {
                nx = input.read();
            } while (nx == 0);
            if (nx != startByte) throw new InvalidResponseException();

            int b;
            do {
                b = input.read();
            } while (b == 0);
            if (b == -1) throw new InvalidResponseException();
            // type is never 0 or -1 here, since both are filtered out above.
            int type = b;

            do {
                b = input.read();
            } while (b == 0);
            if (b == -1) throw new InvalidResponseException();
            // A frame of start, type and end with no separator, such as #A*, yields an empty body.
            if (b == endByte) return new ServerMessage(type, ByteBuffer.allocate(0));
            if (b != separatorByte) throw new InvalidResponseException();

            // Grows by half when full, rounding down: 1024, then (3*1024+1)/2 = 1536, then 2304
            // bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            while (true) {
                nx = input.read();
                if (nx != 0) {
                    if (nx == -1)
                        throw new InvalidResponseException();
                    if (nx == endByte)
                        break;
                    if (!buffer.hasRemaining()) {
                        ByteBuffer old = buffer;
                        buffer = ByteBuffer.allocate((3 * old.capacity() + 1) / 2);
                        ((Buffer) old).rewind();
                        buffer.put(old);
                    }
                    // nx is 1 to 255 here; the mask keeps the low eight bits for the byte cast.
                    buffer.put((byte) (nx & 255));
                }
            }

            ((Buffer) buffer).flip();
            // The flip above limits the buffer to the bytes written, and the read-only view stops
            // the handler from changing them.
            return new ServerMessage(type, buffer.asReadOnlyBuffer());
        }

        /**
         * Clears the loop flag and interrupts the thread; run checks both before each read.
         */
        public void stopReceiving() {
            running.set(false);
            interrupt();
        }
    }

    // startByte opens a frame, endByte closes it and separatorByte separates command from payload.
    public static final class MessageFormat {
        public final byte startByte;
        public final byte endByte;
        public final byte separatorByte;

        public MessageFormat(byte startByte, byte endByte, byte separatorByte) {
            this.startByte = startByte;
            this.endByte = endByte;
            this.separatorByte = separatorByte;
        }
    }

    // Pairs a frame with the stream it is written to; it is passed as the WriteTask parameter.
    public static final class WriteRequest {
        public final OutputStream stream;
        public final byte[] data;

        public WriteRequest(OutputStream stream, byte[] data) {
            this.stream = stream;
            this.data = data;
        }
    }

    // Outcome of ConnectTask: the opened socket with its streams, or the IOException raised.
    public abstract static class ConnectResult {
        public static final class ConnectSuccess extends ConnectResult {
            public final Socket socket;
            public final InputStream input;
            public final OutputStream output;

            public ConnectSuccess(Socket socket, InputStream input, OutputStream output) {
                this.socket = socket;
                this.input = input;
                this.output = output;
            }
        }

        public static final class ConnectFailure extends ConnectResult {
            public final IOException exception;

            public ConnectFailure(IOException exc) {
                this.exception = exc;
            }
        }
    }

    // type is the raw frame type byte, 1 to 255; body is read-only and positioned at its start.
    public static final class ServerMessage {
        public final int type;
        public final ByteBuffer body;

        public ServerMessage(int type, ByteBuffer body) {
            this.type = type;
            this.body = body;
        }
    }

    public static class ConnectParams {
        public final String host;
        public final int port;

        public ConnectParams(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    // Opens the socket in the background and holds its owner weakly, as WriteTask does.
    public static final class ConnectTask extends AsyncTask<ConnectParams, Void, ConnectResult> {
        public WeakReference<TcpClientBase> owner;

        public ConnectTask(TcpClientBase base) {
            owner = new WeakReference<>(base);
        }

        @Override
        protected void onPostExecute(ConnectResult result) {
            TcpClientBase base = owner.get();
            if (base == null) return;

            // task is cleared before onConnectResult, so a disconnect triggered by the listener
            // finds no finished task to cancel.
            base.task = null;
            base.onConnectResult(result);
        }

        // A connect that disconnect cancelled skips onPostExecute, so a socket it opened is closed
        // here.
        @Override
        protected void onCancelled(ConnectResult result) {
            if (result instanceof ConnectResult.ConnectSuccess) {
                try {
                    ((ConnectResult.ConnectSuccess) result).socket.close();
                } catch (IOException err) {
                    Log.e("TCPClientBase", "close socket error", err);
                }
            }
        }

        @Override
        protected ConnectResult doInBackground(ConnectParams... params) {
            ConnectParams params1 = params[0];
            InetSocketAddress addr = new InetSocketAddress(params1.host, params1.port);

            Socket socket1 = new Socket();
            InputStream input1;
            OutputStream output1;

            try {
                // Gives up after 5000 ms if the connection is not established.
                socket1.connect(addr, 5000);
                input1 = socket1.getInputStream();
                output1 = socket1.getOutputStream();
            } catch (final IOException exc) {
                Log.e("TCPClientBase", StringHelper.startBuilder("connect error:").append(addr.getAddress()).append("-")
                        .append(addr.getPort()).toString());
                return new ConnectResult.ConnectFailure(exc);
            }

            return new ConnectResult.ConnectSuccess(socket1, input1, output1);
        }
    }

    public final String host;
    public final int port;
    // Set to 1 by connect, to 2 by a successful result and to 0 by a failure or disconnect;
    // isConnected tests for 2, and connect refuses anything but 0.
    public int state = 0;
    public MessageFormat format;
    public Socket socket = null;
    public OutputStream output;
    // Holds only the latest task started; send replaces it on each call, so disconnect cancels
    // just that one.
    public AsyncTask task = null;
    public ReceiverThread receiver = null;
    // Bound to the looper of the constructing thread, which must have one; subclasses post
    // listener callbacks through it.
    public final Handler handler = new Handler(Looper.myLooper());

    public TcpClientBase(String host, int port) {
        this.host = host;
        this.port = port;
        // createFormat runs before a subclass constructor body, so it must not use subclass
        // fields.
        format = createFormat();
    }

    // Frame: start byte, command, [separator, payload], end byte.
    public void send(byte cmd, byte[] args) {
        // For cmd 'A' and payload "P1" the buffer is 4 + 2 = 6 bytes: start, A, separator, P, 1,
        // end. A null payload gives 3 bytes with no separator.
        byte[] buff = args == null ? new byte[3] : new byte[4 + args.length];
        buff[0] = format.startByte;
        buff[1] = cmd;
        if (args != null) {
            buff[2] = format.separatorByte;
            System.arraycopy(args, 0, buff, 3, args.length);
        }
        buff[buff.length - 1] = format.endByte;

        // The serial executor runs tasks one after another in submission order, so frames are
        // written in the order send is called.
        task = new WriteTask(this);
        WriteRequest request = new WriteRequest(output, buff);
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new WriteRequest[]{request});
    }

    // Order matters: flag and interrupt the receiver, then close the socket so a blocked read
    // throws, and only then join; joining first could wait indefinitely on that read.
    public void disconnect() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        if (receiver != null) {
            receiver.running.set(false);
            receiver.interrupt();
        }

        output = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException err) {
                Log.e("TCPClientBase", "close socket error", err);
            }
        }

        // An InterruptedException during the join is ignored, and the receiver reference is
        // dropped anyway.
        if (receiver != null) {
            try {
                receiver.join();
            } catch (InterruptedException ignore) { }

            receiver = null;
        }

        this.socket = null;
        state = 0;
    }

    // Ignored unless state is 0, so repeated calls while connecting or connected start no second
    // task.
    public void connect() {
        if (state != 0) {
            Log.d("TCPClientBase", "connect called on already connecting/connected client");
            return;
        }

        state = 1;
        task = new ConnectTask(this);
        ConnectParams args = new ConnectParams(host, port);
        //noinspection unchecked
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new ConnectParams[]{args});
    }

    public void onConnectResult(ConnectResult result) {
        // On failure only the state returns to 0.
        if (result instanceof ConnectResult.ConnectFailure) {
            state = 0;
        } else {
            ConnectResult.ConnectSuccess success = (ConnectResult.ConnectSuccess)result;
            socket = success.socket;
            output = success.output;
            // Each successful connect gets a fresh handler from createMessageHandler and a new
            // receiver thread.
            receiver = new ReceiverThread(createMessageHandler(), format, new BufferedInputStream(success.input));
            receiver.start();

            // state becomes 2 only after the receiver is running.
            state = 2;
        }
    }

    public boolean isConnected() {
        return state == 2;
    }

    public abstract MessageFormat createFormat();

    public abstract MessageHandler createMessageHandler();

    // Called after disconnect when a write fails; subclasses decide how to report it.
    public abstract void onConnectionLost();
}
