/*
 * Comparator for sorting strips by their left edge on screen; it holds no state.
 */
package app.mixer.strip;

import java.util.Comparator;

import jp.co.dalratix.pa.monitormix.MainMixerView;

/**
 * Orders strips by their x position on screen, left first.
 */
public class LeftPositionComparator implements Comparator<ChannelStrip2> {

	@Override
	public int compare( ChannelStrip2 left, ChannelStrip2 right) {
		// getX includes translation, so strips sort by where they are drawn; strips at the same x
		// compare as 0.
		return Float.compare(left.getX(), right.getX());
	}

	/**
	 * The owner argument is not kept.
	 */
	public LeftPositionComparator(MainMixerView owner) {}

}
