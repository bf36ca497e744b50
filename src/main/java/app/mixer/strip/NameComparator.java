/*
 * Sorts ControllerFacade.DiscoveredDevice objects by unitName with case-sensitive
 * String.compareTo, so "Zeta" sorts before "alpha"; any other element type throws
 * ClassCastException.
 */
package app.mixer.strip;

import java.util.Comparator;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

public class NameComparator implements Comparator {

	@Override
	public int compare( Object left, Object right) {
		ControllerFacade.DiscoveredDevice leftDevice = (ControllerFacade.DiscoveredDevice)left;
		ControllerFacade.DiscoveredDevice rightDevice = (ControllerFacade.DiscoveredDevice)right;
		
		return( leftDevice.unitName.compareTo(rightDevice.unitName));
	}

	public NameComparator(MixerSelectView owner) {}

}
