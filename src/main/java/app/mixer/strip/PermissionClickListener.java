/*
 * Click handler for the splash activity's settings dialog. It dismisses and clears that dialog,
 * then checks storage read permission. If the permission is denied, it requests it; otherwise it
 * copies group info from the pending URI and schedules opening the connect screen.
 */
package app.mixer.strip;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import jp.co.dalratix.pa.monitormix.SplashActivity;

public class PermissionClickListener implements View.OnClickListener {

    public final SplashActivity activity;

    public PermissionClickListener(SplashActivity context) {
        activity = context;
    }

    @Override
    public void onClick(View v) {

        SplashActivity context = activity;
        context.settingsDialog.dismiss();
        context.settingsDialog = null;
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_DENIED == permissionCheck) {
            // permission not granted
            context.requestStoragePermission(2);

        } else {
            context.copyGroupInfoFromUri(context.pendingUri);
            context.openConnectActivityDelayed();
            // pendingUri is cleared only after it has been used, so a denied request leaves it in
            // place for a later attempt.
            context.pendingUri = null;
        }
    }
}
