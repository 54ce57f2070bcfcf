/*
 * Serves as the base for the app's screen tests: start builds MainActivity through Robolectric's
 * full lifecycle, and the helpers find views, open dialogs and their edit fields. Every action
 * that can post work, such as a click, a selection or a dialog button, is followed by idle, so
 * queued main-looper tasks run before the test checks anything. recordClientCalls must come after
 * start, since it wraps the connection the activity already holds.
 */
package com.ralnovan.lp4appcommander;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.client.ClientCallback;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as its launcher does and drives it through its views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * start sets this, and tests also use it to pause, recreate or destroy the activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected void start() {
        // setup() runs create, start, postCreate, resume and visible in turn.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Button button(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        button(id).performClick();
        idle();
    }

    protected Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    protected static List<String> entries(Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    protected void select(int id, int position) {
        spinner(id).setSelection(position);
        idle();
    }

    /**
     * Returns the most recently created dialog, which can be one that is already dismissed.
     */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The edit fields of the open data or text input dialog, in order. */
    protected static List<EditText> fields() {
        List<EditText> result = new ArrayList<>();
        collect((ViewGroup) dialog().getWindow().getDecorView(), result);
        return result;
    }

    /**
     * Walks the view tree depth first in child order, so the fields come back in layout order. It
     * searches nested groups, but an EditText is added without being searched further.
     */
    private static void collect(ViewGroup group, List<EditText> result) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) result.add((EditText) group.getChildAt(i));
            else if (group.getChildAt(i) instanceof ViewGroup) collect((ViewGroup) group.getChildAt(i), result);
        }
    }

    /** Records each call the activity makes on its client, as the method name and first argument. */
    protected List<String> recordClientCalls() {
        ClientCallback client = activity.connection;
        List<String> calls = new ArrayList<>();
        // Each call is logged and then forwarded to the original client, so the activity behaves
        // as before.
        activity.connection = (ClientCallback) Proxy.newProxyInstance(ClientCallback.class.getClassLoader(),
                new Class<?>[] {ClientCallback.class}, (proxy, method, args) -> {
                    // A method with no arguments gets a null args array, which gives an entry such
                    // as "isConnected" with no suffix.
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return method.invoke(client, args);
                });
        return calls;
    }
}
