/*
 * Runnable that makes the mixer list's progress bar visible again; HideViewTask is its
 * counterpart.
 */
package app.mixer.strip;

import android.view.View;

/**
 * Shows the discovery spinner of the mixer list; posted to the main looper.
 */
public class ShowViewTask implements Runnable
{
    public final MixerSelectView view;

    public ShowViewTask(MixerSelectView view)
    {
        this.view = view;
    }

    @Override
    public void run()
    {
        view.progressBar.setVisibility(View.VISIBLE);
    }
}
