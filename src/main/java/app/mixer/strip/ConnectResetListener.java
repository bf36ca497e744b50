/*
 * Closes the ConnectView's sync dialog when it is visible and restarts device detection. Unlike
 * the disconnect handler, it clears only pendingPasswordRetry and leaves pendingSync as it was.
 */
package app.mixer.strip;

import android.content.DialogInterface;

import jp.co.dalratix.pa.monitormix.ConnectView;

public class ConnectResetListener implements DialogInterface.OnClickListener
{
    public final ConnectView connectView;

    public ConnectResetListener(ConnectView connectView)
    {
        this.connectView = connectView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (connectView.syncDialog.isShowing())
        {
            connectView.syncDialog.cancel();
        }

        connectView.startDeviceDetect();
        connectView.pendingPasswordRetry = false;
    }
}
