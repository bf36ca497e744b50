/*
 * Runnable that hides the mixer list's progress bar; INVISIBLE, unlike GONE, still reserves the
 * bar's space in the layout.
 */
package app.mixer.strip;

import android.view.View;

/**
 * Hides the discovery spinner of the mixer list; posted to the main looper.
 */
public class HideViewTask implements Runnable
{
    public final MixerSelectView view;

    public HideViewTask(MixerSelectView view)
    {
        this.view = view;
    }

    @Override
    public void run()
    {
        view.progressBar.setVisibility(View.INVISIBLE);
    }
}
