/*
 * Button handler that closes the activity's storage permission dialog.
 */
package app.mixer.strip;

import android.view.View;

import jp.co.dalratix.pa.monitormix.MainActivity;

/**
 * CANCEL of the storage permission dialog: dismisses it and clears the activity's reference.
 */
public class DismissClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DismissClickListener(MainActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(View v) {
        // The field must hold the dialog when the button is clicked; it is set to null only after
        // the dialog is dismissed.
        activity.permissionDialog.dismiss();
        activity.permissionDialog = null;
    }
}
