/*
 * Assembles a strip from a fader, a pan control, a BAL label, two meters, the bottom bar and a
 * ChannelStrip info area. Its colour, icon and name follow master parameters at channel number 0,
 * and its levels follow the facade's meter address. The constructor registers for all four and
 * onDetachedFromWindow removes them. updateVisibility switches between fader mode and pan mode,
 * and onLayout places the label and meters by hand after the normal layout pass.
 */
package app.mixer.strip;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MeterObserverInterface;
import jp.co.dalratix.pa.monitormix.ParamsObserverInterface;

public class ChannelStripView extends StripLayout implements FaderView.FaderListener, PanControl.PanListener, ParamsObserverInterface, MeterObserverInterface {
	public MeterView meterLeft;
	public MeterView meterRight;
	public TextView balanceLabel;
	
	public String meterAddress;
	public String masterColorAddress, masterIconAddress, masterNameAddress;
	
	@Override
	public void onLevelUpdated() {
		
	}

	public ChannelStripView(Context context, ControllerFacade.StripInfo stripInfo) {
		super(context);
		// stripIndex, stripType, channelType, infoPanel, panControl, bottomBar and stripController
		// are not declared here; they are set on the StripLayout base.
		stripIndex = 0;
		stripType = stripInfo.stripType;
		channelType = stripInfo.channelType;
		infoPanel = new FaderView( context, stripInfo);	
		RelativeLayout.LayoutParams faderParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		faderParams.topMargin = 0;
		// The fader stops getInfoViewHeight() minus ViewHelper.dpToPx(7, this) above the bottom, while the
		// slider below stops exactly at the info view.
		faderParams.bottomMargin = getInfoViewHeight() - ViewHelper.dpToPx(7, this);
		faderParams.rightMargin = 2;
		faderParams.leftMargin = 32;
		faderParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		infoPanel.setLayoutParams( faderParams);
		infoPanel.setWidgetType(WidgetType.EWidgetTypeChannelFader);
		addView( infoPanel);
		infoPanel.listener = this;
		
		panControl = new PanControl( context, stripInfo);
		RelativeLayout.LayoutParams panControlParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		panControlParams.topMargin = 0;
		panControlParams.bottomMargin = getInfoViewHeight();
		panControlParams.rightMargin = 2;
		panControlParams.leftMargin = 32;
		panControlParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		panControl.setLayoutParams( panControlParams);
		// Hidden until updateVisibility(true) swaps it with the fader. Its bottom margin is the
		// full info height.
		panControl.setVisibility( View.INVISIBLE);
		addView( panControl);
		panControl.panListener = this;
		
		balanceLabel = new TextView(context);
		balanceLabel.setText("BAL");
		RelativeLayout.LayoutParams balLabelLayout = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		balLabelLayout.topMargin = AppConstants.topMargin;
		balLabelLayout.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		balanceLabel.setLayoutParams( balLabelLayout);
		balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(14.0f, this));
		balanceLabel.setTypeface(AppConstants.normalTypeface);
		balanceLabel.setTextColor(Color.rgb(0xac, 0xac, 0xac));
		balanceLabel.setGravity( Gravity.CENTER);
		balanceLabel.setVisibility(View.INVISIBLE);
		addView( balanceLabel);
		
		meterLeft = new MeterView(context);
		RelativeLayout.LayoutParams meterLeftParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These margins only hold until onLayout repositions both meters.
		meterLeftParams.topMargin = AppConstants.topMargin + 10;
		meterLeftParams.leftMargin = 10;
		meterLeftParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		meterLeft.setLayoutParams( meterLeftParams);
		addView( meterLeft);
		
		meterRight = new MeterView(context);
		RelativeLayout.LayoutParams meterRightParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		meterRightParams.topMargin = AppConstants.topMargin + 10;
		meterRightParams.leftMargin = 10;
		meterRightParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		meterRight.setLayoutParams( meterRightParams);
		addView( meterRight);
		
		// The bottom bar comes from the base layout. Its existing params are edited so it starts
		// 32 px in, in line with the fader and pan control.
		RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams)bottomBar.getLayoutParams();
		bottomBarParams.leftMargin = 32;
		bottomBar.setLayoutParams(bottomBarParams);
		
		stripController = new ChannelStrip( context, stripInfo);		
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The info area is exactly getInfoViewHeight() tall at the bottom, the band that the fader
        // and pan control bottom margins leave free.
        params.height = getInfoViewHeight();
        params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
				
		stripController.setLayoutParams( params);
		addView( stripController);
		stripController.setChannelName(stripInfo.name);
		// setChannelColor and setChannelID below go through stripController, so it must be created
		// before them.
		stripController.setChannelIcon(stripInfo.iconType);
		
        setChannelColor( stripInfo.stripColor);
        setChannelID( stripInfo.stripId);
        
        ControllerFacade appCore = ControllerFacade.getInstance();
        // Each observer added here is removed in onDetachedFromWindow with the same address.
        masterColorAddress = appCore.parameterAddressWithParameterType( ParameterType.ParameterTypeMasterColor, ChannelType.EChannelTypeMaster, 0);
        masterIconAddress = appCore.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterIcon, ChannelType.EChannelTypeMaster, 0);
        masterNameAddress = appCore.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterName, ChannelType.EChannelTypeMaster, 0);
        meterAddress = appCore.meterAddress();
        appCore.registerParameterObserver( masterColorAddress, this);
        appCore.registerParameterObserver( masterIconAddress, this);
        appCore.registerParameterObserver( masterNameAddress, this);
        appCore.registerMeterObserver( meterAddress, this);
		
		// Views added later draw on top, so the bar is raised after stripController is added, or it
		// would be covered.
		bottomBar.bringToFront();
	}
	
	/**
	 * Pan mode shows the BAL label and pan control and hides the fader and bottom bar; the other
	 * mode does the reverse.
	 */
	@Override
	public void updateVisibility(boolean panMode) {
		this.panMode = panMode;
		if (panMode){
			balanceLabel.setVisibility(View.VISIBLE);
			infoPanel.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			panControl.setVisibility(View.VISIBLE);
		} else {
			balanceLabel.setVisibility(View.INVISIBLE);
			infoPanel.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			panControl.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onFaderTouchDown() {
		
	}
	
	@Override
	public void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The label is centred and shifted 16 px right; width 200 and label width 40 give left 96
		// and right 136.
		balanceLabel.layout((getWidth()/2) - (balanceLabel.getWidth()/2) + 16, AppConstants.topMargin, (getWidth()/2) + (balanceLabel.getWidth()/2) + 16, AppConstants.topMargin + balanceLabel.getHeight());
		// Each meter is 10 px wide, at x 20 and x 40. It runs from 14.5% of the height to 30 px
		// into the info area; height 600 and info height 150 give top 87 and bottom 480.
		meterLeft.layout(10 + 10, (int)(getHeight() * .145f), 20 + 10, getHeight() - getInfoViewHeight() + 30);
		meterRight.layout(10 + 30, (int)(getHeight() * .145f), 20 + 30, getHeight() - getInfoViewHeight() + 30);
	}

	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
        
		ControllerFacade appCore = ControllerFacade.getInstance();
		appCore.unregisterParameterObserver( masterColorAddress, this);
		appCore.unregisterParameterObserver( masterIconAddress, this);
		appCore.unregisterParameterObserver( masterNameAddress, this);
        appCore.unregisterMeterObserver(meterAddress, this);
    }
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}

	@Override
	public void onPanChanged() {
		
	}

	@Override
	public void onValueChanged(int value) {
		
	}

	@Override
	public void onFaderTouchUp() {
		
	}
	
	/**
	 * The colour reaches both the info area and the fader.
	 */
	public void setChannelColor( StripColor channelColor) {
		stripController.setChannelColor(channelColor);
		infoPanel.setChannelColor(channelColor);
	}
	
	public void setChannelID( String channelID) {
		stripController.setChannelID(channelID);
	}
	
	/**
	 * Only the master colour, icon and name addresses are handled. The icon value is a display
	 * name, looked up with its alternate spellings, and the colour value is a label.
	 */
	@Override
	public void update(String address, int number, String value, int notificationType) {
        if( address.equals( masterColorAddress)) {
            setChannelColor( StripColor.fromLabel(value));
        } else if (address.equals(masterIconAddress)) {
        	ChannelIcon icon = ChannelIcon.fromDisplayName(value);
        	stripController.setChannelIcon(icon);
        } else if (address.equals(masterNameAddress)) {
        	stripController.setChannelName(value);
        }
	}

	@Override
	public void update(String address, byte leftLevel, byte rightLevel) {
		String busRole = ControllerFacade.getInstance().getBusRole();
		meterLeft.setMeterLevel(leftLevel);
		
		// In mono only the left meter is updated, so the right one keeps whatever level it last
		// showed.
		if(!busRole.equals("Mono")){
		  meterRight.setMeterLevel(rightLevel);
		}
		
	}
	
}
