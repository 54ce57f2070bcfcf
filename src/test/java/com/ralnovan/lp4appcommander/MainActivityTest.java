/*
 * Drives MainActivity with no server address, where it uses built-in lists of three layouts, two
 * printers and ten data fields. The tests cover stored choices at start, the data, count and print
 * dialogs, and the status button's reset. They also cover how entered values and an open dialog
 * survive pause and recreation. Client calls are checked through recordClientCalls, which still
 * passes them on to the real client.
 */
package com.ralnovan.lp4appcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.client.DataItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The main screen's jobs in simulation (an empty server address). */
public class MainActivityTest extends AppTestBase {
    private static final List<String> LAYOUTS = Arrays.asList("Address label", "Price tag", "Shipping label");
    private static final List<String> PRINTERS = Arrays.asList("Printer 1", "Printer 2");

    @Test
    public void startShowsMainScreenWithStoredChoices() {
        // start reads these preference keys to pick the spinner entries and the count.
        prefs().edit().putString("curr_printer", "Printer 2").putString("curr_layout", "Price tag").putInt("curr_count", 3).commit();
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Reset", toolbar.getMenu().findItem(R.id.action_reset).getTitle().toString());
        assertEquals("About", toolbar.getMenu().findItem(R.id.action_about).getTitle().toString());
        assertEquals("Layout", ((TextView) activity.findViewById(R.id.textLayout)).getText().toString());
        assertEquals("Printer", ((TextView) activity.findViewById(R.id.textPrinter)).getText().toString());
        ViewGroup parent = activity.findViewById(R.id.configParentLayout);
        // Each spinner must sit directly after its label in the same parent.
        assertEquals(parent.indexOfChild(activity.findViewById(R.id.textLayout)) + 1, parent.indexOfChild(spinner(R.id.layoutView)));
        assertEquals(parent.indexOfChild(activity.findViewById(R.id.textPrinter)) + 1, parent.indexOfChild(spinner(R.id.printerView)));
        assertEquals("Price tag", spinner(R.id.layoutView).getSelectedItem());
        assertEquals("Printer 2", spinner(R.id.printerView).getSelectedItem());
        assertEquals("3", button(R.id.buttonCount).getText().toString());
        for (int id : new int[] {R.id.buttonStatus, R.id.buttonData, R.id.buttonPrint}) {
            assertEquals(View.VISIBLE, button(id).getVisibility());
        }
    }

    @Test
    public void simulationListsTheArraysAndPrints() {
        start();
        assertEquals(LAYOUTS, entries(spinner(R.id.layoutView)));
        assertEquals(PRINTERS, entries(spinner(R.id.printerView)));
        assertEquals("Simulation", button(R.id.buttonStatus).getText().toString());
        List<DataItem> items = activity.layoutState.settings.items;
        assertEquals(10, items.size());
        for (int i = 0; i < 10; i++) assertEquals("Data " + (i + 1), items.get(i).title);
        assertEquals(View.VISIBLE, button(R.id.buttonData).getVisibility());

        List<String> calls = recordClientCalls();
        // The fields are empty at first, so print opens the data dialog. Filling it and pressing
        // OK sends the print for the current printer.
        click(R.id.buttonPrint);
        for (EditText field : fields()) field.setText("x");
        ok();
        assertTrue(calls.contains("print Printer 1"));
        assertFalse(dialog().isShowing());
        assertFalse(activity.isBusy());
    }

    @Test
    public void choosingALayoutLoadsItsFields() {
        start();
        List<String> calls = recordClientCalls();
        // Position 2 is "Shipping label", and choosing it asks the client for that layout's
        // variables.
        select(R.id.layoutView, 2);
        assertEquals("Shipping label", activity.layoutState.settings.text);
        assertTrue(calls.contains("getLayoutVariables Shipping label"));
        assertEquals(10, activity.layoutState.settings.items.size());
        assertEquals(View.VISIBLE, button(R.id.buttonData).getVisibility());
    }

    @Test
    public void choosingAPrinterShowsItsStatus() {
        start();
        // Clearing the text first proves that the selection sets the status again.
        button(R.id.buttonStatus).setText("");
        select(R.id.printerView, 1);
        assertEquals("Printer 2", activity.layoutState.name);
        assertEquals("Simulation", button(R.id.buttonStatus).getText().toString());
    }

    @Test
    public void dataDialogKeepsValuesAcrossRecreation() {
        start();
        click(R.id.buttonData);
        ViewGroup inputArea = dialog().findViewById(R.id.layoutInputArea);
        // The input area alternates label and field, so the label of item n is child 2n: child 0
        // for Data 1 and child 2 for Data 2.
        assertEquals("Data 1", ((TextView) inputArea.getChildAt(0)).getText().toString());
        assertEquals("Data 2", ((TextView) inputArea.getChildAt(2)).getText().toString());
        fields().get(0).setText("Ada");
        fields().get(1).setText("Bob");
        ok();
        assertEquals("Ada", activity.layoutState.settings.items.get(0).tag);

        click(R.id.buttonData);
        assertEquals("Bob", fields().get(1).getText().toString());
        fields().get(1).setText("changed");
        // The negative button discards the edit, so the stored tag stays "Bob".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Bob", activity.layoutState.settings.items.get(1).tag);

        // Recreation must keep both tags. The activity is fetched again because recreate replaces
        // it.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("Ada", activity.layoutState.settings.items.get(0).tag);
        assertEquals("Bob", activity.layoutState.settings.items.get(1).tag);
    }

    @Test
    public void countDialogSetsTheCount() {
        start();
        // Each case pairs the text typed with the count shown. 1234 appears with grouping, empty
        // input keeps the previous 1,234, "12x" keeps its leading 12, and "many" gives 1. The
        // order matters, because the empty case relies on the value left by the first case.
        String[][] cases = {{"1234", "1,234"}, {"", "1,234"}, {"12x", "12"}, {"many", "1"}};
        for (String[] c : cases) {
            click(R.id.buttonCount);
            fields().get(0).setText(c[0]);
            ok();
            assertEquals(c[0], c[1], button(R.id.buttonCount).getText().toString());
        }
    }

    @Test
    public void printAsksForDataOrConfirmationAndReportsErrors() {
        start();
        List<String> calls = recordClientCalls();
        click(R.id.buttonPrint);
        // There is one field per data item, ten in simulation, since none has a value yet.
        assertEquals(10, fields().size());
        for (EditText field : fields()) field.setText("v");
        ok();
        assertEquals(1, Collections.frequency(calls, "print Printer 1"));

        // With all fields filled, print asks for confirmation instead, and only OK sends the job.
        click(R.id.buttonPrint);
        assertEquals("Print the label now?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Collections.frequency(calls, "print Printer 1"));
        click(R.id.buttonPrint);
        ok();
        assertEquals(2, Collections.frequency(calls, "print Printer 1"));

        // Setting this by hand marks the variables as still loading, so print shows a wait notice
        // instead of printing.
        activity.printPending = true;
        click(R.id.buttonPrint);
        assertEquals("Please wait, data is still loading.", message());
        ok();

        // Code 7 leads to the error dialog once the posted work runs.
        activity.connectionListener.printComplete(7);
        idle();
        assertEquals("The label could not be printed.", message());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void statusButtonResetsThePrinterAfterConfirmation() {
        start();
        List<String> calls = recordClientCalls();
        // The reset needs confirmation. After OK, the activity first checks the connection and
        // then resets the current printer.
        click(R.id.buttonStatus);
        assertEquals("Reset the printer?", message());
        ok();
        assertEquals(Arrays.asList("isConnected", "resetPrinter Printer 1"), calls);
    }

    @Test
    public void choicesAndOpenDialogComeBackAfterPause() {
        start();
        select(R.id.printerView, 1);
        select(R.id.layoutView, 1);
        click(R.id.buttonCount);
        fields().get(0).setText("5");
        ok();
        // Tearing the activity down keeps the choices for the next start. Resetting the shadow
        // dialogs stops dialog() from returning one that belongs to the old activity.
        controller.pause().stop().destroy();
        ShadowDialog.reset();

        start();
        assertEquals("Printer 2", spinner(R.id.printerView).getSelectedItem());
        assertEquals("Price tag", spinner(R.id.layoutView).getSelectedItem());
        assertEquals("5", button(R.id.buttonCount).getText().toString());

        click(R.id.buttonCount);
        // The count dialog is open during recreation, so it must be shown again and be bound to
        // the new activity's count button.
        controller.recreate();
        activity = controller.get();
        idle();
        assertNotNull(dialog());
        fields().get(0).setText("8");
        ok();
        assertEquals("8", button(R.id.buttonCount).getText().toString());
    }
}
