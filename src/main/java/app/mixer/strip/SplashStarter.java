/*
 * Runnable that opens the given intent from the splash activity and then finishes that activity,
 * so the splash screen closes once the next screen starts.
 */
package app.mixer.strip;

import android.content.Intent;

import jp.co.dalratix.pa.monitormix.SplashActivity;

public class SplashStarter implements Runnable
{
    public final SplashActivity activity;
    public final Intent intent;

    public SplashStarter(SplashActivity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
        activity.finish();
    }
}
