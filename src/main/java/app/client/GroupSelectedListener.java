/*
 * Reacts to a layout being picked in a spinner. Picking the text already held returns early, so
 * loaded variables are kept; otherwise it starts a new empty ItemGroup, hides the data button and,
 * when connected with nothing pending, marks a load pending and requests the layout's variables.
 * Losing the selection clears the settings.
 */
package app.client;

import android.view.View;
import android.widget.AdapterView;

import com.ralnovan.lp4appcommander.MainActivity;

public class GroupSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public GroupSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String item = parent.getItemAtPosition(position).toString();
        if (activity.layoutState.settings != null && item.equals(activity.layoutState.settings.text))
            return;
        activity.layoutState.settings = new ItemGroup(item);
        activity.dataButton.setVisibility(View.INVISIBLE);
        if (activity.connection.isConnected() && !activity.layoutVarsPending) {
            // Set before getLayoutVariables, so while it stays set, later selections skip the load.
            activity.layoutVarsPending = true;
            activity.connection.getLayoutVariables(activity.layoutState.settings.text);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        activity.layoutState.settings = null;
    }
}
