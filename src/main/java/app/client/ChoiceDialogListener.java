/*
 * Records which dialog button or list item was clicked by storing the `which` value in the
 * ChoiceDialog's clickedButton field, leaving any further handling to that dialog.
 */
package app.client;

import android.content.DialogInterface;

import com.ralnovan.lp4appcommander.MainActivity;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity.ChoiceDialog fragment;

    public ChoiceDialogListener(MainActivity.ChoiceDialog fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.clickedButton = which;
    }
}
