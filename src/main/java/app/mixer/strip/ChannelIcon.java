/*
 * Maps each channel icon to a display name, a short label and an IconType, and turns names or
 * numeric indices back into entries. fromDisplayName looks up the exact display name and falls
 * back to three alternate spellings. fromIconType reads an int as an IconType ordinal and returns
 * the entry carrying that type. getResourceId builds a drawable name from the display name and
 * asks the application's Resources for its id. It reads CustomApplication.appContext and a
 * connection check on the ControllerFacade singleton, so both must be ready before it runs.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.res.Resources;

import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.CustomApplication;

public enum ChannelIcon {
	blank ("Blank", "Blank", IconType.Blank),
	dynamic ("DynamicMic", "Dynamic", IconType.DynamicMic),
	inst ("InstMic", "Dynamic", IconType.InstMic),
	wireless ("WirelessMic", "Wireless", IconType.WirelessMic),
	choir ("Choir", "Choir", IconType.Choir),
    female ("Female", "Female", IconType.Female),
	male ("Male", "Male", IconType.Male),
	drumkit ("Drumkit", "Drumkit", IconType.Drumkit),
	kick ("Kick", "Kick", IconType.Kick),
	hihat ("Hi-Hat", "Hi-Hat", IconType.HiHat),
	snare ("Snare", "Snare", IconType.Snare),
	tomtom ("TomTom", "Tom", IconType.TomTom),
	floortom ("FloorTom", "F.Tom", IconType.FloorTom),
	cymbal ("Cymbal", "Cymbal", IconType.Cymbal),
	perc ("Perc.", "Perc.", IconType.Perc),
    condenser ("CondenserMic", "Condenser", IconType.CondenserMic),
	aguitar ("A.Guitar", "A.Guitar", IconType.AGuitar),
	eguitar ("E.Guitar", "E.Guitar", IconType.EGuitar),
	ebass ("E.Bass", "E.Bass", IconType.EBass),
	guitaramp ("GuitarAmp", "GuitarAmp", IconType.GuitarAmp),
	bassamp ("BassAmp", "BassAmp", IconType.BassAmp),
	piano ("Piano", "Piano", IconType.Piano),
    keyboard ("Keyboard", "Keyboard", IconType.Keyboard),
	organ ("Organ", "Organ", IconType.Organ),
	mallets ("Mallets", "Mallet", IconType.Mallets),
	flute ("Flute", "Flute", IconType.Flute),
	saxophone ("Saxophone", "Saxophone", IconType.Saxophone),
	trombone ("Trombone", "Trombone", IconType.Trombone),
	trumpet ("Trumpet", "Trumpet", IconType.Trumpet),
	strings ("Strings", "Strings", IconType.Strings),
	abass ("A.Bass", "A.Bass", IconType.ABass),
	headset ("Headset", "Headset", IconType.Headset),
	speech ("SpeechMic", "Podium", IconType.SpeechMic),
	effect ("Effect", "FX", IconType.Effect),
	processor ("Processor", "Processor", IconType.Processor),
	foh ("Foh", "FoH", IconType.Foh),
	speaker ("Speaker", "Speaker", IconType.Speaker),
	subwoofer ("SubWoofer", "Sub", IconType.SubWoofer),
	wedge ("Wedge", "Wedge", IconType.Wedge),
    inear ("In-Ear", "In-Ears", IconType.InEar),
	monitor ("Monitor", "Monitor", IconType.Monitor),
	audience ("Audience", "Audience", IconType.Audience),
    directbox ("DirectBox", "DI", IconType.DirectBox),
	media1 ("Media1", "Media1", IconType.Media1),
	media2 ("Media2", "Media2", IconType.Media2),
	media3 ("Media3", "Media3", IconType.Media3),
	mixer ("Mixer", "Mixer", IconType.Mixer),
	pc ("PC", "PC", IconType.PC),
	video ("Video", "Video", IconType.Video),
    money ("Money", "Dollar", IconType.Money),
    exclamation ("Exclamation", "Exclamation", IconType.Exclamation),
    arrowleft ("ArrowLeft", "Left", IconType.ArrowLeft),
    arrowright ("ArrowRight", "Right", IconType.ArrowRight),
    smile ("Smile", "Smile", IconType.Smile),
    star1 ("Star1", "Star1", IconType.Star1),
    star2 ("Star2", "Star2", IconType.Star2);

	/**
	 * Matched exactly by fromDisplayName and also the source of the drawable name in
	 * getResourceId, so editing it changes both lookups.
	 */
	public String displayName;
	/**
	 * Not unique: dynamic and inst both carry "Dynamic".
	 */
	public String shortName;
	public IconType iconType;
    
	/**
	 * The exact, case-sensitive match runs first, so "Subwoofer" misses subwoofer's "SubWoofer"
	 * and is only caught by the fallback below. Any other unmatched name returns null. A non-null
	 * argument is required because the fallback calls equals on it.
	 */
	static public ChannelIcon fromDisplayName(final String displayName) {
		ChannelIcon icon =  null;
		
		for( ChannelIcon scanIcon: ChannelIcon.values()) {
			if( scanIcon.displayName.equals(displayName)) {
				icon = scanIcon;				
				break;
			}
		}
		
		if (icon == null) {
			// Accept alternative spellings of some names
		    if(displayName.equals("DrumKit")){
		      icon = ChannelIcon.drumkit; 
		    } else if(displayName.equals("Subwoofer")){
			  icon = ChannelIcon.subwoofer;
		    } else if(displayName.equals("Effector")){
			  icon = ChannelIcon.effect;
		    } 
		}
		
		return( icon);
	}
	
	/**
	 * Removes ".", "-" and "Mic", lowercases the rest, then joins prefix, name and "2x". For
	 * example, prefix "ch_icon_large_" with "Hi-Hat" gives "ch_icon_large_hihat2x", and
	 * "WirelessMic" gives "ch_icon_large_wireless2x".
	 */
	public final int getResourceId(final String prefix) {
		int iconId = 0;
		
		StringBuilder resourceNameBuilder = new StringBuilder(prefix);
		String resourceName = displayName.replace(".", "");
		resourceName = resourceName.replace("-", "");
		resourceName = resourceName.replace("Mic", "");
		resourceName = resourceName.toLowerCase();
		
		// When the facade reports this connection, the media2 and media3 names swap, so media2
		// loads the media3 drawable and the reverse; media1 is left alone.
		if( ControllerFacade.getInstance().isConnectedRivagePM()){
			if( resourceName.equals("media2"))
				resourceName = "media3";
			else if( resourceName.equals("media3"))
				resourceName = "media2";
		} 

		
		resourceNameBuilder.append( resourceName + "2x");
		resourceName = resourceNameBuilder.toString();
		
    	Context appContext = CustomApplication.appContext;
		Resources r = appContext.getResources();                  
		// Resources.getIdentifier returns 0 when no drawable of that name exists in the app
		// package, so 0 is the not-found result.
		iconId = r.getIdentifier( resourceName, "drawable", appContext.getPackageName());
		
		return( iconId);
	}
	
	public int getLargeIconId() {
		return( getResourceId("ch_icon_large_"));
	}
	
	/**
	 * The int is matched to the IconType with that ordinal, and anything outside 0 to 55, such as
	 * -1, falls back to Blank. The first entry holding that type is returned. Every IconType is
	 * used by exactly one entry, so the result is non-null; index 0 gives Kick and so kick.
	 */
	static public ChannelIcon fromIconType(int index) {
		IconType iconType = IconType.Blank;
		
		for( IconType scanIconType: IconType.values()) {
			if( index == scanIconType.ordinal()) {
				iconType = scanIconType;
				break;
			}
		}
		
		ChannelIcon icon = null;
		for( ChannelIcon scanIcon: values()) {
			if( scanIcon.iconType == iconType) {
				icon = scanIcon;
				break;
			}
		}
		
		return( icon);
	}
	private ChannelIcon(final String displayName, final String shortName, final IconType iconType) {
		this.displayName = displayName;
		this.shortName = shortName;
		this.iconType = iconType;
	}
	
	/**
	 * These ordinals are the indices fromIconType decodes, so inserting or reordering values
	 * changes which icon an index selects.
	 */
	static public enum IconType {
		Kick,
		Snare,
		HiHat,
		TomTom,
		FloorTom,
		Cymbal,
		Drumkit,
		Perc,
		Mallets,
		ABass,
		EBass,
		BassAmp,
		AGuitar,
		EGuitar,
		GuitarAmp,
		Trumpet,
		Trombone,
		Saxophone,
		Flute,
		Strings,
		Piano,
		Organ,
		Keyboard,
		Male,
		Female,
		Choir,
		DynamicMic,
		CondenserMic,
		InstMic,
		WirelessMic,
		Headset,
		SpeechMic,
		DirectBox,
		Foh,
		Speaker,
		SubWoofer,
		Wedge,
		InEar,
		Monitor,
		Effect,
		Processor,
		Media1,
		Media2,
		Media3,
		Video,
		Mixer,
		PC,
		Audience,
	    ArrowLeft,
	    ArrowRight,
	    Exclamation,
	    Smile,
	    Money,
	    Star1,
	    Star2,
		Blank;
	}
}
