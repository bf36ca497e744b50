/*
 * Closes the ConnectView's sync dialog if it is showing, then asks that same view to show its
 * password dialog again.
 */
package app.mixer.strip;

import android.content.DialogInterface;

import jp.co.dalratix.pa.monitormix.ConnectView;

public class ConnectCancelListener implements DialogInterface.OnClickListener
{
    public final ConnectView connectView;

    public ConnectCancelListener(ConnectView connectView)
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

        connectView.showPasswordDialog();
    }
}
