/*
 * Dialog button handler that ends the mixer session: it tells the controller to cancel the
 * connection, then closes the activity that hosts the mixer view.
 */
package app.mixer.strip;

import android.content.DialogInterface;

import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainActivity;
import jp.co.dalratix.pa.monitormix.MainMixerView;

/**
 * OK of the alert that the bus information could not be read: drops the connection and finishes
 * the mixer activity, as the other connection alerts do.
 */
public class CancelConnectClickListener implements DialogInterface.OnClickListener
{
    public final MainMixerView mainMixerView;

    public CancelConnectClickListener(MainMixerView mainMixerView)
    {
        this.mainMixerView = mainMixerView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The connection is dropped before the screen closes, and the view's context must be the
        // MainActivity itself for the cast below to succeed.
        ControllerFacade.getInstance().cancelToConnectDevice();
        ((MainActivity) mainMixerView.getContext()).finish();
    }
}
