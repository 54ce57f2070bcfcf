/*
 * A plain stand-in for the label print server, not the real one: it lets the app's clients run
 * against something on this machine. One port speaks both framings the app uses, told apart by a
 * connection's first byte: PrinterSocketClient's (0x02, type, [':' body], 0x03) and RemoteClient's
 * ('#', type, [':' body], '*'), with Latin-1 bodies. It answers from a data file (layouts with
 * their variables, printers with two numbers and a status) and prints each print job it receives.
 *
 * Run: java stubs/printserver/PrintServer.java <port> <data file>
 */
package printserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PrintServer implements Closeable {
    /** Layout name to its variable lines, as the 'V' reply carries them. */
    private final Map<String, List<String>> layouts = new LinkedHashMap<>();
    /** Printer name to its two numbers and its status. */
    private final Map<String, String[]> printers = new LinkedHashMap<>();
    /** Every print job received, in order. */
    public final List<String> jobs = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final Thread acceptor;

    /**
     * Reads the data file: "layout TAB name" starts a layout, the lines after it are its
     * variables ('I' title[§tag][TAB subtitle] or 'X' title[§tag]); "printer TAB name TAB number
     * TAB number TAB status" adds a printer; '#' starts a comment.
     */
    public PrintServer(int port, Path dataFile) throws IOException {
        List<String> variables = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t");
            if (fields[0].equals("layout")) layouts.put(fields[1], variables = new ArrayList<>());
            else if (fields[0].equals("printer")) printers.put(fields[1], Arrays.copyOfRange(fields, 2, 5));
            else variables.add(line);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "PrintServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "PrintServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads frames until the client leaves or sends a broken frame, and answers each. */
    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            boolean remote = first == '#';
            int start = remote ? '#' : 2;
            int end = remote ? '*' : 3;
            for (int b = first; b == start; b = in.read()) {
                char type = (char) in.read();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int next = in.read();
                if (next == ':') {
                    while ((next = in.read()) != end && next != -1) body.write(next);
                }
                if (next != end) return;
                String request = body.toString(StandardCharsets.ISO_8859_1);
                String reply = remote ? answerRemote(type, request) : answer(type, request);
                if (reply != null) {
                    out.write(start);
                    out.write(reply.charAt(0));
                    out.write(':');
                    out.write(reply.substring(1).getBytes(StandardCharsets.ISO_8859_1));
                    out.write(end);
                    out.flush();
                }
            }
        } catch (IOException dropped) {
            // the connection is gone
        } finally {
            clients.remove(client);
        }
    }

    /** PrinterSocketClient's requests; a reply is its type followed by its body. */
    private String answer(char type, String request) {
        String[] fields = request.split("\t", -1);
        switch (type) {
            case 'L':
                return "L" + layouts.size() + "\r" + String.join("\r", layouts.keySet());
            case 'E':
                StringBuilder list = new StringBuilder("E").append(printers.size());
                for (Map.Entry<String, String[]> printer : printers.entrySet()) {
                    list.append('\r').append(printer.getKey()).append('\t').append(printer.getValue()[0])
                            .append('\t').append(printer.getValue()[1]);
                }
                return list.toString();
            case 'S':
            case 'R':
                return "S" + status(fields[0], "\t");
            case 'V':
                List<String> variables = layouts.getOrDefault(fields[0], Collections.emptyList());
                return "V" + fields[0] + (variables.isEmpty() ? "" : "\r" + String.join("\r", variables));
            case 'P':
                String[] lines = request.split("\r", 2);
                String[] header = lines[0].split("\t", -1);
                String[] data = lines.length > 1 ? lines[1].split("\t", 2) : new String[] {""};
                String id = data[0];
                if (header.length < 3 || !printers.containsKey(header[0])) return "P" + id + "\tERR\t1";
                if (!layouts.containsKey(header[1])) return "P" + id + "\tERR\t2";
                print(header[0], header[1], header[2], data.length > 1 ? data[1] : "");
                return "P" + id + "\tOK";
            default:
                return null;
        }
    }

    /** RemoteClient's requests: 'A' selects a printer and gets its status; 'P' prints unanswered. */
    private String answerRemote(char type, String request) {
        if (type == 'A') return "S" + status(request, ";");
        if (type == 'P') {
            String[] fields = request.split(";", 4);
            if (fields.length >= 3) print(fields[0], fields[1], fields[2], fields.length > 3 ? fields[3] : "");
        }
        return null;
    }

    private String status(String name, String separator) {
        String[] printer = printers.getOrDefault(name, new String[] {"0", "0", "unknown printer"});
        return separator.equals(";")
                ? name + ";" + printer[0] + ";" + printer[2]
                : String.join(separator, name, printer[0], printer[1], printer[2]);
    }

    private void print(String printer, String layout, String copies, String data) {
        String job = printer + " | " + layout + " | " + copies + " | " + data;
        jobs.add(job);
        System.out.println("print job: " + job);
    }

    public static void main(String[] args) throws Exception {
        PrintServer server = new PrintServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("print server stand-in listening on 127.0.0.1:" + server.port());
        server.acceptor.join();
    }
}
