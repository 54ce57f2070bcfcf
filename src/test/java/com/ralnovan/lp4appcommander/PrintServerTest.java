/*
 * Runs the network jobs against a local PrintServer on a free port, which serves the contents of
 * the stubs data file, with MainActivity pointed at it through preferences. Client threads post
 * their results to the main looper, so the tests call waitFor, which sleeps and idles until a
 * condition holds. The server keeps each print job it receives in jobs, and tests compare that
 * list with the expected lines.
 */
package com.ralnovan.lp4appcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.client.ClientCallback;

import printserver.PrintServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The network jobs, against the print server stand-in in stubs/ on 127.0.0.1. */
public class PrintServerTest extends AppTestBase {
    private static final Path DATA = Paths.get("stubs/printserver/printserver.txt");
    private PrintServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() then reports.
        server = new PrintServer(0, DATA);
        pointAt(server.port());
    }

    @After
    public void stopServer() throws IOException {
        // A test that shuts the activity down itself sets controller to null, so the activity is
        // never destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    private static void pointAt(int port) {
        prefs().edit().putString("pref_ip_addr", "127.0.0.1").putString("pref_port", Integer.toString(port)).commit();
    }

    /** Runs what the client threads post to the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This allows at most 500 rounds of 10 ms each, about five seconds, and each round runs
        // the tasks posted meanwhile. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String status() {
        return button(R.id.buttonStatus).getText().toString();
    }

    private int fieldCount() {
        return activity.layoutState.settings.items.size();
    }

    /** Starts MainActivity as setup() does, recording every text the status button shows. */
    private List<String> startRecordingStatus() {
        // The activity is only created here, so the watcher is attached before start and resume,
        // where the first status text such as "Connecting…" appears.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        List<String> shown = new ArrayList<>();
        button(R.id.buttonStatus).addTextChangedListener(new MainActivity.TextWatcherBase() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }
        });
        // These are the remaining steps that setup() would run.
        controller.start().postCreate(null).resume().visible();
        return shown;
    }

    @Test
    public void startListsTheServersLayoutsPrintersAndVariables() throws Exception {
        List<String> shown = startRecordingStatus();
        assertTrue(shown.toString(), shown.contains("Connecting…"));
        // The data file gives three layouts, two printers and three variables for the first
        // layout.
        waitFor(() -> status().equals("Ready") && fieldCount() == 3);
        assertEquals(Arrays.asList("Address label", "Price tag", "Blank label"), entries(spinner(R.id.layoutView)));
        assertEquals(Arrays.asList("Shop printer", "Store printer"), entries(spinner(R.id.printerView)));
        assertEquals(View.VISIBLE, button(R.id.buttonData).getVisibility());
        click(R.id.buttonData);
        ViewGroup inputArea = dialog().findViewById(R.id.layoutInputArea);
        assertEquals("Recipient", ((TextView) inputArea.getChildAt(0)).getText().toString());
        assertEquals("Street", ((TextView) inputArea.getChildAt(2)).getText().toString());
        assertEquals("Barcode", ((TextView) inputArea.getChildAt(4)).getText().toString());
    }

    @Test
    public void layoutPrinterPrintAndResetGoToTheServer() throws Exception {
        start();
        waitFor(() -> status().equals("Ready") && fieldCount() == 3);
        // Position 2 is "Blank label", which has no variables, so the data button is hidden.
        select(R.id.layoutView, 2);
        waitFor(() -> !activity.layoutVarsPending);
        assertEquals(0, fieldCount());
        assertEquals(View.INVISIBLE, button(R.id.buttonData).getVisibility());
        select(R.id.layoutView, 1);
        waitFor(() -> fieldCount() == 1);
        assertEquals("Price in EUR", activity.layoutState.settings.items.get(0).subtitle);
        assertEquals(View.VISIBLE, button(R.id.buttonData).getVisibility());

        select(R.id.printerView, 1);
        // The printer's status is already shown, because select idles the looper.
        assertEquals("Paper out", status());
        // Clearing the status first proves that the reset reply sets it again.
        button(R.id.buttonStatus).setText("");
        click(R.id.buttonStatus);
        ok();
        waitFor(() -> status().equals("Paper out"));

        click(R.id.buttonCount);
        fields().get(0).setText("2");
        ok();
        click(R.id.buttonPrint);
        fields().get(0).setText("4.99");
        ok();
        waitFor(() -> !activity.isBusy());
        // The job line holds the printer, the layout, the count and the variable as name=value.
        assertEquals(Arrays.asList("Store printer | Price tag | 2 | Price=4.99"), server.jobs);

        // The server does not list this printer name, so the print fails and no job is recorded.
        activity.layoutState.name = "Printer 1";
        // The price field still holds 4.99, so print goes straight to confirmation.
        click(R.id.buttonPrint);
        ok();
        waitFor(() -> dialog().isShowing() && message().equals("The label could not be printed."));
        assertEquals(1, server.jobs.size());
    }

    @Test
    public void printWaitsForTheVariablesOfANewLayoutList() throws Exception {
        start();
        waitFor(() -> status().equals("Ready"));
        // Holds back the variables request, so its reply is still outstanding when print is pressed.
        ClientCallback client = activity.connection;
        // Every call except getLayoutVariables is forwarded to the real client, so only the
        // variables go missing.
        activity.connection = (ClientCallback) Proxy.newProxyInstance(ClientCallback.class.getClassLoader(),
                new Class<?>[] {ClientCallback.class}, (proxy, method, args) ->
                        method.getName().equals("getLayoutVariables") ? null : method.invoke(client, args));
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Advancing the main looper clock by 300 ms lets delayed tasks posted by the reset run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> status().equals("Ready"));
        click(R.id.buttonPrint);
        assertEquals("Please wait, data is still loading.", message());
    }

    @Test
    public void failedConnectRetriesAfterFiveSeconds() throws Exception {
        int port;
        // Opening and closing a server socket yields a port with nothing listening on it, so the
        // connect fails.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        pointAt(port);
        List<String> shown = startRecordingStatus();
        waitFor(() -> shown.contains("Could not connect to the print server"));
        click(R.id.buttonPrint);
        assertEquals("Not connected to the print server.", message());
        ok();

        shown.clear();
        // 4800 ms is just short of the five-second retry delay, so no new attempt may start yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        assertFalse(shown.contains("Connecting…"));
        try (PrintServer late = new PrintServer(port, DATA)) {
            // Another 300 ms passes the five seconds, and the retry finds the late server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            waitFor(() -> status().equals("Ready"));
            assertTrue(activity.connection.isConnected());
            // The activity is shut down while the late server is still open. Setting controller to
            // null keeps the @After step from destroying it again.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void lostConnectionReconnects() throws Exception {
        start();
        waitFor(() -> status().equals("Ready"));
        int port = server.port();
        // Closing the server drops the connection. The same port is reused, so the reconnect
        // reaches the new server.
        server.close();
        waitFor(() -> !activity.connection.isConnected());
        activity.layoutState.options.clear();
        server = new PrintServer(port, DATA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The refilled layout list proves that the lists were loaded again after reconnecting.
        waitFor(() -> activity.layoutState.options.size() == 3 && status().equals("Ready"));
        assertTrue(activity.connection.isConnected());
    }

    @Test
    public void editModeTypesLayoutAndPrinterAndPrints() throws Exception {
        // In edit mode the layout and printer views are text fields, and pref_extvar becomes the
        // title of the single variable and the data button's text.
        prefs().edit().putBoolean("pref_mode", true).putString("pref_extvar", "Serial").commit();
        start();
        waitFor(() -> activity.connection.isConnected());
        ((EditText) activity.findViewById(R.id.layoutView)).setText("Price tag");
        waitFor(() -> fieldCount() == 1);
        assertEquals("Serial", activity.layoutState.settings.items.get(0).title);
        assertEquals("Serial", button(R.id.buttonData).getText().toString());
        ((EditText) activity.findViewById(R.id.printerView)).setText("Shop printer");
        waitFor(() -> status().equals("Ready"));

        click(R.id.buttonPrint);
        fields().get(0).setText("12345");
        ok();
        waitFor(() -> !server.jobs.isEmpty());
        // In edit mode the job line carries the value alone, with no name= prefix.
        assertEquals(Arrays.asList("Shop printer | Price tag | 1 | 12345"), server.jobs);
        assertFalse(dialog().isShowing());
    }
}
