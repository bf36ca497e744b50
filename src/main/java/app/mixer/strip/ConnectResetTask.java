/*
 * When run, clears the ConnectView's layoutAnimating and pendingSync flags, so later connection
 * steps see neither as active.
 */
package app.mixer.strip;

import jp.co.dalratix.pa.monitormix.ConnectView;

public class ConnectResetTask implements Runnable
{
    public final ConnectView connectView;

    public ConnectResetTask(ConnectView connectView)
    {
        this.connectView = connectView;
    }

    @Override
    public void run()
    {
        connectView.layoutAnimating = false;
        connectView.pendingSync = false;
    }
}
