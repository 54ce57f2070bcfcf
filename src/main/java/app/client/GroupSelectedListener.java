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
        // Picking the current group again changes nothing and sends no reload.
        if (activity.printJob.settings != null && item.equals(activity.printJob.settings.text))
            return;
        activity.printJob.settings = new ItemGroup(item);
        activity.placeholder.setVisibility(View.INVISIBLE);
        if (activity.client.isConnected() && !activity.loadPending) {
            // Set before onLoad, so while it stays set, later selections skip the load.
            activity.loadPending = true;
            activity.client.onLoad(activity.printJob.settings.text);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // onItemSelected checks for this null group before comparing.
        activity.printJob.settings = null;
    }
}
