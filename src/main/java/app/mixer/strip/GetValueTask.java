/*
 * Runnable that, when run, has the controller request the current value at the fader's parameter
 * address.
 */
package app.mixer.strip;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

/**
 * Asks the controller for the fader's current value; posted with a delay.
 */
public class GetValueTask implements Runnable
{
    public final FaderView fader;

    public GetValueTask(FaderView fader)
    {
        this.fader = fader;
    }

    @Override
    public void run()
    {
        ControllerFacade.getInstance().sendGetValue(fader.address);
    }
}
