/*
 * On each edit, swaps the activity's layout settings for a new empty ItemGroup holding the text
 * and, if connected with no load pending, requests that layout's variables.
 */
package app.client;

import com.ralnovan.lp4appcommander.MainActivity;

public class EditTextWatcher extends MainActivity.TextWatcherBase {
    public final MainActivity activity;

    public EditTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.layoutState.settings = new ItemGroup(s.toString());
        if (activity.connection.isConnected() && !activity.layoutVarsPending) {
            activity.connection.getLayoutVariables(activity.layoutState.settings.text);
        }
    }
}
