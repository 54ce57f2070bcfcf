package app.client;

import android.content.DialogInterface;

import com.ralnovan.lp4appcommander.MainActivity;

public final class ConnectDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity.ConnectDialog activity;

    public ConnectDialogListener(MainActivity.ConnectDialog activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only records which index was tapped; the click does nothing else.
        activity.clickedButton = which;
    }
}
