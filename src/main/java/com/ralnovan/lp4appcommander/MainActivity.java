/*
 * Runs the main print-control screen: it picks a printer, a layout and a copy count, collects
 * values for the layout's variables, and sends print and printer-reset requests through a
 * ClientCallback connection. Each onResume rebuilds the layout and printer controls as spinners or
 * edit fields, creates a new connection and connects; the connection answers through
 * connectionListener, which fills layoutState and refreshes the controls. Pending flags set before
 * requests and cleared by the callbacks make isBusy block printing until every answer is in. Every
 * dialog is shown under the tag "dialog", and dialogReason, set just before showing, tells
 * handleDialogResult how to read the result when the dialog is dismissed.
 */
package com.ralnovan.lp4appcommander;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import app.client.ChoiceDialogListener;
import app.client.ClientCallback;
import app.client.ClientCallback.ClientListener;
import app.client.ConnectDialogListener;
import app.client.DataItem;
import app.client.DummyCallback;
import app.client.EditTextWatcher;
import app.client.GroupSelectedListener;
import app.client.InputTextWatcher;
import app.client.ItemGroup;
import app.client.ItemSelectedListener;
import app.client.NamedEntry;
import app.client.PrintJob;
import app.client.PrinterSocketClient;
import app.client.RemoteClient;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
	/**
	 * Snapshot of the user preferences. loadPreferences replaces the whole object instead of
	 * changing its fields, so onResume can still compare the old snapshot with the new one.
	 */
	public static class PrefsState {
		public boolean editMode = false;
		public String extVar = "";
		public String ipAddress = "";
		public int port = 0;
		public String layoutDisplayText = "";
		public boolean layoutSelectEnabled = true;
		public boolean printerSelectEnabled = true;
		public boolean printerResetEnabled = true;
		public boolean countSelectEnabled = true;
		public boolean dataSelectEnabled = true;
		public String settingsPassword = "";
	}
	
	public TextView layoutText;
	public View layoutView;
	public View printerView;
	public Button statusButton;
	public Button countButton;
	public Button dataButton;

	/**
	 * Current selection: name holds the printer name, settings the chosen layout with its
	 * variables, options and printers the lists offered by the server, and copies the print count.
	 */
	public PrintJob layoutState = new PrintJob();

	/**
	 * Says which dialog is open, so handleDialogResult knows how to read its values. It is saved
	 * in onPause and read back in onCreate, so a dialog the system recreates is still routed
	 * correctly. handleDialogResult resets it to DLGREASON_NONE after every dismissal.
	 */
	public int dialogReason = DLGREASON_NONE;
	private static final int DLGREASON_NONE = 0;
	private static final int DLGREASON_MESSAGE = 1;
	private static final int DLGREASON_DATAINPUT = 2;
	private static final int DLGREASON_COUNTINPUT = 3;
	private static final int DLGREASON_SETTINGSPASSWORD = 4;
	private static final int DLGREASON_RESETCONFIRM = 5;
	private static final int DLGREASON_PRINTCONFIRM = 6;
	
	public PrefsState settings = new PrefsState();
	public boolean simulationMode;

	/**
	 * Replaced in every onResume, so it stays null until the first resume.
	 */
	public ClientCallback connection = null;
	/**
	 * These start as true, so isBusy blocks printing until the first layout and printer lists
	 * arrive. Each completion callback clears its own flag, and disconnected clears all of them.
	 */
	public boolean layoutsPending = true;
	public boolean printersPending = true;
	public boolean layoutVarsPending = false;
	public boolean printPending = false;

	/**
	 * The calls the clients make on their listener, which they cast to this type.
	 */
	public interface ActivityCallback extends ClientListener {
		void connectAttemptComplete(Exception e);
		void disconnected();
		void enumLayoutsComplete(String[] labels);
		void enumPrintersComplete(NamedEntry[] printers);
		void getLayoutVariablesComplete(String layoutName, List<DataItem> vars);
		void printComplete(int e);
		void printerStatus(String printer, String status);
	}

	/**
	 * Receives the client's results. Every branch touches views and activity state, so the client
	 * must call it on the main thread.
	 */
	public ActivityCallback connectionListener = new ActivityCallback() {
		@Override
		public void connectAttemptComplete(Exception e) {
			// In edit mode nothing is listed; only the status of the current printer is asked for.
			// On failure a retry is scheduled after 5000 ms, but it only reconnects if the
			// activity is still resumed, so a paused screen stops retrying.
			if (e == null) {
				// succeeded, clean up and move on
				Log.v("MainActivity", "connectAttemptComplete: connection established");
				statusButton.setText("");
				if (!settings.editMode) {
					layoutsPending = true;
					printersPending = true;
					connection.enumLayouts();
					connection.enumPrinters();
				} else {
					connection.getPrinterStatus(layoutState.name);
				}
			} else {
				Log.i("MainActivity", "could not connect");
				statusButton.setText(getResources().getString(R.string.s_msg_fail_connect));
				new Handler(Looper.myLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed(MainActivity.this)) {
							connect();
						}
					}
				}, 5000);
			}
		}

		@Override
		public void disconnected() {
			Log.i("MainActivity", "disconnected");
			layoutsPending = false;
			printersPending = false;
			layoutVarsPending = false;
			printPending = false;
			// retry connection later
			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isResumed(MainActivity.this)) {
						connect();
					}
				}
			}, 250);
		}
		
		@Override
		public void enumLayoutsComplete(String[] labels) {
			Log.v("MainActivity", "enumLayoutsComplete");
			layoutsPending = false;
			layoutState.options = new ArrayList<>(labels.length);
			Collections.addAll(layoutState.options, labels);
			// The restored layout is kept only if the server still offers it. Otherwise the first
			// offered layout is chosen. For example, a saved "B" with labels [A, B] stays "B",
			// while with labels [A, C] it becomes "A". With an empty list and no saved layout,
			// settings stays null and no variables are requested.
			boolean loadVars = (layoutState.settings != null) && layoutState.options.contains(layoutState.settings.text);
			if (!loadVars && !layoutState.options.isEmpty()) {
				layoutState.settings = new ItemGroup(layoutState.options.get(0));
			}
			updateLayoutSpinner();
			// The pending check stops a second variable request for the same round.
			if (layoutState.settings != null && !layoutVarsPending) {
				// Set before getLayoutVariables, so isBusy blocks printing until
				// getLayoutVariablesComplete.
				layoutVarsPending = true;
				connection.getLayoutVariables(layoutState.settings.text);
			}
		}

		@Override
		public void enumPrintersComplete(NamedEntry[] printers) {
			Log.v("MainActivity", "enumPrintersComplete");
			printersPending = false;
			layoutState.printers = new ArrayList<>(printers.length);
			Collections.addAll(layoutState.printers, printers);
			// The placeholder keeps the spinner from being empty and keeps get(0) valid. Status
			// requests below loop over the received array, so the placeholder never gets one.
			if (layoutState.printers.isEmpty()) {
				// install a dummy printer entry
				layoutState.printers.add(new NamedEntry("???", 0, 0));
			}
			// A printer name restored from preferences is kept even if the server no longer lists
			// it. updatePrinterSpinner then finds no matching position and leaves the selection
			// alone.
			if (layoutState.name == null) {
				layoutState.name = layoutState.printers.get(0).name;
			}
			updatePrinterSpinner();
			for (NamedEntry pa : printers) {
				connection.getPrinterStatus(pa.name);
			}
		}

		@Override
		public void getLayoutVariablesComplete(String layoutName, List<DataItem> vars) {
			Log.v("MainActivity", "getLayoutVariablesComplete");
			layoutVarsPending = false;
			ItemGroup curLayout = layoutState.settings;
			// Variables that arrive for a layout other than the current one are thrown away and
			// the connection is dropped instead.
			if (curLayout == null || !layoutName.equals(curLayout.text)) {
				// layout has changed in the meantime
				Log.e("MainActivity", "received layout variables for non-current layout");
				connection.disconnect();
				return;
			}
			boolean changedVars;
			// Variables count as changed if the count differs or any position has a different key.
			// For example, existing [a, b] against received [a, c] is changed, so entered values
			// are replaced. Received [a, b] keeps the values already typed in.
			if (curLayout.items.size() != vars.size()) {
				changedVars = true;
			} else {
				changedVars = false;
				for (int i = 0; i < vars.size(); i++) {
					if (!curLayout.items.get(i).sameKeyAs(vars.get(i))) {
						changedVars = true;
						break;
					}
				}
			}
			if (changedVars) {
				// only replace variables when they really change
				// otherwise keep existing string contents
				DialogFragment de = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
				if (de != null) de.dismiss();
				curLayout.items = vars;
			}
			// In edit mode the data button shows the extVar preference text instead of the usual
			// input label.
			if (!curLayout.items.isEmpty() && settings.dataSelectEnabled) {
				dataButton.setVisibility(View.VISIBLE);
				if (settings.editMode) {
					dataButton.setText(settings.extVar);
				} else {
					dataButton.setText(getResources().getString(R.string.s_button_input));
				}
			} else {
				dataButton.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void printComplete(int e) {
			printPending = false;
			if (e != 0) {
				showMessage(getResources().getString(R.string.s_info_printerror));
			}
		}

		@Override
		public void printerStatus(String printer, String status) {
			for (NamedEntry pa : layoutState.printers) {
				if (pa.name.equals(printer)) {
					pa.value = status;
					break;
				}
			}
			updatePrinterStatus(printer, status);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("MainActivity", "onCreate");
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		layoutText = (TextView) findViewById(R.id.textLayout);
		statusButton = (Button) findViewById(R.id.buttonStatus);
		countButton = (Button) findViewById(R.id.buttonCount);
		dataButton = (Button) findViewById(R.id.buttonData);
		Button printButton = (Button) findViewById(R.id.buttonPrint);
		
		// The first onResume compares against these settings, so the state restored below is kept
		// unless the connection parameters changed in the meantime.
		loadPreferences();
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		layoutState.name = myPrefs.getString("curr_printer", null);
		String layoutName = myPrefs.getString("curr_layout", null);
		layoutState.settings = (layoutName != null) ? new ItemGroup(layoutName) : null;
		// getInt throws ClassCastException when the key holds a value of another type, so a count
		// stored under another type falls back to one copy.
		try {
			layoutState.copies = myPrefs.getInt("curr_count", 1);
		} catch (ClassCastException e) {
			layoutState.copies = 1;	// fall back to default
		}
		dialogReason = myPrefs.getInt("dlg_reason", DLGREASON_NONE);
		
		// Variables can only be restored when a layout name was restored too, because they hang
		// off layoutState.settings.
		if (savedInstanceState != null) {
			if (layoutState.settings != null) {
				Parcelable[] items = savedInstanceState.getParcelableArray("curr_layout_vars");
				if (items != null) {
					layoutState.settings.items = new ArrayList<>();
					for (Parcelable p : items) {
						layoutState.settings.items.add((DataItem) p);
					}
				}
			}
		}
		
		countButton.setText(formatCount(layoutState.copies));
		// The current count text is passed as the dialog's hint, not as editable text.
		countButton.setOnClickListener(view -> {
			// display number selection dialog
			DialogFragment dlg = TextInputDialog.newInstance(getResources().getString(R.string.s_info_count), InputType.TYPE_CLASS_NUMBER, countButton.getText().toString());
			dialogReason = DLGREASON_COUNTINPUT;
			dlg.show(getSupportFragmentManager(), "dialog");
		});
		
		dataButton.setOnClickListener(view -> {
			// display data input dialog
			showDataInput(false);
		});
		dataButton.setVisibility(View.INVISIBLE);
		
		// Printing goes through these steps in order: not connected gives a message, a pending
		// request gives a wait message, any variable without a value opens data input that prints
		// afterwards, and otherwise a confirmation dialog is shown.
		printButton.setOnClickListener(view -> {
			if (!(connection != null && connection.isConnected())) {
				// check connection
				showMessage(getResources().getString(R.string.s_info_not_connected));
			} else if (isBusy()){
				// avoid printing with incomplete data load/printer status requests
				showMessage(getResources().getString(R.string.s_msg_waitdata));
			} else if (layoutState.settings != null) {	// without a layout there is nothing to print
				// check for empty data values
				boolean requestDataInput = false;
				for (DataItem data : layoutState.settings.items) {
					if (data.tag == null) {
						requestDataInput = true;
						break;
					}
				}
				if (requestDataInput) {
					showDataInput(true);
				} else {
					// connection established, print request - issue confirmation dialog
					DialogFragment dlg = ConnectDialog.newInstance(getResources().getString(R.string.s_info_print), true);
					dialogReason = DLGREASON_PRINTCONFIRM;
					dlg.show(getSupportFragmentManager(), "dialog");
				}
			}
		});
	}

	/**
	 * Uses DLGREASON_MESSAGE, which handleDialogResult handles with no action, so dismissing the
	 * message only resets dialogReason.
	 */
	public final void showMessage(String msg) {
		DialogFragment dlg = ConnectDialog.newInstance(msg, false);
		dialogReason = DLGREASON_MESSAGE;
		dlg.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Shows nothing when there is no layout or the layout has no variables. doPrintAfterwards
	 * travels inside the dialog and comes back in its result values.
	 */
	public final void showDataInput(boolean doPrintAfterwards) {
		if (isBusy()) {
			showMessage(getResources().getString(R.string.s_msg_waitdata));
		} else if (layoutState.settings != null && !layoutState.settings.items.isEmpty()) {
			DialogFragment dlg = DataInputDialog.newInstance(layoutState.settings.items, doPrintAfterwards);
			dialogReason = DLGREASON_DATAINPUT;
			dlg.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	public final void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Settings open directly when no password is set; otherwise a password dialog comes first and
	 * handleDialogResult checks the entry. Reset drops the connection and connects the same
	 * connection object again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			if (settings.settingsPassword.isEmpty()) {
				openSettings();
			} else {
				DialogFragment dlg = TextInputDialog.newInstance(getResources().getString(R.string.s_pref_settings_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
				dialogReason = DLGREASON_SETTINGSPASSWORD;
				dlg.show(getSupportFragmentManager(), "dialog");
			}
			return true;
		case R.id.action_reset:
			connection.disconnect();
			connect();
			return true;
		case R.id.action_about:
			Intent infoIntent = new Intent(this, AboutActivity.class);
			startActivity(infoIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.v("MainActivity", "onSaveInstanceState");
		if (layoutState.settings != null) savedInstanceState.putParcelableArray("curr_layout_vars", layoutState.settings.items.toArray(new Parcelable[]{}));
	}

	@Override
	public void onPause() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putString("curr_printer", layoutState.name);
		editor.putString("curr_layout", layoutState.settings != null ? layoutState.settings.text : null);
		editor.putInt("curr_count", layoutState.copies);
		editor.putInt("dlg_reason", dialogReason);
		editor.apply();
		connection.disconnect();
		super.onPause();
	}

	/**
	 * Used by the delayed reconnect tasks so they do nothing once the activity has left the
	 * resumed state.
	 */
	public static boolean isResumed(MainActivity target) {
		return target.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("MainActivity", "onResume");
		PrefsState oldSettings = settings;
		loadPreferences();
		if (!oldSettings.ipAddress.equals(settings.ipAddress) || oldSettings.port != settings.port) {
			// invalidate printer cache on new connection parameters
			layoutState.printers = new ArrayList<>();
			layoutState.options = new ArrayList<>();
			if (layoutState.settings != null) layoutState.settings.items = new ArrayList<>();
		}
		// The layout and printer controls are rebuilt on every resume because editMode decides
		// whether they are EditText or Spinner. Old ones are found by id and removed first.
		ViewGroup parent = (ViewGroup) MainActivity.this.findViewById(R.id.configParentLayout);
		LayoutInflater inflateSvc = getLayoutInflater();
		View oldControl;
		oldControl = parent.findViewById(R.id.layoutView);
		if (oldControl != null) parent.removeView(oldControl);
		oldControl = parent.findViewById(R.id.printerView);
		if (oldControl != null) parent.removeView(oldControl);
		
		if (settings.editMode) {
			statusButton.setOnClickListener(null);
			statusButton.setCompoundDrawables(null, null, null, null);
			layoutView = inflateSvc.inflate(R.layout.large_edit, parent, false);
			((EditText) layoutView).addTextChangedListener(new EditTextWatcher(MainActivity.this));
			printerView = inflateSvc.inflate(R.layout.large_edit, parent, false);
			((EditText) printerView).addTextChangedListener(new InputTextWatcher(MainActivity.this));
		} else {
			statusButton.setOnClickListener(view -> {
				// offer dialog for printer reset
				DialogFragment dlg = ConnectDialog.newInstance(getResources().getString(R.string.s_info_reset), true);
				dialogReason = DLGREASON_RESETCONFIRM;
				dlg.show(getSupportFragmentManager(), "dialog");
			});
			Drawable resetDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_print_reset_24dp, null);
			// The relative variant, which puts the icon at the end in right-to-left layouts,
			// exists from API level 17; older versions use the absolute right side.
			if (Build.VERSION.SDK_INT >= 17) {
				statusButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, resetDrawable, null);
			} else {
				statusButton.setCompoundDrawablesWithIntrinsicBounds(null, null, resetDrawable, null);
			}
			layoutView = inflateSvc.inflate(R.layout.selection_spinner, parent, false);
			((Spinner) layoutView).setOnItemSelectedListener(new GroupSelectedListener(MainActivity.this));
			printerView = inflateSvc.inflate(R.layout.selection_spinner, parent, false);
			((Spinner) printerView).setOnItemSelectedListener(new ItemSelectedListener(MainActivity.this));
		}
		// The new controls get fixed ids, so the next onResume can find and remove them, and they
		// are inserted right after their label views.
		layoutView.setId(R.id.layoutView);
		int insertAt = parent.indexOfChild(parent.findViewById(R.id.textLayout)) + 1;
		parent.addView(layoutView, insertAt);
		printerView.setId(R.id.printerView);
		insertAt = parent.indexOfChild(parent.findViewById(R.id.textPrinter)) + 1;
		parent.addView(printerView, insertAt);
		
		// An empty address means simulation mode, where the connection is fed from the
		// string-array resources instead of the network.
		if (settings.ipAddress.isEmpty()) {
			Resources res = getResources();
			String[] luts = res.getStringArray(R.array.labels_array);
			String[] printers = res.getStringArray(R.array.printer_array);
			connection = new DummyCallback(connectionListener, luts, printers);
		} else {
			connection = settings.editMode ? new RemoteClient(connectionListener, settings.ipAddress, settings.port, settings.extVar) : new PrinterSocketClient(connectionListener, settings.ipAddress, settings.port);
		}
		layoutText.setText(settings.layoutDisplayText);
		layoutView.setEnabled(settings.layoutSelectEnabled);
		layoutView.setFocusable(settings.layoutSelectEnabled);
		printerView.setEnabled(settings.printerSelectEnabled);
		printerView.setFocusable(settings.printerSelectEnabled);
		statusButton.setEnabled(settings.printerResetEnabled);
		countButton.setEnabled(settings.countSelectEnabled);
		// In simulation mode the data button shows whenever data input is enabled; otherwise it
		// also needs a layout with a non-empty name. getLayoutVariablesComplete changes it again
		// later.
		dataButton.setVisibility((settings.dataSelectEnabled && (simulationMode || (layoutState.settings != null && !layoutState.settings.text.isEmpty()))) ? View.VISIBLE : View.INVISIBLE);
		statusButton.setText(simulationMode ? getResources().getText(R.string.s_simu_state) : "");
		updateLayoutSpinner();
		updatePrinterSpinner();
		countButton.setText(formatCount(layoutState.copies));
		connect();
	}
	
	/**
	 * Formats with the default locale's grouping, for example 1234 gives "1,234" in an English
	 * locale. handleDialogResult parses with the same format, so grouped text reads back
	 * correctly.
	 */
	public static String formatCount(int cnt) {
		return NumberFormat.getIntegerInstance(Locale.getDefault()).format(cnt);
	}

	@Override
	public void onDestroy() {
		connection.disconnect();
		super.onDestroy();
	}

	/**
	 * The "connecting" text stays until connectAttemptComplete clears it or replaces it with the
	 * failure text.
	 */
	public final void connect() {
		Log.v("MainActivity", "connect");
		statusButton.setText(getResources().getString(R.string.s_msg_connect));
		connection.connect();
	}

	/**
	 * Only the currently chosen printer updates the button, and simulation mode always shows its
	 * own state text. A null status falls back to the cached value in layoutState.printers, or to
	 * "" if the printer is not listed.
	 */
	public void updatePrinterStatus(String printer, String statusText) {
		if (simulationMode) {
			statusButton.setText(getResources().getText(R.string.s_simu_state));
		} else if (printer.equals(layoutState.name)) {
			if (statusText != null) {
				statusButton.setText(statusText);
			} else {
				// try to use cached status
				statusText = "";
				for (NamedEntry pa : layoutState.printers) {
					if (pa.name.equals(printer)) {
						statusText = pa.value;
						break;
					}
				}
				statusButton.setText(statusText);
			}
		}
	}

	/**
	 * With no layout list yet, the spinner shows only the current name, or "???" when no layout is
	 * set. getPosition returns -1 for a name not in the list, and the selection is then left as it
	 * is.
	 */
	public final void updateLayoutSpinner() {
		String curLayoutName = (layoutState.settings != null) ? layoutState.settings.text : "???";
		String[] displayedNames = layoutState.options.isEmpty() ? new String[] {curLayoutName} : layoutState.options.toArray(new String[] {});
		if (!settings.editMode) {
			ArrayAdapter<String> lutAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_item, displayedNames);
			Spinner lutSpinner = (Spinner) layoutView;
			lutSpinner.setAdapter(lutAdapter);
			int idx = lutAdapter.getPosition(curLayoutName);
			if (idx >= 0) lutSpinner.setSelection(idx);
		} else {
			((EditText) layoutView).setText(curLayoutName);
		}
	}

	/**
	 * Builds the display list from the printer names, or from just the current name or "???" when
	 * the list is empty. In edit mode the name goes into the text field instead.
	 */
	public final void updatePrinterSpinner() {
		String currPrinter = (layoutState.name != null) ? layoutState.name : "???";
		String[] displayedNames;
		if (layoutState.printers.isEmpty()) {
			displayedNames = new String[] {currPrinter};
		} else {
			displayedNames = new String[layoutState.printers.size()];
			for (int i = 0; i < layoutState.printers.size(); ++i) {
				displayedNames[i] = layoutState.printers.get(i).name;
			}
		}
		if (!settings.editMode) {
			Spinner printerSpinner = (Spinner) printerView;
			ArrayAdapter<String> printerAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_item, displayedNames);
			printerSpinner.setAdapter(printerAdapter);
			int idx = printerAdapter.getPosition(currPrinter);
			if (idx >= 0) printerSpinner.setSelection(idx);
		} else {
			((EditText) printerView).setText(currPrinter);
		}
	}

	/**
	 * The port is stored as a string, with 25001 as the default, and parseInt throws
	 * NumberFormatException for text that is not a number. Simulation mode follows from an empty
	 * address.
	 */
	public void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		settings = new PrefsState();
		settings.editMode = myPrefs.getBoolean("pref_mode", false);
		settings.extVar = myPrefs.getString("pref_extvar", "");
		settings.ipAddress = myPrefs.getString("pref_ip_addr", "");
		String prtStr = myPrefs.getString("pref_port", Integer.toString(25001));
		settings.port = Integer.parseInt(prtStr);
		simulationMode = settings.ipAddress.isEmpty();
		settings.layoutDisplayText = myPrefs.getString("pref_layout_display", getResources().getString(R.string.s_text_layout));
		settings.layoutSelectEnabled = myPrefs.getBoolean("pref_layoutselect", true);
		settings.printerSelectEnabled = myPrefs.getBoolean("pref_printerselect", true);
		settings.printerResetEnabled = myPrefs.getBoolean("pref_printerreset", true);
		settings.countSelectEnabled = myPrefs.getBoolean("pref_countselect", true);
		settings.dataSelectEnabled = myPrefs.getBoolean("pref_dataselect", true);
		settings.settingsPassword = myPrefs.getString("pref_settingspassword", "");
	}
	
	/**
	 * Edit mode never counts as busy, because it lists no layouts or printers and never sets those
	 * flags.
	 */
	public final boolean isBusy() {
		// return true if a printer/layout update request is pending
		return (!settings.editMode) && (layoutsPending || printersPending || layoutVarsPending || printPending);
	}
	
	public final void onPrintConfirmed(int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			printLayout();
		}
	}
	
	public final void onResetConfirmed(int button) {
		// A reset request is sent only after OK and while connected; otherwise the click is
		// ignored.
		if (button == DialogInterface.BUTTON_POSITIVE && connection.isConnected()) connection.resetPrinter(layoutState.name);
	}
	
	/**
	 * Callers reach this only with a non-null layout. printPending is set before sending, so
	 * isBusy blocks another print until printComplete. When data input is turned off, the values
	 * are cleared after sending.
	 */
	public final void printLayout() {
		if (!connection.isConnected()) return;	// nothing to do
		printPending = true;
		ItemGroup curGroup = layoutState.settings;
		connection.print(layoutState.name, curGroup.text, layoutState.copies, curGroup.items);
		if (!settings.dataSelectEnabled) {
			// without data input, we should clear all tags here.
			for (DataItem itm : layoutState.settings.items) {
				itm.tag = null;
			}
		}
	}
	
	/**
	 * The values array depends on the dialog: the data dialog gives {list of strings, print flag},
	 * and the text dialogs give {string}.
	 */
	public final void handleDialogResult(int button, Object[] values) {
		// called by attached dialogs when they are dismissed
		// "values" are dialog type specific
		Log.v("MainActivity", "onDialogDismiss");
		switch (dialogReason) {
			case DLGREASON_DATAINPUT:
				if (button == DialogInterface.BUTTON_POSITIVE) {
					// retrieve value list
					//noinspection unchecked
					ArrayList<String> inputList = (ArrayList<String>) values[0];
					boolean doPrintAfterwards = (boolean) values[1];
					ItemGroup curGroup = layoutState.settings;
					// Values are written back by position, so the dialog's field list must line up
					// with curGroup.items. getLayoutVariablesComplete closes the dialog when the
					// items change for that reason.
					for (int i = 0; i < curGroup.items.size(); ++i) {
						curGroup.items.get(i).tag = inputList.get(i);
					}
					if (doPrintAfterwards) {
						printLayout();
					}
				}
				break;
			case DLGREASON_COUNTINPUT:
				if (button == DialogInterface.BUTTON_POSITIVE) {
					String value = (String) values[0];
					if (!value.isEmpty()) {
						// NumberFormat.parse reads from the start of the text and stops at the
						// first character it cannot use. For example, "1,234" gives 1234 and "12x"
						// gives 12, while text with no leading number gives 1 copy. Empty text
						// leaves the count unchanged.
						NumberFormat format = NumberFormat.getIntegerInstance(Locale.getDefault());
						int cnt;
						try {
							Number k = format.parse(value);
							cnt = k.intValue();
						} catch (ParseException e) {
							cnt = 1;
						}
						layoutState.copies = cnt;
						countButton.setText(formatCount(layoutState.copies));
					}
				}
				break;
			case DLGREASON_SETTINGSPASSWORD:
				if (button == DialogInterface.BUTTON_POSITIVE) {
					String value = (String) values[0];
					if (value.equals(settings.settingsPassword)) {
						openSettings();
					}
				}
				break;
			case DLGREASON_RESETCONFIRM:
				onResetConfirmed(button);
				break;
			case DLGREASON_PRINTCONFIRM:
				onPrintConfirmed(button);
				break;
		}
		dialogReason = DLGREASON_NONE;
	}
	
	/**
	 * Base for all dialogs here. It stores the clicked button across recreation and reports it
	 * with getResultValues to the host activity when dismissed. clickedButton starts as
	 * BUTTON_NEGATIVE, so a dialog closed without a button counts as a cancel.
	 */
	public static abstract class DialogButtonFragment extends DialogFragment {
		// implement this to return dialog result values if needed
		@SuppressWarnings("SameReturnValue")
		public Object[] getResultValues() { return null; }

		public int clickedButton = Dialog.BUTTON_NEGATIVE;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				clickedButton = savedInstanceState.getInt("mButton");
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			bundle.putInt("mButton", clickedButton);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			MainActivity host = (MainActivity) getActivity();
			// call parent class for evaluation
			if (host != null) host.handleDialogResult(clickedButton, getResultValues());
		}
	}
	
	/**
	 * Simple message or confirmation dialog. The "cancelable" argument adds a Cancel button beside
	 * OK, so plain messages get OK only.
	 */
	public static class ConnectDialog extends DialogButtonFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity host = getActivity();
			String msg = getArguments().getString("message");
			boolean wantRetryButton = getArguments().getBoolean("cancelable");
			AlertDialog.Builder builder = new AlertDialog.Builder(host);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, new ConnectDialogListener(this));
			if (wantRetryButton) {
				builder.setNegativeButton(android.R.string.cancel, new ConnectDialogListener(this));
			}
			return builder.create();
		}
		
		public static ConnectDialog newInstance(String msg, boolean wantRetryButton) {
			Bundle args = new Bundle();
			args.putString("message", msg);
			args.putBoolean("cancelable", wantRetryButton);
			ConnectDialog result = new ConnectDialog();
			result.setArguments(args);
			return result;
		}
	}

	/**
	 * Builds an AlertDialog around the view from createContent and adds Cancel and OK when
	 * getButtonFlags has bit 2 set. configureDialog runs after the dialog is created, so
	 * subclasses can adjust its window.
	 */
	public static abstract class ChoiceDialog extends DialogButtonFragment {
		public abstract int getButtonFlags();
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle param = getArguments();
			MainActivity host = (MainActivity) getActivity();
			View content = createContent(host, host.getLayoutInflater(), savedInstanceState, param);
			AlertDialog.Builder builder = new AlertDialog.Builder(host);
			builder.setView(content);
			int buttons = getButtonFlags();
			if ((buttons & 2) != 0) {
				builder.setNegativeButton(android.R.string.cancel, new ChoiceDialogListener(this));
			}
			if ((buttons & 2) != 0) {
				builder.setPositiveButton(android.R.string.ok, new ChoiceDialogListener(this));
			}
			AlertDialog dlg = builder.create();
			configureDialog(dlg);
			return dlg;
		}
		
		public abstract View createContent(MainActivity host, LayoutInflater inflater, Bundle savedInstanceState, Bundle param);
		
		@SuppressWarnings("WeakerAccess")
		public void configureDialog(AlertDialog dlg) {
		}
	}

	/**
	 * One-line text prompt. The value passed to newInstance is shown only as a hint. Typed text is
	 * saved and put back when the dialog is recreated.
	 */
	public static final class TextInputDialog extends ChoiceDialog {
		public EditText inputField = null;
		
		@Override
		public int getButtonFlags() {
			return 3;
		}
		
		@Override
		public View createContent(MainActivity host, LayoutInflater inflater, Bundle savedInstanceState, Bundle param) {
			String labelText = param.getString("title");
			int inputType = param.getInt("inputType");
			View rootView = inflater.inflate(R.layout.edit_popup_view, null, false);
			// setup controls
			TextView explText = (TextView) rootView.findViewById(R.id.textViewBWinEdit);
			explText.setText(labelText);
			inputField = (EditText) rootView.findViewById(R.id.editTextBWinEdit);
			inputField.setInputType(inputType);
			inputField.setHint(param.getString("hint"));
			String restored = null;
			if (savedInstanceState != null) {
				restored = savedInstanceState.getString("editTextInput");
				if (restored != null) inputField.setText(restored);
			}
			return rootView;
		}
		
		@Override
		public Object[] getResultValues() {
			return new String[] {inputField.getText().toString()};
		}
		
		public static TextInputDialog newInstance(String labelText, int inputType, String hint) {
			Bundle args = new Bundle();
			args.putString("title", labelText);
			args.putInt("inputType", inputType);
			args.putString("hint", hint);
			TextInputDialog result = new TextInputDialog();
			result.setArguments(args);
			return result;
		}
		
		@Override
		public void configureDialog(AlertDialog dlg) {
			Window win = dlg.getWindow();
			if (win != null) {
				// Asks for the soft keyboard to show when the dialog opens.
				win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			// save GUI control contents
			bundle.putString("editTextInput", inputField.getText().toString());
		}
	}
	
	/**
	 * One labelled field per layout variable, in the same order as the items. The result is the
	 * list of field texts plus the print-afterwards flag.
	 */
	public static final class DataInputDialog extends ChoiceDialog {
		public ArrayList<EditText> inputFields = new ArrayList<>();
		public boolean printAfter = false;
		
		@Override
		public Object[] getResultValues() {
			return new Object[] {getInputValues(), printAfter};
		}
		
		@Override
		public int getButtonFlags() {
			return 3;
		}
		
		public final ArrayList<String> getInputValues() {
			ArrayList<String> inputValues = new ArrayList<>(inputFields.size());
			for (int i = 0; i < inputFields.size(); ++i) {
				inputValues.add(inputFields.get(i).getText().toString());
			}
			return inputValues;
		}
		
		@Override
		public View createContent(MainActivity host, LayoutInflater inflater, Bundle savedInstanceState, Bundle param) {
			View rootView = inflater.inflate(R.layout.datainput, null, false);
			LinearLayout placementGroup = (LinearLayout) rootView.findViewById(R.id.layoutInputArea);
			ArrayList<String> displayedNames = param.getStringArrayList("varList");
			ArrayList<String> inputs;
			// After recreation the typed texts and the flag come from the saved state; on first
			// creation they come from the arguments.
			if (savedInstanceState != null) {
				inputs = savedInstanceState.getStringArrayList("inputList");
				printAfter = savedInstanceState.getBoolean("printAfter");
			} else {
				inputs = param.getStringArrayList("inputList");
				printAfter = param.getBoolean("printAfter");
			}
			int nvars = displayedNames.size();
			// If there are fewer prefill values than variables, the extra fields start empty.
			int nprefill = inputs.size();
			for (int i = 0; i < nvars; ++i) {
				TextView label = new TextView(host);
				label.setText(displayedNames.get(i));
				placementGroup.addView(label);
				EditText input = new EditText(host);
				input.setText(i < nprefill ? inputs.get(i) : "");
				placementGroup.addView(input);
				inputFields.add(input);
			}
			return rootView;
		}
		
		/**
		 * Labels use the subtitle when present and the title otherwise. Prefill values are the
		 * current tags, in item order.
		 */
		public static DataInputDialog newInstance(List<DataItem> vars, boolean doPrintAfterwards) {
			Bundle args = new Bundle();
			ArrayList<String> displayedNames = new ArrayList<>(vars.size());
			ArrayList<String> inputs = new ArrayList<>(vars.size());
			for (DataItem dt : vars) {
				displayedNames.add(dt.subtitle != null ? dt.subtitle : dt.title);
				inputs.add(dt.tag);
			}
			args.putStringArrayList("varList", displayedNames);
			args.putStringArrayList("inputList", inputs);
			args.putBoolean("printAfter", doPrintAfterwards);
			DataInputDialog result = new DataInputDialog();
			result.setArguments(args);
			return result;
		}
		
		@Override
		public void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			bundle.putStringArrayList("inputList", getInputValues());
			bundle.putBoolean("printAfter", printAfter);
		}
	}

	/**
	 * Empty defaults for two of the three TextWatcher methods, so a subclass needs to implement
	 * only onTextChanged.
	 */
	public static abstract class TextWatcherBase implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
