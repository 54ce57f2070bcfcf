/*
 * On each edit, stores the text as the activity's current name and, when a connection exists and
 * is connected, asks it for that printer's status.
 */
package app.client;

import com.ralnovan.lp4appcommander.MainActivity;

public class InputTextWatcher extends MainActivity.TextWatcherBase {
    public final MainActivity activity;

    public InputTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.layoutState.name = s.toString();
        if (activity.connection != null && activity.connection.isConnected()) {
            activity.connection.getPrinterStatus(activity.layoutState.name);
        }
    }
}
