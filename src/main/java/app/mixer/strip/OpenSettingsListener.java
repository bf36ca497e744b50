/*
 * Button handler that opens the system's app details screen for this package, starting it from the
 * activity it was built with.
 */
package app.mixer.strip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * The neutral button of the permission dialogs: opens the app's page in the system settings. The
 * dialog stays, so the user can try again on return.
 */
public class OpenSettingsListener implements View.OnClickListener {
    public final Activity activity;

    public OpenSettingsListener(Activity parent) {
        activity = parent;
    }

    @Override
    public void onClick(View v) {
        // The package scheme plus the package name form the URI package:name, which selects this
        // app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
