package app.client;

import android.content.DialogInterface;

import com.ralnovan.lp4appcommander.MainActivity;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity.ChoiceDialog activity;

    public ChoiceDialogListener(MainActivity.ChoiceDialog activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only records which index was tapped; the click does nothing else.
        activity.clickedButton = which;
    }
}
