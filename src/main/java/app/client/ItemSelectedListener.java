/*
 * Keeps the activity's current name in step with a spinner: a selection stores the chosen item's
 * text, losing the selection stores null, and either way updatePrinterStatus is called with that
 * name and a null second argument.
 */
package app.client;

import android.view.View;
import android.widget.AdapterView;

import com.ralnovan.lp4appcommander.MainActivity;

public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public ItemSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.layoutState.name = parent.getItemAtPosition(position).toString();
        activity.updatePrinterStatus(activity.layoutState.name, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        activity.layoutState.name = null;
        activity.updatePrinterStatus(activity.layoutState.name, null);
    }
}
