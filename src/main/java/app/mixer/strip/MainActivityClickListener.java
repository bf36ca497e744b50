/*
 * Button handler that hands the storage permission request back to the activity it was built with;
 * it keeps no other state.
 */
package app.mixer.strip;

import android.view.View;

import jp.co.dalratix.pa.monitormix.MainActivity;

/**
 * TRY AGAIN of the storage permission dialog: requests the permissions again, which also
 * dismisses the dialog.
 */
public class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(View v) {
        activity.requestStoragePermissions();
    }
}
