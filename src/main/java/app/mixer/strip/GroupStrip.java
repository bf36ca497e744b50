/*
 * A fader strip standing for a group of member channel strips. The members are kept in subStrips
 * and are added as siblings in the same parent. Most calls fan out to the members, including
 * delegates, edit and pan modes, dimming, position, width and hit testing. A group fader drag
 * follows a set order. onFaderTouchDown picks the linked members and sets linkedMode.
 * onValueChanged then adds each delta to those members. onFaderTouchUp clears linkedMode, sets the
 * group fader from the loudest member and requests current member values. Tapping the bottom info
 * view toggles expanded and broadcasts the change, and local broadcasts refresh the name, icon,
 * colour and fader position.
 */
package app.mixer.strip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;
import jp.co.dalratix.pa.monitormix.R;

public class GroupStrip extends ChannelStrip2 implements  View.OnClickListener {
    /**
     * True only between onFaderTouchDown and onFaderTouchUp. While it is true, recalcGroupFader
     * updates only the group fader's index.
     */
    public boolean linkedMode = false;
    public BroadcastReceiver stripReceiver;
    public MuteGroupView infoView;

    /**
     * Member strips in display order; insertSubStrip adds to it, and nearly every other method
     * iterates it.
     */
    public ArrayList<ChannelStrip2> subStrips;
    /**
     * Subset of subStrips, rebuilt in onFaderTouchDown, that receives group fader deltas.
     */
    public ArrayList<ChannelStrip2> linkedStrips = new ArrayList<ChannelStrip2>();

    /**
     * Toggled by clicking infoView. It decides whether members show their fader view and value
     * label, whether a dim call dims them or hides them, and whether members count in
     * getStripWidth and take space in shiftSubStrips.
     */
    public boolean expanded = false;

    public GroupStrip(Context context, ControllerFacade.StripInfo stripInfo, boolean createSubStrips) {
        super(context, stripInfo);
        stripController.setVisibility(INVISIBLE);
        subStrips = new ArrayList<ChannelStrip2>();
        // Without createSubStrips the group starts with no members, so every loop over subStrips
        // does nothing.
        if(createSubStrips)
        {
            // When createSubStrips is true, stripInfo.subStrips must be non-null.
            ControllerFacade.StripInfo[] subStripInfos = stripInfo.subStrips;
            for(int i=0;i<subStripInfos.length;++i)
            {
                ControllerFacade.StripInfo subStripInfo = subStripInfos[i];
                ChannelStrip2 subStrip = new ChannelStrip2(context,subStripInfo);
                // Members start with width 0 until setSubStripsWidth gives them a real width.
                subStrip.setLayoutParams(new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                subStrip.setParentStrip(this);
                subStrip.setSubStrip(true);
                // expanded is still false here, so new members start with their fader view and
                // value label hidden.
                applySubStripVisibility(subStrip);
                subStrips.add(subStrip);
            }
        }
        infoPanel.setWidgetType(WidgetType.EWidgetTypeGroupFader);
        setBackgroundColor(Color.TRANSPARENT);

        infoView = new MuteGroupView(context,stripInfo);
        infoView.setTag(70000);
        RelativeLayout.LayoutParams infoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The info view's height comes from getInfoViewHeight, and it is pinned to the bottom;
        // setEditMode later animates its y.
        infoViewParams.height = getInfoViewHeight();
        infoViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        infoView.setLayoutParams(infoViewParams);

        infoView.setParentView(this);
        addView(infoView);

        infoView.setOnClickListener(this);
        infoView.setChannelName(stripInfo.name);
        infoView.setChannelIcon(stripInfo.iconType);
        setGroupChannelColor(stripInfo.stripColor);
        // Broadcast Receiver
        stripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Edit notifications carry a strip id, and only a matching stripIndex reloads the
                // name, icon and colour from ControllerFacade. A missing extra gives -1, which
                // matches only a strip whose index is -1.
                if(intent.getAction().equals(getResources().getString(R.string.NotificationEditGroupStripInfo))){
                    int stripId = intent.getIntExtra(getResources().getString(R.string.NotificationStripIdKey),-1);
                    if(stripId==stripIndex)
                    {
                        ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(stripIndex);
                        setGroupChannelColor(stripInfo.stripColor);
                        infoView.setChannelName(stripInfo.name);
                        infoView.setChannelIcon(stripInfo.iconType);
                    }
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationRecalcGroupFader))){
                    // recalc fader position
                    recalcGroupFader();
                    }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.NotificationEditGroupStripInfo));
        intentFilter.addAction(getResources().getString(R.string.NotificationRecalcGroupFader));
        // The receiver registered here is unregistered in onDetachedFromWindow.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stripReceiver, intentFilter);
    }

    @Override
    public void onValueChanged(int delta) {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 channelStrip = iterator.next();
            boolean isLinked = false;
            Iterator<ChannelStrip2> linkedIterator = linkedStrips.iterator();
            while (linkedIterator.hasNext()) {
                ChannelStrip2 linkedStrip = linkedIterator.next();
                // Membership is checked by identity with a linear scan of linkedStrips.
                if(channelStrip==linkedStrip)
                {
                    isLinked = true;
                    break;
                }
            }
            if(isLinked)
            {
                FaderView fader = channelStrip.infoPanel;
                int val = fader.value;
                val +=delta;
                fader.value = val;
                int index = fader.indexOf(val);
                short dbVal = FaderView.levels[index];
                int position = Math.round(fader.toPosition(dbVal));
                fader.setPosition(position);
                fader.applyTableValue(dbVal);
            }
        }
    }

    @Override
    public void setDimmed(boolean flag) {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            // Members are dimmed along with the group when it is expanded or when undimming. When
            // the group is collapsed, a dim call makes them fully transparent instead.
            if(expanded || !flag)
            {
                strip.setDimmed(flag);
            }
            else
            {
                strip.setAlpha(0.0f);
            }
        }
        setAlpha(flag?0.5f:1.0f);
    }

    @Override
    public void onFaderTouchUp(){
        // linkedMode must be cleared before recalcGroupFader so that it sets the group fader's
        // position and value, not only its index.
        linkedMode = false;
        recalcGroupFader();
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 channelStrip = iterator.next();
            boolean isLinked = false;
            Iterator<ChannelStrip2> linkedIterator = linkedStrips.iterator();
            while (linkedIterator.hasNext()) {
                ChannelStrip2 linkedStrip = linkedIterator.next();
                if(channelStrip==linkedStrip)
                {
                    isLinked = true;
                    break;
                }
            }
            if(isLinked)
            {
                FaderView fader = channelStrip.infoPanel;
                // With a feedback listener, the value request runs 100 ms later through
                // GetValueTask, on a Handler bound to the calling thread's looper. Otherwise
                // sendGetValue is called at once for the fader's address.
                if(null!=fader.feedbackListener)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new GetValueTask(fader), 100);
                }
                else
                {
                    ControllerFacade.getInstance().sendGetValue(fader.address);
                }
            }
        }
    }

    @Override
    public int getStripWidth() {
        // When collapsed, only the group's own width counts. When expanded, every member's
        // getStripWidth is added, whatever its visibility.
        int width = getWidth();
        if(expanded){
            Iterator<ChannelStrip2> iterator = subStrips.iterator();
            while (iterator.hasNext()) {
                ChannelStrip2 strip = iterator.next();
                width += strip.getStripWidth();
            }
        }
        return width;
    }

    public void bringAllToFront(){
        // Members are raised first and the group last, so the group ends up on top.
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.bringToFront();
        }
        bringToFront();
    }

    /**
     * Pan values are collected in member order. The cast requires panControl to be a
     * ValueOverlayStrip, which createPanControl builds.
     */
    public final void sendSubStripPans(){
        ArrayList<Integer> panValues = new ArrayList<>();
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 substrip = iterator.next();
            // Each member's panControl must have a panSlider; values are collected in member
            // order.
            panValues.add(substrip.panControl.panSlider.getPanValue());
        }
        ValueOverlayStrip strip = (ValueOverlayStrip)panControl;
        LevelBarView levelView = strip.valueView;
        // If valueView is null, the collected values are dropped.
        if(null!=levelView){
            levelView.levels.clear();
            levelView.levels.addAll(panValues);
            levelView.invalidate();
        }
    }

    /**
     * Sets the group fader from the member with the largest raw value; ties keep the first member,
     * because the comparison is strict. For example, members at 10, 40 and 25 give maxVolume 40
     * and a position of toPosition(40) on the group's own fader. With no members, maxVolume stays
     * -65536 and maxPosition stays Integer.MAX_VALUE, and when not linked these are still applied.
     */
    public void recalcGroupFader(){
        int maxVolume = -65536;
        int maxPosition = Integer.MAX_VALUE;
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            FaderView fader = strip.infoPanel;
            if(maxVolume<fader.value)
            {
                maxVolume = fader.value;
                maxPosition = Math.round(infoPanel.toPosition(maxVolume));
            }
        }
        if(linkedMode)
        {
            // While dragging, only the index is updated, and the position and value are left to
            // the drag.
            infoPanel.setIndex(infoPanel.indexOf(maxVolume), true);
        }
        else
        {
            infoPanel.setPosition(maxPosition);
            infoPanel.value = maxVolume;
            infoPanel.setIndex(infoPanel.indexOf(maxVolume), true);
        }
    }

    @Override
    public void onLevelUpdated() {
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        Intent intent = new Intent();
        intent.setAction(getResources().getString(R.string.NotificationExpandGroupStrip));
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
        // sendBroadcastSync runs the receivers before onClick returns, so the layout sees the new
        // expanded value at once.
        localBroadcastHelper.sendBroadcastSync(intent);
    }

    @Override
    public boolean onLongClick(View view) {
        // Long clicks are handled only while grouping is active; returning false otherwise leaves
        // the event to other handlers.
        if(MainMixerView.groupingActive) {
            super.onLongClick(view);
            return true;
        }else
            return false;
    }

    /**
     * Moves each member to a running x. When expanded, each visible member first advances x by
     * stripWidth. For example, shiftX 0, a width of 80 and three visible members give 80, 160 and
     * 240. When collapsed, or for hidden members, x does not advance, so those members stack at
     * the current x.
     */
    public void shiftSubStrips(int shiftX, boolean animated, int stripWidth)
    {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 subStrip = iterator.next();
            if(expanded && (subStrip.getVisibility() == View.VISIBLE))
            {
                shiftX += stripWidth;
            }
            subStrip.moveTo(shiftX,animated);
        }
    }

    public void addToGroup(ViewGroup parent)
    {
            Iterator<ChannelStrip2> iterator = subStrips.iterator();
            while (iterator.hasNext()) {
                ChannelStrip2 subStrip = iterator.next();
                // Members are added before the group so that the group draws above them.
                parent.addView(subStrip);
            }
            parent.addView(this);
    }

    @Override
    public void updateVisibility(Boolean editMode) {
        super.updateVisibility(editMode);
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.updateVisibility(editMode);
        }
    }

    @Override
    public void updateVisibility(boolean panMode) {
        super.updateVisibility(panMode);
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.updateVisibility(panMode);
        }
    }

    @Override
    public PanControl createPanControl(Context context, ControllerFacade.StripInfo stripInfo) {
      // The group's pan area is a ValueOverlayStrip, which sendSubStripPans depends on when it
      // casts panControl.
      return  new ValueOverlayStrip(context,stripInfo);
    };

    public int getSubStripCount(){ return subStrips.size(); }

    /**
     * Returns the live list, so changes made through it change the group itself.
     */
    public ArrayList<ChannelStrip2> getSubStripArray(){ return subStrips; }

    public int getSubstripVisibilityCount()
    {
        int c = 0;
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            if(strip.getVisibility()==View.VISIBLE)
                c++;
        }
        return c;
    }

    /**
     * Inserts at the start when referenceStrip is this group, after referenceStrip when it is a
     * member, and returns false when it is neither. Inserting a GroupStrip moves its members over
     * in order and reparents them; the other group's list is not cleared. For example, members [A,
     * B] with a group [X, Y] inserted after A give [A, X, Y, B].
     */
    public boolean insertSubStrip(ChannelStrip2 channelStrip,ChannelStrip2 referenceStrip)
    {
        if(this==referenceStrip) { // requested insert position is before all substrips
            if (channelStrip instanceof GroupStrip) {
                GroupStrip group = (GroupStrip)channelStrip;
                int i = 0;
                Iterator<ChannelStrip2> iterator = group.subStrips.iterator();
                while (iterator.hasNext()) {
                    ChannelStrip2 strip = iterator.next();
                    strip.setParentStrip(this);
                    subStrips.add(i, strip);
                    applySubStripVisibility(strip);
                    ++i;
                }
            } else {
                channelStrip.setParentStrip(this);
                subStrips.add(0, channelStrip);
                applySubStripVisibility(channelStrip);
            }
            return true;
        }
        // The method returns right after inserting, so changing subStrips inside this loop never
        // advances the now-stale iterator.
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            if(strip==referenceStrip)
            {
                int index = subStrips.indexOf(referenceStrip)+1;
                if(channelStrip instanceof GroupStrip) {
                    GroupStrip group = (GroupStrip)channelStrip;
                    Iterator<ChannelStrip2> iterator2 = group.subStrips.iterator();
                    while (iterator2.hasNext()) {
                        ChannelStrip2 strip2 = iterator2.next();
                        strip2.setParentStrip(this);
                        subStrips.add(index,strip2);
                        applySubStripVisibility(strip2);
                        ++index;
                    }
                } else {
                    channelStrip.setParentStrip(this);
                    subStrips.add(index,channelStrip);
                    applySubStripVisibility(channelStrip);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Members show their fader view and value label only while the group is expanded.
     */
    public void applySubStripVisibility(ChannelStrip2 subStrip){
        if(expanded)
        {
            subStrip.panControl.valueLabel.setVisibility(VISIBLE);
            subStrip.infoPanel.view.setVisibility(VISIBLE);
        }
        else
        {
            subStrip.infoPanel.view.setVisibility(INVISIBLE);
            subStrip.panControl.valueLabel.setVisibility(INVISIBLE);
        }
    }

    public ChannelStrip2 getLastSubStrip() {
        int numSubstrips = subStrips.size();
        // Returns null for an empty group.
        if(0==numSubstrips)
        {
            return null;
        }
        return subStrips.get(numSubstrips-1);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stripReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_UP strictly inside infoView's bounds, including its translationY, sets
        // touchDisabled outside edit mode. The flag holds only for the super.onTouchEvent call and
        // is reset right after it.
        if((event.getAction() & MotionEvent.ACTION_MASK)== MotionEvent.ACTION_UP)
        {
            if(!editMode) {
                float x = event.getX();
                float y = event.getY();
                int left = infoView.getLeft();
                int top = infoView.getTop() + (int) infoView.getTranslationY();
                int right = infoView.getRight();
                int bottom = infoView.getBottom() + (int) infoView.getTranslationY();
                if (left < x && x < right && top < y && y < bottom) {
                    touchDisabled = true;
                }
            }
        }
        boolean bRet = super.onTouchEvent(event);
        touchDisabled = false;

        return bRet;
    }

    @Override
    public void setDelegate(StripDelegate stripDelegate) {
        super.setDelegate(stripDelegate);
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 channelStrip = iterator.next();
            channelStrip.setDelegate(stripDelegate);
        }
    }

    public void setGroupChannelColor(StripColor c) {
         infoView.setChannelColor(c);
         infoPanel.setChannelColor(c);
    }

    @Override
    public void setSliderBaseDelegate(SliderBase.SliderBaseDelegate sliderBaseDelegate) {
        // The group's own fader gets the delegate directly rather than through super; members get
        // it through their own setter.
        infoPanel.sliderDelegate = sliderBaseDelegate;
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.setSliderBaseDelegate(sliderBaseDelegate);
        }
    }

    public void setSubStripsPosY(int posY) {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.setY(posY);
        }
    }

    public void setSubStripsWidth(int width) {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            // Each member must already have layout params; the constructor gives params to members
            // it creates.
            ViewGroup.LayoutParams layoutParams = strip.getLayoutParams();
            layoutParams.width = width;
            strip.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setHiddenTargetByUnusedChannelsButtonBehavior(boolean state)
    {
        super.setHiddenTargetByUnusedChannelsButtonBehavior(state);
    }

    @Override
    public void setSelect(Boolean status) {
        super.setSelect(status);
    }

    @Override
    public void setEditMode(Boolean status) {
        super.setEditMode(status);
        // By default infoView stays at the bottom, and edit mode moves it to
        // AppConstants.stripHeight. Leaving edit mode refreshes the overlay pan values first.
        float targetYPos = getHeight() - getInfoViewHeight();
        if(status) {
           targetYPos = AppConstants.stripHeight;
            infoView.setMuteLongClickDisabled(status);
           infoView.setOnLongClickListener(this);
        }else {
            sendSubStripPans();
            infoView.setMuteLongClickDisabled(status);
        }
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            strip.setEditMode(status);
        }
        // animate() returns the same animator each time, so this duration applies to the y
        // animation started next.
        infoView.animate().setDuration(500);
        infoView.animate().y(targetYPos);
    }

    @Override
    public ChannelStrip2 hitTest(Point point, ChannelStripScrollView dragContext, ChannelStrip2 referenceStrip) {
        // The group itself is checked first, then each member in order; the result is null when
        // nothing is hit.
        ChannelStrip2 strip = super.hitTest(point,dragContext,referenceStrip);
        if(null!=strip)
        {
            return strip;
        }
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 subStrip = iterator.next();
            strip = subStrip.hitTest(point,dragContext,referenceStrip);
            if(null!=strip)
            {
                return strip;
            }
        }
        return strip;
    }

    public ChannelStrip2 findStripById(int channelId)
    {
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 subStrip = iterator.next();
            if(subStrip.stripIndex==channelId)
            {
                return subStrip;
            }
        }
        return null;
    }

    @Override
    public boolean isHiddenByUnusedChannels()
    {
        // True only when every member is hidden, so an empty group counts as hidden.
        boolean bResult = true;
        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 strip = iterator.next();
            if(!strip.isHiddenByUnusedChannels())
            {
                bResult = false;
            }
        }
        return bResult;
    }

    @Override
    public void onFaderTouchDown() {
        linkedMode = true;
        this.linkedStrips.clear();
        ArrayList<Integer> processedGroupIds = new ArrayList<Integer>();
        boolean groupFaderAtBottom = true;

        Iterator<ChannelStrip2> iterator = subStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 substrip = iterator.next();
            ControllerFacade facade = ControllerFacade.getInstance();
            int groupId = facade.getGroupIdByStripInfoId(substrip.stripIndex);
            ArrayList<ChannelStrip2> groupStrips = facade.getLinkStripByStripInfoId(substrip.stripIndex);
            if(-1<groupId && groupStrips.size()>0){
                if(!processedGroupIds.contains(groupId)) {
                    // find loudest strip
                    Iterator<ChannelStrip2> groupIterator = groupStrips.iterator();
                    while (groupIterator.hasNext()) {
                        ChannelStrip2 channelStrip = groupIterator.next();
                        if(subStrips.contains(channelStrip))
                        {
                            if(substrip.infoPanel.value < channelStrip.infoPanel.value)
                            {
                                // A louder candidate replaces substrip; the strict comparison
                                // keeps the earlier strip when values are equal.
                                substrip = channelStrip;
                            }
                        }
                    }
                    // add to group
                    linkedStrips.add(substrip);
                    // add group to processed group ids
                    processedGroupIds.add(groupId);
                }
            }else {
                // check if it belongs to a stereo pair
                StripLayout stereoStrip = facade.getStereoPairStrip(substrip);
                // stripRole must be non-null, because equals is called on it.
                String stripRole = facade.stripRoleWithinCondition(substrip);
                // skip the left side of a stereo pair whose partner belongs to this group
                if(null!=stereoStrip && null!=stereoStrip.parentRef && stereoStrip.parentRef.get()==this && stripRole.equals("StereoL"))
                {
                    continue;
                }
                linkedStrips.add(substrip);
            }
        }

        iterator = linkedStrips.iterator();
        while (iterator.hasNext()) {
            ChannelStrip2 subStrip = iterator.next();
            // This depends only on the group fader, but it is recomputed on every pass. While the
            // group fader is above its lowest index, members at or below Short.MIN_VALUE are
            // raised. For example, -32768 becomes -32768 + 32768 - 14400 = -14400.
            groupFaderAtBottom = this.infoPanel.indexOf(this.infoPanel.value)==0;
            if(!groupFaderAtBottom)
            {
                FaderView fader = subStrip.infoPanel;
                int value = fader.value;
                if(value<=Short.MIN_VALUE)
                {
                    fader.value = value + Math.abs(Short.MIN_VALUE) - 14400;
                }
            }
        }
    }
}
