/*
 * Click handler that asks the splash activity for storage permission with its permission request
 * code, then dismisses the dialog it was given.
 */
package app.mixer.strip;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import jp.co.dalratix.pa.monitormix.SplashActivity;

public class DismissDialogListener implements View.OnClickListener {

    public final SplashActivity activity;
    public final AlertDialog dialog;

    public DismissDialogListener(SplashActivity context, AlertDialog alertDialog) {
        activity =context;
        dialog =alertDialog;
    }

    @Override
    public void onClick(View v) {
        activity.requestStoragePermission(SplashActivity.permissionRequestCode);
        dialog.dismiss();
    }
}
