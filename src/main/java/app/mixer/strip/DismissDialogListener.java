package app.mixer.strip;

import android.view.View;

import a.b.k.d;
import jp.co.dalratix.pa.monitormix.SplashActivity;

/**
 * Storage permission prompt action: requests the permission with
 * SplashActivity.permissionRequestCode, then dismisses the dialog.
 */
public class DismissDialogListener implements View.OnClickListener {

    public final SplashActivity activity;
    public final d dialog;

    public DismissDialogListener(SplashActivity context, d alertDialog) {
        activity =context;
        dialog =alertDialog;
    }

    @Override
    public void onClick(View v) {
        activity.requestStoragePermission(SplashActivity.permissionRequestCode);
        dialog.dismiss();
    }
}
