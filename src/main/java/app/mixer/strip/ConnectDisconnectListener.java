/*
 * Closes the ConnectView's sync dialog if it is showing and restarts device detection. It then
 * clears both pending flags, so neither a sync nor a password retry carries over.
 */
package app.mixer.strip;

import android.content.DialogInterface;

import jp.co.dalratix.pa.monitormix.ConnectView;

public class ConnectDisconnectListener implements DialogInterface.OnClickListener
{
    public final ConnectView connectView;

    public ConnectDisconnectListener(ConnectView connectView)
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

        connectView.pendingSync = false;
        connectView.pendingPasswordRetry = false;
    }
}
