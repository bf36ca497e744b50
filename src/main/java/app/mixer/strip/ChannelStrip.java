/*
 * Draws one strip's info area (a grey background, colour bar, icon, channel-id label and name) and
 * keeps its mute shading in step with the mixer through ControllerFacade. The constructor
 * registers for the On parameter, and for input channels also the master mix-minus owner
 * parameter. update reads those values into muteOn, groupMuted and ownerActive, and
 * refreshBackground repaints from the three flags. Detaching unregisters the listeners and drops
 * the child-view fields, and re-attaching rebuilds them from the child order.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import app.helpers.ViewHelper;
import androidx.appcompat.widget.AppCompatTextView;
import jp.co.dalratix.pa.monitormix.ChannelColorBar;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;
import jp.co.dalratix.pa.monitormix.ParamsObserverInterface;
import jp.co.dalratix.pa.monitormix.R;

public class ChannelStrip extends RelativeLayout implements View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ParamsObserverInterface {
    public ImageView iconView;
    public View backgroundView;
    public AppCompatTextView nameView;
    public AppCompatTextView channelIdView;
    public ChannelColorBar colorBar;
    public ChannelIcon icon;
    public String category;

    public int channelId;
    public String muteAddress;
    public String mixMinusAddress;
    public boolean muteOn = false;
    public boolean ownerActive;
    public boolean groupMuted = false;
    public boolean parentGroupMuted;
    public boolean lastParentGroupMuted;
    public boolean isSubStrip = false;

    public WeakReference<ChannelStrip2> parentView;

    public ChannelStrip(Context context, ControllerFacade.StripInfo stripInfo) {
        super(context);
        channelId = stripInfo.stripInfoId;
        ownerActive = false;

        backgroundView = new View(context);
        // The background fills the strip, inset 3 px on each side. It is child 0, the colour bar
        // child 1 and the icon child 2, the order onAttachedToWindow relies on when it restores
        // those fields.
        RelativeLayout.LayoutParams common = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        common.leftMargin = 3;
        common.topMargin = 3;
        common.rightMargin = 3;
        common.bottomMargin = 3;
        common.addRule(RelativeLayout.CENTER_IN_PARENT);
        backgroundView.setLayoutParams(common);
        backgroundView.setBackgroundColor(Color.rgb(0xD0, 0xD0, 0xD0));
        addView(backgroundView);

        colorBar = (ChannelColorBar) inflate(context, R.layout.channel_color_bar, null);
        common = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        common.height = ViewHelper.dpToPx(8, this);
        common.leftMargin = 3;
        common.rightMargin = 3;
        common.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        colorBar.setLayoutParams(common);
        addView(colorBar);

        iconView = new ImageView(context);
        Resources r = this.getResources();
        // stripInfo.iconType is a ChannelIcon here. Its large drawable is decoded and halved, so a
        // 200x200 image is shown as 100x100.
        Bitmap bmp1 = BitmapFactory.decodeResource(r, stripInfo.iconType.getLargeIconId());
        Bitmap bmp2 = Bitmap.createScaledBitmap(bmp1, bmp1.getWidth() / 2, bmp1.getHeight() / 2, false);
        iconView.setImageBitmap(bmp2);

        RelativeLayout.LayoutParams common2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        common2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // These 150 px sizes and margins are overridden by onLayout, which places the icon
        // directly.
        common2.width = 150;
        common2.height = 150;
        common2.rightMargin = 30;
        common2.topMargin = 30;
        iconView.setLayoutParams(common2);
        addView(iconView);

        channelIdView = new AppCompatTextView(context);
        common = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        common.leftMargin = ViewHelper.dpToPx(7, this);
        common.rightMargin = ViewHelper.dpToPx(2, this);
        common.topMargin = (int) getResources().getDimension(R.dimen.strip_infoview_channel_id_topmargin);
        channelIdView.setTextColor(Color.BLACK);
        // Initial text; ChannelStripView replaces it through setChannelID.
        channelIdView.setText("CH1");
        // Text shrinks to fit, between 1 dip and the converted 12-dip size, in steps of 1 dip.
        channelIdView.setAutoSizeTextTypeUniformWithConfiguration( 1, (int)ViewHelper.textSize(12.0f, this), 1, TypedValue.COMPLEX_UNIT_DIP);
        channelIdView.setTypeface(AppConstants.normalTypeface);
        channelIdView.setMaxLines(1);
        channelIdView.setLayoutParams(common);
        addView(channelIdView);

        nameView = new AppCompatTextView(context);
        nameView.setTextColor(Color.BLACK);
        nameView.setText(stripInfo.name);
        nameView.setTypeface(AppConstants.boldTypeface);
        nameView.setSingleLine();
        RelativeLayout.LayoutParams common1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        common1.leftMargin = 4;
        common1.rightMargin = 4;
        common1.bottomMargin = ViewHelper.dpToPx(10, this);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        nameView.setLayoutParams(common1);
        addView(nameView);
        // applyTextSize needs nameView, and setChannelColor needs colorBar and iconView, so both
        // run only after those views exist.
        applyTextSize();
        // Removed again in onDetachedFromWindow.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        setChannelColor(stripInfo.stripColor);
        setOnLongClickListener(this);

        StripType stripType = stripInfo.stripType;
        ChannelType channelType = stripInfo.channelType;
        int channelNo = stripInfo.channelNo;
        // Only channel strips get addresses. A master channel uses MasterOn with number 0, and
        // other channels use the On parameter of their own channelNo. Input channels also watch
        // the master mix-minus owner entry for that channelNo. For any other strip type
        // muteAddress stays null.
        if (stripType == StripType.EStripTypeChannel) {
            if (channelType == ChannelType.EChannelTypeMaster) {
                muteAddress = ControllerFacade.getInstance().parameterAddressWithParameterType(ParameterType.ParameterTypeMasterOn, channelType, 0);
            } else {
                muteAddress = ControllerFacade.getInstance().parameterAddressWithParameterType(ParameterType.ParameterTypeOn, channelType, channelNo);
                if (stripInfo.channelType == ChannelType.EChannelTypeInput) {
                    mixMinusAddress = ControllerFacade.getInstance().parameterAddressWithParameterType(ParameterType.ParameterTypeMasterMixMinusOwnerInputChannel, ChannelType.EChannelTypeMaster, channelNo);
                    ControllerFacade.getInstance().registerParameterObserver(mixMinusAddress, this);
                }
            }
            ControllerFacade.getInstance().registerParameterObserver(muteAddress, this);
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, while grouping is active or when the
     * facade refuses send-on editing for channelId; in the second case a notification is delivered
     * synchronously first. Otherwise it sends the opposite of the effective mute: 1 when muteOn or
     * groupMuted is set, else 0. No flag changes here; they change when update is called for
     * muteAddress.
     */
    @Override
    public boolean onLongClick(View v) {
        if( MainMixerView.groupingActive) {
            return false;
        }

        if (!ControllerFacade.getInstance().canEditSendOn(channelId)) {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(getResources().getString(R.string.NotificationBusTypeMixMinusSendOn));
            // Post the notification and deliver it right away
            LocalBroadcastManager localNotManager = LocalBroadcastManager.getInstance(getContext());
            localNotManager.sendBroadcastSync(notificationIntent);
            return false;
        }

        setMute(!muteOn && !groupMuted);
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("TextSize")) {
            applyTextSize();
        }
    }

    /**
     * While grouping is active, the event is also handed to the parent ChannelStrip2. super still
     * runs so long-press detection keeps working, and returning true keeps the rest of the gesture
     * coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if( MainMixerView.groupingActive && parentView != null) {
            parentView.get().onTouchEvent(ev);
        }

        super.onTouchEvent(ev);
        return true;
    }

    /**
     * Attached again after a detach: background, colour bar and icon are still the first three
     * children, so their fields and the icon image come back.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (iconView == null) {
            backgroundView = getChildAt(0);
            colorBar = (ChannelColorBar) getChildAt(1);
            iconView = (ImageView) getChildAt(2);
            // Needs icon to have been set earlier through setChannelIcon.
            setChannelIcon(icon);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing the icon image drops the bitmap reference. The null iconView is what tells
        // onAttachedToWindow to restore the fields.
        super.onDetachedFromWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        ControllerFacade appCore = ControllerFacade.getInstance();
        appCore.unregisterParameterObserver(muteAddress, this);
        if (mixMinusAddress != null) {
            appCore.unregisterParameterObserver(mixMinusAddress, this);
        }

        backgroundView = null;
        colorBar = null;
        if (iconView != null) {
            iconView.setImageDrawable(null);
        }
        iconView = null;
    }

    @Override
    public void update(String address, int number, String value, int notificationType) {
        if (address.equals( muteAddress)) {
            // number 1 means on (unmuted); anything else counts as muted. Nothing happens unless
            // the effective mute (muteOn || groupMuted) changes.
            boolean muted = number != 1;
            boolean previousMute = muteOn || groupMuted;
            if (previousMute != muted) {
                // With the parent group muted, muteOn follows only when the parent state has not
                // just changed; with it unmuted, groupMuted follows only when it has just changed.
                // Example: both flags false, parentGroupMuted just set from false to true, number
                // 0. muteOn stays false, groupMuted becomes true, and the background turns A8
                // grey.
                if (parentGroupMuted) {
                    // Group Muted
                    if (lastParentGroupMuted == parentGroupMuted) {
                        muteOn = muted;
                    }
                    groupMuted = muted;
                } else {
                    // Group Don't Mute
                    if (lastParentGroupMuted != parentGroupMuted) {
                        groupMuted = muted;
                    }
                    muteOn = muted;
                }
                // Recorded so the next update treats this parent state as already handled.
                lastParentGroupMuted = parentGroupMuted;
                refreshBackground();
            }
        } else if (address.equals( mixMinusAddress)) {
            // Owner is active only when number is 1.
            ownerActive = number == 1;
            refreshBackground();
        }
    }

    public final void applyTextSize() {
        // Setting 0, 1, 2 gives 9, 12, 15 before conversion by textSize; a missing setting gives 9.
        int fixedTextSize = 9 + (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("TextSize", 0) * 3);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewHelper.textSize(fixedTextSize, this));
    }

    public String getCategory() {
        return this.category;
    }

    public ChannelIcon getIcon() {
        return this.icon;
    }

    public void setChannelColor(StripColor channelColor) {
        this.colorBar.setColor(channelColor);
        this.iconView.setColorFilter(channelColor.accentColor, PorterDuff.Mode.SRC_IN);
    }

    public StripColor getChColor() {
        return this.colorBar.getColor();
    }

    public String getChName() {
        return nameView.getText().toString();
    }

    public void setChannelName(String channelName) {
        nameView.setText(channelName);
    }

    /**
     * 0 mutes and 1 turns the channel on, the same reading update uses.
     */
    public void setMute(boolean mute) {
        ControllerFacade.getInstance().sendRawValueMessage( muteAddress, mute ? 0 : 1);
    }

    public void setMuteLongClickDisabled(boolean disabled) {
        if (disabled) {
            setOnLongClickListener(null);
        } else {
            setOnLongClickListener(this);
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * icon must not be null and iconView must exist, so this cannot run between a detach and the
     * following re-attach. The image is halved as in the constructor.
     */
    public void setChannelIcon(ChannelIcon iconType) {
        this.icon = iconType;
        int resourceID = icon.getLargeIconId();
        Bitmap bmp1 = BitmapFactory.decodeResource(this.getResources(), resourceID);
        Bitmap bmp2 = Bitmap.createScaledBitmap(bmp1, bmp1.getWidth() / 2, bmp1.getHeight() / 2, false);
        iconView.setImageBitmap(bmp2);
    }

    public void setChannelID(String channelIDString) {
        channelIdView.setText(channelIDString);
    }

    /**
     * Keeps the previous parent state so update and setGroupMute can tell whether it just changed.
     * update compares the two, so the order of this call against update decides which flag follows
     * the mute.
     */
    public void setParentGroupMute(boolean isParentGroupMuted) {
        lastParentGroupMuted = parentGroupMuted;
        parentGroupMuted = isParentGroupMuted;
    }

    /**
     * When the effective mute would change, the new value is sent and the flags wait for update;
     * otherwise only groupMuted changes locally. Example: muteOn true, groupMuted false,
     * isGroupMuted true. The effective mute stays true, nothing is sent, groupMuted becomes true
     * and the background goes to grey 128.
     */
    public void setGroupMute(boolean isGroupMuted) {
        boolean bCurrentMute = muteOn || groupMuted;
        if (bCurrentMute != (muteOn || isGroupMuted)) {
            ControllerFacade.getInstance().sendRawValueMessage(muteAddress, isGroupMuted ? 0 : 1);
        } else {
            groupMuted = isGroupMuted;
            lastParentGroupMuted = parentGroupMuted;
            refreshBackground();
        }
    }

    public void setIsSubStrip(boolean isSubStrip) {
        this.isSubStrip = isSubStrip;
        // Sub strips get a 10 dp top gap. Passing false sets 0, not the 3 px the constructor used.
        if( isSubStrip) {
            RelativeLayout.LayoutParams common = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
            common.topMargin = ViewHelper.dpToPx(10, this);
            backgroundView.setLayoutParams(common);
        } else {
            RelativeLayout.LayoutParams common = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
            common.topMargin = 0;
            backgroundView.setLayoutParams(common);
        }
    }

    public void refreshBackground() {
        int unmutedColor = Color.rgb(0xD0, 0xD0, 0xD0);
        int mutedColor = Color.rgb(0xA8, 0xA8, 0xA8);

        GradientDrawable gradient = new GradientDrawable();
        // Both flags give grey 128, one flag gives A8 and neither gives D0. ownerActive then
        // forces A8 even over the darker 128.
        if (muteOn && groupMuted) {
            gradient.setColor(Color.rgb(128, 128, 128));
        } else if ( muteOn || groupMuted) {
            gradient.setColor(mutedColor);
        } else {
            gradient.setColor(unmutedColor);
        }

        if (ownerActive) {
            gradient.setColor(mutedColor);
        }

        backgroundView.setBackground(gradient);
    }

    /**
     * Weak so this strip does not keep its parent alive; get() returns null once the parent has
     * been collected.
     */
    public void setParentView( ChannelStrip2 parentStrip) {
        this.parentView = new WeakReference<>( parentStrip);
    }

    @Override
    public void onLayout( boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Integer math: width 300 and height 100 give bounds 100,0 to 300,66, which is the right
        // two thirds and upper two thirds.
        iconView.layout(w / 3, 0, w, h / 3 * 2);
    }
}
