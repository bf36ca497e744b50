/*
 * Click handler that dismisses the activity's settings dialog, calls openConnectActivityDelayed,
 * then clears the activity's dialog field.
 */
package app.mixer.strip;

import android.view.View;

import jp.co.dalratix.pa.monitormix.SplashActivity;

public class SplashDismissListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashDismissListener(SplashActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(View v) {
        activity.settingsDialog.dismiss();
        activity.openConnectActivityDelayed();
        activity.settingsDialog =  null;
    }
}
