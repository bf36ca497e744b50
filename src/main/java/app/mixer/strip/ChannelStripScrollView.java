/*
 * Shows the mixer's channel strips side by side in a horizontally scrolling view and keeps that
 * view in step with the shared strip list in ControllerFacade. The constructor builds one strip
 * view per facade strip entry and adds each view to stripLayout after a short stagger. It also
 * registers for preference changes and for local broadcasts, which create, fill, empty or rebuild
 * groups. Every change edits channelStripArray, whose order is the on-screen order; a group's
 * members sit in that group's subStrips, not in the array. layoutStrips then derives every x
 * position from that order. updateDropIndicator and insertStripAfter serve drag and drop,
 * onResult's lock list stops scrolling while a control is operated, and onDetachedFromWindow
 * undoes the registrations and empties the shared list.
 */
package app.mixer.strip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;
import jp.co.dalratix.pa.monitormix.R;

/**
 * ミキサーのチャンネルストリップレイアウトをスクロールするためのクラス
 */
public class ChannelStripScrollView extends HorizontalScrollView implements SharedPreferences.OnSharedPreferenceChangeListener, SliderBase.SliderBaseDelegate, StripLayout.AttachedListener {

    /**
     * Last value given to setFaderPanActive; addStrip applies it to each new group, and
     * resyncStrips reapplies it after a reset.
     */
    public boolean faderPanActive;
    /**
     * The scroll view's only child; it holds stripLayout and the drop indicator side by side, so
     * the indicator can be raised above the strips without being one of stripLayout's children.
     */
    public RelativeLayout outerLayout;
    /**
     * Parent view of every strip, top-level and sub strips alike; layoutStrips sets its width to
     * the summed visible strip widths, and that width is what gives the scroll view its scroll
     * range.
     */
    public RelativeLayout stripLayout;
    /**
     * Marker moved by updateDropIndicator while a strip is dragged; it also records the strip that
     * a drop would follow.
     */
    public StripMeterView dropIndicator;
    /**
     * Delegate handed to every strip; it is kept so that addStrip and resyncStrips can give it to
     * strips they create later.
     */
    public ChannelStrip2.StripDelegate delegate;

    /**
     * Counts onAttached calls and is set back to 0 once it reaches the facade's strip count.
     */
    public int readyStripCount;

    /**
     * Objects that reported the start of an operation through onResult and have not yet reported
     * its end; scrolling is held off while this list is non-empty.
     */
    public ArrayList<Object> operationLocks;

    /**
     * Handles the grouping and resync broadcasts; the same instance is unregistered in
     * onDetachedFromWindow.
     */
    public BroadcastReceiver stripEventReceiver;

    /**
     * Needs a Context that is an Activity, because getChannelStripViewWidth casts it to one to
     * read the display width.
     */
    public ChannelStripScrollView(Context context){
        super(context);

        faderPanActive = false;
        readyStripCount = 0;

        // For each of eleven fixed level values, stores the index at which that value occurs in
        // FaderView.levels. A value that does not occur leaves its slot at 0, the default for a
        // new int array; if a value occurs twice, the later index wins.
        MeterScaleView.tickLevels = new int[11];
        for(int i = 0; i < FaderView.levelCount; i++){
            switch(FaderView.levels[i]){
                case Short.MIN_VALUE:
                    MeterScaleView.tickLevels[0] = i;
                    break;
                case -6000:
                    MeterScaleView.tickLevels[1] = i;
                    break;
                case -5000:
                    MeterScaleView.tickLevels[2] = i;
                    break;
                case -4000:
                    MeterScaleView.tickLevels[3] = i;
                    break;
                case -3000:
                    MeterScaleView.tickLevels[4] = i;
                    break;
                case -2000:
                    MeterScaleView.tickLevels[5] = i;
                    break;
                case -1000:
                    MeterScaleView.tickLevels[6] = i;
                    break;
                case -500:
                    MeterScaleView.tickLevels[7] = i;
                    break;
                case 0:
                    MeterScaleView.tickLevels[8] = i;
                    break;
                case 500:
                    MeterScaleView.tickLevels[9] = i;
                    break;
                case 1000:
                    MeterScaleView.tickLevels[10] = i;
                    break;
            }
        }

        // Starts empty; onResult adds and removes entries, and onInterceptTouchEvent reads the
        // list.
        operationLocks = new ArrayList<Object>();

        // Fills the parent so the scrolling viewport spans the whole area given to the mixer.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        outerLayout = new RelativeLayout(context);
        outerLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(outerLayout);

        stripLayout = new RelativeLayout(context);
        // Clipping is turned off here and on outerLayout so that children can draw past their own
        // bounds without being cut off.
        stripLayout.setClipChildren(false);
        stripLayout.setClipToPadding(false);
        outerLayout.addView(stripLayout);

        outerLayout.setClipChildren(false);
        outerLayout.setClipToPadding(false);

        // Builds one top-level view per facade strip, in facade order, and appends it to
        // channelStripArray. The list is not cleared first, so it must be empty on entry;
        // onDetachedFromWindow empties it.
        for(int i = 0; i < ControllerFacade.getInstance().getStripVectorSize(); i++){

            final ChannelStrip2 channel;
            ControllerFacade.StripInfo info = ControllerFacade.getInstance().getStripByIndex(i);
            // Group entries become GroupStrip views that place themselves and their sub strips
            // through addToGroup, while every other entry becomes a plain ChannelStrip2.
            if(info.stripType == StripType.EStripTypeGroup){

                final GroupStrip group = new GroupStrip(getContext(), info, true);
                channel = group;
                channel.setLayoutParams(new RelativeLayout.LayoutParams(getChannelStripViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                // Sub strips get the same width as top-level strips, so every strip on screen is
                // one column wide.
                group.setSubStripsWidth(getChannelStripViewWidth());
                group.setSliderBaseDelegate(this);

                // 少し遅らせて追加
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs i*15 ms after construction, so views appear one after another:
                        // index 0 at once, index 4 after 60 ms. Only the view insertion is
                        // delayed. The strip enters channelStripArray at once, so the layoutStrips
                        // call below already gives it its position.
                        group.addToGroup(stripLayout);
                    }
                }, i * 15);

                // Raises the group and its sub strips in drawing order before they are attached.
                group.bringAllToFront();

                // ストリップ配列に追加
                ControllerFacade.getInstance().channelStripArray.add(channel);
            }
            else{
                // Built with the width computed from the current screen width and the
                // NumberOfFaders preference.
                channel = new ChannelStrip2(getContext(), info);
                channel.setLayoutParams(new RelativeLayout.LayoutParams(getChannelStripViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT));

                // レイアウトにストリップを少し遅らせて追加
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Delayed by the same i*15 ms stagger as group strips, so strips appear
                        // left to right in facade order.
                        stripLayout.addView(channel);
                    }
                }, i * 15);

                // ストリップ配列に追加
                ControllerFacade.getInstance().channelStripArray.add(channel);

                // スライダーのデリゲートを設定
                channel.setSliderBaseDelegate(this);
            }

            // 通知デリゲートを設定
            channel.setAttachedDelegate(this);
        }

        // ストリップを配置
        layoutStrips(false);

        // ドロップインジケーターを生成
        dropIndicator = new StripMeterView(context);
        // Starts hidden and is shown only through setDropIndicatorVisible during a drag.
        dropIndicator.setVisibility(View.INVISIBLE);
        // Placed at the strip height from the top of outerLayout.
        dropIndicator.setY(AppConstants.stripHeight);
        // Added after stripLayout, so it is drawn above the strips by default.
        outerLayout.addView(dropIndicator);

        // ドロップインジケーターのレイアウトを反映
        ControllerFacade.getInstance().channelStripArray.get(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Sizes the indicator as a 5 px wide bar as tall as the first strip's background.
                // This reads channelStripArray.get(0), so at least one strip must exist.
                int h = ControllerFacade.getInstance().channelStripArray.get(0).getBackgroundHeight();
                RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(5, h);
                dropIndicator.setLayoutParams(indicatorLayoutParams);

                // Removes the listener after the first global layout, so the indicator is sized
                // only once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // プリファレンスに変化があったときの通知デリゲートを登録
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Paired with the unregister call in onDetachedFromWindow; onSharedPreferenceChanged
        // reacts only to NumberOfFaders.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Each branch edits channelStripArray and group membership first and relays out afterward,
        // so positions always follow the final order.
        stripEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // グループが展開されたとき
                if(intent.getAction().equals(getResources().getString(R.string.NotificationExpandGroupStrip))){
                    // ストリップを再配置
                    layoutStrips(true);
                    // Asks stripLayout for a new layout pass so that its new width, set by
                    // layoutStrips, takes effect.
                    stripLayout.requestLayout();
                }
                else if(intent.getAction().equals(getResources().getString(R.string.NotificationCreateGroupStrip))){
                    // Falls back to id 0 if the extra is missing.
                    int stripId = intent.getIntExtra(getResources().getString(R.string.NotificationCreateGroupStripIdKey), 0);
                    addStrip(stripId);
                }
                else if(intent.getAction().equals(getResources().getString(R.string.NotificationMoveToGroupStrip))){

                    int[] stripIds = intent.getIntArrayExtra(getResources().getString(R.string.NotificationStripIdKeys));
                    // Falls back to -1 if the extra is missing; -1 then matches no strip, unless a
                    // strip has that index.
                    int destId = intent.getIntExtra(getResources().getString(R.string.NotificationStripIdKey), -1);

                    // 移動先のグループを取得
                    GroupStrip destStrip = null;
                    // Looks only at top-level entries, so the destination must be a top-level
                    // strip. The matching strip is cast to GroupStrip, so it must be a group.
                    for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
                        if(strip.stripIndex == destId){
                            destStrip = (GroupStrip)strip;
                            break;
                        }
                    }
                    // Without a destination group nothing changes, and the moving strips stay
                    // where they are.
                    if(destStrip == null){
                        return;
                    }

                    // 移動対象のストリップを取得
                    ArrayList<ChannelStrip2> movingStrips_ = new ArrayList<ChannelStrip2>();
                    // For each id, the search stops at the first hit. That hit is either a sub
                    // strip of some group, which is taken out of that group at once, or a
                    // top-level strip with that index.
                    for(int stripId : stripIds){

                        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){

                            // Group entries are searched through findStripById rather than by
                            // their own stripIndex, so a group's own id never counts as a hit
                            // here.
                            if(strip instanceof GroupStrip){

                                // 敢えて、この時点ではレイヤーに追加しない
                                GroupStrip group = (GroupStrip)strip;
                                ChannelStrip2 subStrip = group.findStripById(stripId);
                                if(subStrip != null){
                                    movingStrips_.add(subStrip);
                                    // Taken out of its old group here; top-level strips are
                                    // instead taken out of channelStripArray by the removeAll call
                                    // after the loop.
                                    group.subStrips.remove(subStrip);
                                    break;
                                }
                            }
                            else if(strip.stripIndex == stripId){
                                movingStrips_.add(strip);
                                break;
                            }
                        }
                    }

                    // Each moved strip is appended to the end of the destination's subStrips, in
                    // the order its id appeared in the broadcast.
                    for(final ChannelStrip2 movingStrip : movingStrips_){

                        // グループを変更する
                        movingStrip.setParentStrip(destStrip);
                        destStrip.subStrips.add(movingStrip);
                    }

                    // Raises the destination group above the other views in stripLayout.
                    destStrip.bringToFront();

                    // 表示用ストリップ配列から、移動したストリップを削除
                    ControllerFacade.getInstance().channelStripArray.removeAll(movingStrips_);

                    // The source groups may now hold no sub strips, so they are dropped before
                    // relayout.
                    removeEmptyGroups();

                    // ストリップを再配置
                    layoutStrips(true);
                }
                else if(intent.getAction().equals(getResources().getString(R.string.NotificationUngroupStrip))){
                    // Runs in two stages: first it dissolves groups whose facade entry is gone,
                    // then it releases the listed sub strips from groups that still exist.
                    int[] stripIds = intent.getIntArrayExtra(getResources().getString(R.string.NotificationStripIdKeys));

                    ArrayList<ChannelStrip2> emptyGroups_ = new ArrayList<ChannelStrip2>();

                    // ストリップ情報が無くなったグループを取得する
                    for(ChannelStrip2 mixerStrip : ControllerFacade.getInstance().channelStripArray){

                        // Only groups are checked here; plain strips are skipped.
                        if(!(mixerStrip instanceof GroupStrip)){
                            continue;
                        }

                        GroupStrip gr = (GroupStrip)mixerStrip;
                        // A null lookup means the facade no longer has this group, so the group is
                        // dissolved below.
                        if(ControllerFacade.getInstance().getStripById(gr.stripIndex) == null){
                            emptyGroups_.add(gr);
                        }
                    }

                    // Each dissolved group's sub strips go where the group stood, in order. For
                    // example, a group at index 2 with three sub strips places them at 2, 3 and 4,
                    // which pushes the group to 5 until it is removed.
                    if(emptyGroups_.size() > 0) {
                        // 取得したグループの位置に、サブストリップを復帰させる
                        for (ChannelStrip2 mixerStrip : emptyGroups_) {

                            GroupStrip gr = (GroupStrip) mixerStrip;
                            int order = ControllerFacade.getInstance().channelStripArray.indexOf(gr);
                            ArrayList<ChannelStrip2> strips = ControllerFacade.getInstance().channelStripArray;
                            for (ChannelStrip2 sc : gr.subStrips) {
                                sc.parentRef = null;
                                sc.setSubStrip(false);
                                // Marked expanded so that applySubStripVisibility treats each
                                // returning strip as shown.
                                gr.expanded = true;
                                gr.applySubStripVisibility(sc);

                                strips.add(order, sc);
                                order++;
                            }

                            // Removes the group's view from stripLayout; its entry leaves
                            // channelStripArray by the removeAll call below.
                            stripLayout.removeView(mixerStrip);
                        }

                        // 取得したグループを削除
                        ControllerFacade.getInstance().channelStripArray.removeAll(emptyGroups_);
                    }

                    // 対象のサブストリップを復帰させる
                    ArrayList<ChannelStrip2> releasedStrips = new ArrayList<ChannelStrip2>();
                    // Scans groups in array order and their sub strips in member order, so
                    // releasedStrips ends up grouped by parent.
                    for(final ChannelStrip2 mixerStrip : ControllerFacade.getInstance().channelStripArray){
                        if(mixerStrip instanceof GroupStrip){
                            GroupStrip group = (GroupStrip)mixerStrip;

                            for(final ChannelStrip2 sStrip : group.subStrips){
                                // A strip is added once for each matching id, so an id repeated in
                                // the broadcast adds it twice.
                                for(int id : stripIds){
                                    if(sStrip.stripIndex == id){
                                        releasedStrips.add(sStrip);
                                    }
                                }
                            }
                        }
                    }

                    // Sub strips of the same parent go one after another behind their group.
                    // Example: a group at index 3 with two released sub strips puts them at 4 and
                    // 5. This relies on releasedStrips being grouped by parent, which holds because it
                    // is filled group by group.
                    int order = 0;
                    ChannelStrip2 prevGroup;
                    prevGroup = null;
                    for(final ChannelStrip2 sStrip : releasedStrips){

                        // The first released strip compares its parent with the initial null, so
                        // its offset starts at 0.
                        if(prevGroup == sStrip.parentRef.get()){
                            order++;
                        }
                        else{
                            order = 0;
                        }
                        prevGroup = sStrip.parentRef.get();

                        GroupStrip gStrip = sStrip.parentRef.get();
                        // Removed from the parent's list before the parent's index is read; this
                        // only changes the group's members, not the group's position in
                        // channelStripArray.
                        gStrip.subStrips.remove(sStrip);

                        int index = ControllerFacade.getInstance().channelStripArray.indexOf(gStrip) + 1;
                        // Inserts at the parent's index plus 1 plus the offset, so the strip lands
                        // directly behind its group or behind the previously released sibling.
                        ControllerFacade.getInstance().channelStripArray.add(index + order, sStrip);

                        // Clears the parent link, after which the strip counts as a top-level
                        // strip.
                        sStrip.setParentStrip(null);
                    }

                    // A group whose last members were just released is dropped here.
                    removeEmptyGroups();

                    // ストリップを再配置
                    layoutStrips(true);
                }
                else if(intent.getAction().equals(getResources().getString(R.string.NotificationChannelStripSynchronize))){

                    // Default 0 means no reset; resyncStrips treats only 1 as a reset.
                    int resetId = intent.getIntExtra(getResources().getString(R.string.NotificationGroupResetKey), 0);
                    resyncStrips(resetId);
                }
            }
        };

        // 各種イベント通知の受信設定
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.NotificationExpandGroupStrip));
        intentFilter.addAction(getResources().getString(R.string.NotificationCreateGroupStrip));
        intentFilter.addAction(getResources().getString(R.string.NotificationMoveToGroupStrip));
        intentFilter.addAction(getResources().getString(R.string.NotificationUngroupStrip));
        intentFilter.addAction(getResources().getString(R.string.NotificationChannelStripSynchronize));
        intentFilter.addAction(getResources().getString(R.string.NotificationMainActivityOnRestart));
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(getContext());
        // Stays registered until onDetachedFromWindow. LocalBroadcastManager delivers only
        // broadcasts sent inside this app's process.
        broadcastHelper.registerReceiver(stripEventReceiver, intentFilter);
    }

    /**
     * Called by each strip that was given this view as attached listener. When the count reaches
     * the facade's strip count, the all-strips-added notice goes out once.
     */
    @Override
    public void onAttached() {

        readyStripCount++;
        // The comparison uses the facade's current strip count. If the count changes while views
        // are still attaching, the notice fires at a different moment or not at all.
        if(readyStripCount == ControllerFacade.getInstance().getStripVectorSize()){

            // 全ストリップの追加完了を通知
            Intent intent = new Intent();
            intent.setAction(getContext().getResources().getString(R.string.NortificationAddedAllStrip));
            LocalBroadcastManager helper = LocalBroadcastManager.getInstance(getContext());
            // sendBroadcastSync runs the matching receivers before returning, so they see the
            // completed strip set.
            helper.sendBroadcastSync(intent);

            // Set back to 0 so that a later series of attach calls counts from zero.
            readyStripCount = 0;
        }
    }

    /**
     * Gathers the empty groups first and removes them afterward, so channelStripArray is not
     * changed while it is being iterated.
     */
    public final void removeEmptyGroups(){

        // 空のグループを取得する
        ArrayList<ChannelStrip2> emptyGroups_ = new ArrayList<ChannelStrip2>();
        for(ChannelStrip2 mixerStrip : ControllerFacade.getInstance().channelStripArray){

            if(!(mixerStrip instanceof GroupStrip)){
                continue;
            }

            GroupStrip gr = (GroupStrip)mixerStrip;
            // A group counts as empty when getSubStripCount returns 0.
            if(gr.getSubStripCount() == 0){
                emptyGroups_.add(mixerStrip);
            }
        }

        // グループを削除
        for(ChannelStrip2 strip : emptyGroups_){

            // Removes only the group's view; sub strip views are not touched, since the group has
            // no sub strips left.
            stripLayout.removeView(strip);
        }
        ControllerFacade.getInstance().channelStripArray.removeAll(emptyGroups_);
    }

    /**
     * Column width depends on NumberOfFaders through getChannelStripViewWidth, so a change to that
     * key means every strip must be repositioned.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // フェーダーの本数が変更された場合は、再配置を行う
        if(key.equals("NumberOfFaders")){
            // Relays out without the animated effect.
            layoutStrips(false);
        }
    }

    /**
     * While grouping is active, touches in the bottom band that is one info-view tall are
     * declined. For example, with height 800 and an info view 120 tall, any y above 680 returns
     * false, so the scroll view does not consume the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        if(MainMixerView.groupingActive){
            int infoViewHeight = (int)getResources().getDimension(R.dimen.strip_infoview_height);
            if((getHeight() - infoViewHeight) < ev.getY()){
                return(false);
            }
        }
        return(super.onTouchEvent(ev));
    }

    /**
     * Builds a new group for the given facade id and pulls its members from wherever they
     * currently sit, whether inside other groups or at the top level. It then inserts the group at
     * its facade index and lays everything out.
     */
    public void addStrip(int stripId){

        // The id must exist in the facade; a null lookup would fail on the next lines.
        ControllerFacade.StripInfo info = ControllerFacade.getInstance().getStripById(stripId);

        final GroupStrip group = new GroupStrip(getContext(), info, false);
        group.stripIndex = info.stripInfoId;
        group.infoView.nameView.setText(info.name);
        group.infoView.setChannelIcon(info.iconType);
        group.setChannelColor(info.stripColor);

        group.setLayoutParams(new RelativeLayout.LayoutParams(getChannelStripViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        // The group first gets the current fader/pan state, then is switched into edit mode and
        // made visible.
        group.updateVisibility(faderPanActive);
        group.setEditMode(true);
        group.updateVisibility(Boolean.TRUE);

        // サブストリップを識別する
        ArrayList<ChannelStrip2> movingStrips_ = new ArrayList<ChannelStrip2>();

        // Each member id is taken from its current group, which loses that strip at once, or is
        // matched against a top-level strip.
        for(int i = 0; i < info.subStrips.length; i++){

            int stripInfoId = info.subStrips[i].stripInfoId;

            for(final ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
                if(strip instanceof GroupStrip){
                    GroupStrip gr = (GroupStrip)strip;
                    ChannelStrip2 sc = gr.findStripById(stripInfoId);
                    if(sc != null){
                        movingStrips_.add(sc);
                        gr.subStrips.remove(sc);
                        break;
                    }
                }
                else if(strip.stripIndex == stripInfoId){
                    movingStrips_.add(strip);
                    break;
                }
            }
        }

        // Members keep the order of info.subStrips.
        for(ChannelStrip2 movingStrip : movingStrips_){
            movingStrip.setParentStrip(group);
            group.subStrips.add(movingStrip);
        }

        // 表示用ストリップ配列から、移動したストリップを削除
        ControllerFacade.getInstance().channelStripArray.removeAll(movingStrips_);

        // グループストリップをビューに追加
        group.bringToFront();
        // The group gets this view as slider delegate and the stored strip delegate, just like
        // strips built in the constructor.
        group.setSliderBaseDelegate(this);
        group.setDelegate(delegate);
        group.bringAllToFront();

        // レイアウトに追加
        group.expanded = true;
        // The group goes at its position in the facade's list. The members were already removed
        // from channelStripArray, so that index refers to the reduced list.
        int index = ControllerFacade.getInstance().getStripIndexById(stripId);
        int left = 0;
        int i = 0;
        // Sums the widths of the strips before the insert point. For example, index 2 with two
        // strips 114 px wide gives left 228.
        for(final ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            if(i == index){
                break;
            }
            left += strip.getStripWidth();
            i++;
        }
        ControllerFacade.getInstance().channelStripArray.add(index, group);

        stripLayout.addView(group);
        // Places the group at once, before layoutStrips assigns its final position. This uses the
        // first member's width and bottom, so at least one member must have been found.
        group.layout(left, group.getTop(), movingStrips_.get(0).getWidth() * (index + 1), movingStrips_.get(0).getBottom());

        // Groups that gave up their last member to the new group are removed.
        removeEmptyGroups();

        // ストリップを再配置
        layoutStrips(true);

        layoutStrips(false);
    }

    /**
     * Rebuilds every strip from the facade's current entries and keeps each strip's
     * hidden-by-unused-channels flag across the rebuild. A resetID of 1 also turns edit mode on
     * for all strips.
     */
    public void resyncStrips(int resetID){

        boolean isReset = false;
        if(resetID == 1){
            isReset = true;
        }

        // Stops any connection attempt in progress before the strips are torn down.
        ControllerFacade.getInstance().cancelToConnectDevice();

        // プログレスダイアログを表示
        Intent intent = new Intent();
        intent.setAction(getContext().getResources().getString(R.string.NotificationSyncingOverlapAppear));
        ProgressDialog.ProgressType progressType = ProgressDialog.ProgressType.EProgressTypeGroupSyncing;
        // The progress type travels as its enum ordinal, so the receiver must map it back by
        // ordinal.
        intent.putExtra(getContext().getResources().getString(R.string.NotificationSyncingTypeKey), progressType.ordinal());

        LocalBroadcastManager helper = LocalBroadcastManager.getInstance(getContext());
        // Sent synchronously so that the progress overlay is handled before the strips are torn
        // down.
        helper.sendBroadcastSync(intent);

        // 未使用チャンネルの非表示状態を保存
        class StripSnapshot{

            /**
             * One saved flag, keyed by channel type and channel number.
             */
            public class SnapshotEntry{

                public ChannelType type;
                public int index;
                public boolean hidden;

                /**
                 * Defaults used as find's result when nothing matches: input type, index 0, not
                 * hidden.
                 */
                public SnapshotEntry(){

                    type = ChannelType.EChannelTypeInput;
                    index = 0;
                    hidden = false;
                }

                public SnapshotEntry(ChannelType type, int index, boolean hidden){

                    this.type = type;
                    this.index = index;
                    this.hidden = hidden;
                }
            }

            public ArrayList<SnapshotEntry> entries;

            public StripSnapshot(){
                entries = new ArrayList<SnapshotEntry>();
            }

            /**
             * Linear search that returns the first entry whose type and number both match. On a
             * miss it returns a new default entry, so a strip without a saved entry is restored as
             * not hidden.
             */
            public SnapshotEntry find(ChannelType type, int index){
                SnapshotEntry value = new SnapshotEntry();
                for(SnapshotEntry entry : entries){
                    if(type == entry.type && index == entry.index){
                        value = entry;
                        break;
                    }
                }
                return(value);
            }
        }

        // Filled from the old strips before they are discarded and read while the new ones are
        // built.
        StripSnapshot snapshot = new StripSnapshot();

        // 既存ストリップをクリア
        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){

            // Clears both delegates on the old strips before their views are removed.
            strip.setDelegate(null);
            strip.setSliderBaseDelegate(null);

            if(strip instanceof GroupStrip){

                GroupStrip group = (GroupStrip)strip;

                // Group members are saved individually; the group itself gets no entry.
                for(ChannelStrip2 sStrip : group.getSubStripArray()){

                    // スナップショット保存
                    ChannelType type = sStrip.channelType;
                    int index = sStrip.channelNo;
                    boolean hidden = sStrip.isHiddenByUnusedChannels();
                    StripSnapshot.SnapshotEntry entry = snapshot.new SnapshotEntry(type, index, hidden);
                    snapshot.entries.add(entry);
                }

                // Member views sit directly in stripLayout, so each one is removed there before
                // the group's list is cleared.
                for(ChannelStrip2 sStrip : group.subStrips){
                    stripLayout.removeView(sStrip);
                }
                group.subStrips.clear();
                stripLayout.removeView(strip);
            }
            else{
                // スナップショット保存
                ChannelType type = strip.channelType;
                int index = strip.channelNo;
                boolean hidden = strip.isHiddenByUnusedChannels();
                StripSnapshot.SnapshotEntry entry = snapshot.new SnapshotEntry(type, index, hidden);
                snapshot.entries.add(entry);
            }

            stripLayout.removeView(strip);
        }
        // channelStripArray now has no entries, and the loop below refills it in facade order.
        ControllerFacade.getInstance().channelStripArray.clear();

        // ストリップを追加
        for(int i = 0; i < ControllerFacade.getInstance().getStripVectorSize(); i++){

            ControllerFacade.StripInfo info = ControllerFacade.getInstance().getStripByIndex(i);
            if(info.stripType == StripType.EStripTypeGroup){

                GroupStrip group = new GroupStrip(getContext(), info, true);
                group.setSliderBaseDelegate(this);
                // Unlike in the constructor, strips are added at once rather than staggered, and
                // no attach listener is set here.
                group.addToGroup(stripLayout);

                group.bringAllToFront();

                // ストリップ配列に追加
                ControllerFacade.getInstance().channelStripArray.add(group);

                // 未使用チャンネルの状態を復帰する
                StripSnapshot.SnapshotEntry snapshotEntry = snapshot.find(info.channelType, info.channelNo);
                // Groups look up the snapshot with their own channel type and number.
                group.setHiddenTargetByUnusedChannelsButtonBehavior(snapshotEntry.hidden);
            }
            else{
                ChannelStrip2 channel = new ChannelStrip2(getContext(), info);
                channel.setLayoutParams(new RelativeLayout.LayoutParams(getChannelStripViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT));

                // Added to stripLayout at once, not after a delay.
                stripLayout.addView(channel);

                // ストリップ配列に追加
                ControllerFacade.getInstance().channelStripArray.add(channel);

                // スライダーのデリゲートを設定
                channel.setSliderBaseDelegate(this);

                // 未使用チャンネルの状態を復帰する
                StripSnapshot.SnapshotEntry snapshotEntry = snapshot.find(info.channelType, info.channelNo);
                // Restores the flag saved for the same channel type and number; a strip that is
                // new since the snapshot comes back not hidden.
                channel.setHiddenTargetByUnusedChannelsButtonBehavior(snapshotEntry.hidden);
            }
        }

        // ストリップのデリゲートを設定する
        setChannelStripViewDelegate(delegate);

        // ストリップを再配置
        layoutStrips(false);

        // A reset (resetId 1) turns edit mode on for all strips and makes them all visible. The
        // fader/pan mode is applied again only when it was active.
        if(isReset){
            // A reset turns edit mode on for every strip, shows them all and relays out, then
            // makes all strips visible through applyToAllStrips.
            refreshStrips(isReset);
            applyToAllStrips(isReset);
            if(faderPanActive){
                setFaderPanActive(faderPanActive);
            }
        }

        // When online, the progress overlay is left shown and a reconnect is started on the UI
        // thread with the default connect type; otherwise the overlay is dismissed at once.
        if(ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline){

            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ControllerFacade.getInstance().connectType = ConnectType.ConnectType_Default;
                    ControllerFacade.getInstance().retryToConnect();
                }
            });
        }
        else{
            // プログレスダイアログを消す
            Intent intent2 = new Intent();
            // Offline path: sent synchronously to dismiss the overlay shown at the start of the
            // resync.
            intent2.setAction(getContext().getResources().getString(R.string.NotificationSyncingOverlapDisappear));
            LocalBroadcastManager helper2 = LocalBroadcastManager.getInstance(getContext());
            helper2.sendBroadcastSync(intent2);
        }
    }

    /**
     * Places target just after reference, either at the top level or inside a group, depending on
     * what reference is and on whether the group is expanded. isGroup is unboxed, so it must not
     * be null. Every branch returns or breaks right after changing a list, because changing
     * channelStripArray while this loop goes on would throw ConcurrentModificationException.
     */
    public final void insertStripAfter(ChannelStrip2 target, ChannelStrip2 reference, Boolean isGroup){

        // 基準ストリップがnullの場合は、先頭にストリップを追加
        if(reference == null){
            // A null reference puts target first and clears its parent field directly.
            ControllerFacade.getInstance().channelStripArray.add(0, target);

            target.parentRef = null;
            return;
        }

        // Checks top-level entries first; if reference is a sub strip, it is found through the
        // group branch further down.
        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            if(strip == reference){

                if(strip instanceof GroupStrip){

                    GroupStrip group = (GroupStrip)strip;

                    // Reference is an expanded group, so target normally becomes its first member.
                    if(group.expanded){

                        // 展開中の空グループにグループ以外を加える場合は、グループの後ろに加える
                        if(group.getSubStripCount() == 0 && !isGroup) {
                            // An empty expanded group receives only other groups; any other strip
                            // is placed right after the group at the top level.
                            int index = ControllerFacade.getInstance().channelStripArray.indexOf(reference) + 1;
                            ControllerFacade.getInstance().channelStripArray.add(index, target);
                            target.setParentStrip(null);
                            return;
                        }
                        else{
                            // insertSubStrip gets the group itself as reference, which is the case
                            // that places target at the head of the group.
                            group.insertSubStrip(target, reference);
                            group.bringAllToFront();

                            // グループストリップである場合は、選択状態を解除する
                            if(target instanceof GroupStrip){
                                // A group placed inside another group is deselected, and its own
                                // view is removed from stripLayout.
                                target.setSelectedAndNotify(false);
                                stripLayout.removeView(target);
                            }
                            return;
                        }
                    }
                    else if(isGroup){

                        // A collapsed group accepts another group as a member, but a plain strip
                        // dropped on it is placed after it at the top level.
                        group.insertSubStrip(target, reference);
                        group.bringAllToFront();

                        // グループストリップである場合は、選択状態を解除する
                        if(target instanceof GroupStrip){
                            target.setSelectedAndNotify(false);
                            stripLayout.removeView(target);
                        }
                        return;
                    }

                }

                // Plain reference, or a collapsed group with a non-group target: target goes right
                // after reference at the top level.
                target.setParentStrip(null);
                int index = ControllerFacade.getInstance().channelStripArray.indexOf(reference) + 1;
                ControllerFacade.getInstance().channelStripArray.add(index, target);
                return;
            }
            else if(strip instanceof GroupStrip){

                GroupStrip group = (GroupStrip)strip;

                // Dropping a plain strip after a group's last member puts it at the top level just
                // after the group rather than inside the group.
                if(!isGroup && group.getLastSubStrip() == reference){
                    target.setParentStrip(null);
                    int index = ControllerFacade.getInstance().channelStripArray.indexOf(strip) + 1;
                    ControllerFacade.getInstance().channelStripArray.add(index, target);
                    return;
                }

                // insertSubStrip returns whether reference belongs to this group. If no group
                // accepts the strip, the loop ends without inserting target anywhere.
                if(group.insertSubStrip(target, reference)){
                    // グループストリップである場合は、選択状態を解除する
                    if(target instanceof GroupStrip){
                        target.setSelectedAndNotify(false);
                        stripLayout.removeView(target);
                    }
                    group.bringAllToFront();
                    // break rather than return, but since nothing follows the loop the effect is
                    // the same.
                    break;
                }
            }
        }
    }

    /**
     * Takes strip out of the top level, or out of every group that lists it. The top-level case
     * returns at once; the group search keeps going through all groups and clears the parent link
     * on each removal.
     */
    public final void removeStrip(ChannelStrip2 strip){

        for(ChannelStrip2 parent : ControllerFacade.getInstance().channelStripArray){

            if(parent == strip){
                // Returns right after the removal, since the list being iterated has changed.
                ControllerFacade.getInstance().channelStripArray.remove(strip);
                return;
            }
            else{
                if(!(parent instanceof GroupStrip)){
                    continue;
                }

                GroupStrip group = (GroupStrip)parent;
                // remove returns true only if the group held the strip, so the parent link is
                // cleared only for a real removal.
                if(group.subStrips.remove(strip)){
                    strip.setParentStrip(null);
                }
            }
        }
    }

    /**
     * Lays strips out left to right in channelStripArray order, one column each, with the visible
     * members of an expanded group right after it. When showEffect is true, the moves are
     * animated.
     */
    public void layoutStrips(boolean showEffect){

        int width = getChannelStripViewWidth();
        int contentWidth = 0;

        // First pass sets the total width. For example, at 114 px per column, a visible strip, a
        // visible expanded group with three visible members, and an invisible strip give 114 + 114
        // + 342 = 570.
        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            if (strip.getVisibility() == View.VISIBLE)
                contentWidth += width;

            if(strip instanceof GroupStrip){

                GroupStrip group = (GroupStrip)strip;
                if(group.expanded){
                    // Members are counted whenever the group is expanded, whether or not the group
                    // itself is visible.
                    contentWidth += group.getSubstripVisibilityCount() * width;
                }
            }
        }

        // ルートレイアウトの全体幅を算出
        ViewGroup.LayoutParams params = stripLayout.getLayoutParams();
        // Gives stripLayout its full content width, which sets how far the scroll view can scroll.
        params.width = contentWidth;
        stripLayout.setLayoutParams(params);

        int left = 0;
        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){

            // Resets each top-level strip to one column wide and full height.
            strip.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            // Invisible strips still move to the current left edge but take up no width, so the
            // next strip ends up at the same x.
            strip.moveTo(left, showEffect);

            if(strip instanceof GroupStrip){

                GroupStrip group = (GroupStrip)strip;
                group.setSubStripsWidth(width);
                // Members are laid out from the group's left edge, and each one's visibility is
                // set again from the group's state.
                group.shiftSubStrips(left, showEffect, width);

                for(ChannelStrip2 sc : group.subStrips){
                    group.applySubStripVisibility(sc);
                }

                // The left edge moves past the members first and then, below, past the group's own
                // column. For the example above, the strip after the group starts at 114 + 342 +
                // 114 = 570.
                if(group.expanded){
                    left += group.getSubstripVisibilityCount() * width;
                }
            }

            if (strip.getVisibility() == View.VISIBLE)
                left += width;
        }
    }

    /**
     * Divides the screen width minus a 15 percent margin by NumberOfFaders plus 4 columns. For
     * example, with a width of 1080 and the default of 4: margin 162, 8 columns, (1080 - 162) / 8
     * = 114 after integer division.
     */
    private int getChannelStripViewWidth(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int margin = displayMetrics.widthPixels * 3 / 20;
        int faderCount = 4 + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("NumberOfFaders", 4);
        return((displayMetrics.widthPixels - margin) / faderCount);
    }

    /**
     * Finds where a dragged strip src would land for horizontal position x and moves the indicator
     * there. A drop ahead of a strip's first quarter goes after the strip before it. Positions
     * between the two halves of a stereo pair leave the indicator unchanged.
     */
    public void updateDropIndicator(int x, ChannelStrip2 src){

        // ドロップインジケーターを表示する位置を計算
        ChannelStrip2 prevStrip = null;
        ChannelStrip2 hitTestStrip = null;
        boolean isHitEdge = true;
        boolean isInsideGroup = false;
        boolean useLastView = false;

        // A negative x pins the indicator to the far left with no preceding strip.
        if(x < 0){
            dropIndicator.placeAt(0.f, false);
            dropIndicator.setPrevStrip(null);
            return;
        }

        // Probes a quarter of the dragged strip's width ahead of x. For example, a 100 px strip at
        // x 230 probes at 255.
        int offsetX = x + (int)(src.getWidth() * 0.25f);
        for(final ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){

            // 対象のストリップをサーチ対象外にする
            if(strip == src){
                continue;
            }

            if(strip instanceof GroupStrip){
                GroupStrip group = (GroupStrip)strip;
                // Each top-level strip, except src, is hit-tested at height 5; groups run their
                // own hit test, which may return one of their members.
                hitTestStrip = group.hitTest(new Point(offsetX, 5), this, src);
            }
            else {
                hitTestStrip = strip.hitTest(new Point(offsetX, 5), this, src);
            }

            // The first hit ends the scan. Strips passed before that become prevStrip, except one
            // whose stereo partner is src.
            if(hitTestStrip != null){
                break;
            }
            else{
                // ステレオペアの相手が移動元であるストリップは、前のストリップにしない
                ControllerFacade.StripInfo currentStrip = ControllerFacade.getInstance().getStripById(strip.stripIndex);
                if(currentStrip != null){
                    ChannelStrip2 pairedStrip = null;
                    if(currentStrip.isStereo){
                        pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(strip);
                    }
                    // Skipping the partner of src keeps the dragged pair from counting as the
                    // strip before the drop point.
                    if(pairedStrip != null && pairedStrip == src){
                        continue;
                    }
                    prevStrip = strip;
                }
            }
        }

        // With no hit anywhere, nothing is updated and the indicator keeps its last place.
        if(hitTestStrip != null){

            // By default the indicator sits at the hit strip's right edge. For example, a strip at
            // 200 that is 100 wide puts it at 300.
            float indicatorX = hitTestStrip.getX() + hitTestStrip.getWidth();

            // ヒットゾーン前半部の場合は、前のストリップの最後尾に表示する必要がある
            if(offsetX < (hitTestStrip.getX() + (hitTestStrip.getWidth() * 0.25f))){

                // Reached when the probe is in the hit strip's first quarter, for example below
                // 225 for a strip at 200 that is 100 wide; the drop then belongs after the
                // preceding strip.
                if(!(hitTestStrip instanceof GroupStrip)){
                    if(!hitTestStrip.isSubStrip){
                        ChannelStrip2 edgeStrip;
                        // If the strip before is a group, its members are searched, and the drop
                        // point becomes a member that is hit or else the group's last member.
                        if(prevStrip instanceof GroupStrip){
                            GroupStrip group = (GroupStrip)prevStrip;
                            for(final ChannelStrip2 strip : group.getSubStripArray()){
                                ChannelStrip2 hitTestStrip2 = strip.hitTest(new Point(offsetX, 5), this, src);
                                if(hitTestStrip2 != null){
                                    hitTestStrip = hitTestStrip2;
                                    break;
                                }
                                else{
                                    // ステレオペアの相手が移動元であるストリップは、前のストリップにしない
                                    if(strip != src){
                                        ControllerFacade.StripInfo currentStrip = ControllerFacade.getInstance().getStripById(strip.stripIndex);
                                        if(currentStrip != null){
                                            ChannelStrip2 pairedStrip = null;
                                            if(currentStrip.isStereo){
                                                pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(strip);
                                            }
                                            if(pairedStrip != null && pairedStrip == src){
                                                continue;
                                            }
                                            prevStrip = strip;
                                        }
                                    }
                                }
                            }

                            ChannelStrip2 lastStrip = group.getLastSubStrip();
                            if(lastStrip != null){
                                ControllerFacade.StripInfo srcInfo = ControllerFacade.getInstance().getStripById(src.stripIndex);
                                if(srcInfo != null){
                                    boolean isStripHit = false;
                                    ChannelStrip2 pairedStrip = null;
                                    if(srcInfo.isStereo){
                                        pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(src);
                                    }

                                    // When src or its stereo partner is the group's last member,
                                    // the target stays as it is and isInsideGroup is set, so the
                                    // drop is placed inside the group.
                                    if(pairedStrip != null){
                                        if(src == lastStrip){
                                            isStripHit = true;
                                        }
                                        else if(pairedStrip == lastStrip){
                                            isStripHit = true;
                                        }
                                    }
                                    else if (src == lastStrip) {
                                        isStripHit = true;
                                    }

                                    if(!isStripHit){
                                        hitTestStrip = lastStrip;
                                    }
                                    else{
                                        isInsideGroup = true;
                                    }
                                }
                            }
                            // The edge strip is either the strip found inside the preceding group
                            // or the preceding top-level strip.
                            edgeStrip = hitTestStrip;
                        }
                        else{
                            edgeStrip = prevStrip;
                        }

                        if(edgeStrip != null){
                            indicatorX = edgeStrip.getX() + edgeStrip.getWidth();
                        }
                        else{
                            // With no strip before, the indicator goes to the far left.
                            indicatorX = 0.f;
                        }
                        hitTestStrip = edgeStrip;
                    }
                    else{
                        // A member hit in its first quarter: search its own group again, starting
                        // with the group itself as the strip before.
                        GroupStrip group = hitTestStrip.parentRef.get();
                        prevStrip = group;
                        for(final ChannelStrip2 strip : group.getSubStripArray()){
                            ChannelStrip2 hitTestStrip2 = strip.hitTest(new Point(offsetX, 5), this, src);
                            if(hitTestStrip2 != null){
                                hitTestStrip = hitTestStrip2;
                                break;
                            }
                            else{
                                // ステレオペアの相手が移動元であるストリップは、前のストリップにしない
                                if(strip != src){
                                    ControllerFacade.StripInfo currentStrip = ControllerFacade.getInstance().getStripById(strip.stripIndex);
                                    if(currentStrip != null){
                                        ChannelStrip2 pairedStrip = null;
                                        if(currentStrip.isStereo){
                                            pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(strip);
                                        }
                                        if(pairedStrip != null && pairedStrip == src){
                                            continue;
                                        }
                                        prevStrip = strip;
                                    }
                                }
                            }
                        }

                        // If the probe is still in the first quarter of the chosen member, the
                        // drop point moves back one strip. For example, a member at 300 probed at
                        // 310 puts the indicator at the right edge of the strip before it.
                        if(offsetX < hitTestStrip.getX() + (hitTestStrip.getWidth() * 0.25f)){
                            hitTestStrip = prevStrip;
                        }
                        indicatorX = hitTestStrip.getX() + hitTestStrip.getWidth();
                    }

                }
                else{
                    // A group hit in its first quarter puts the indicator at the group's left
                    // edge.
                    indicatorX = hitTestStrip.getX();
                }
            }

            if(hitTestStrip != null){

                if(hitTestStrip.isSubStrip){
                    // For a group's last member, useLastView is set only if the raw x has not
                    // passed the member's first quarter.
                    if(hitTestStrip.parentRef.get().getLastSubStrip() == hitTestStrip){
                        if(!(x > hitTestStrip.getWidth() * 0.25f + hitTestStrip.getX())){
                            useLastView = true;
                        }
                    }
                    else{
                        // ステレオペアの間に位置する場合はインジケーターを表示しない
                        ControllerFacade.StripInfo currentStrip = ControllerFacade.getInstance().getStripById(hitTestStrip.stripIndex);
                        if(currentStrip != null){
                            ChannelStrip2 pairedStrip = null;
                            if(currentStrip.isStereo){
                                pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(hitTestStrip);
                            }
                            if(pairedStrip != null){
                                // Between the two halves of a stereo pair, no indicator is shown.
                                // For example, a strip at 200 and its partner at 300 with the
                                // indicator at 300 give 200 < 300 <= 300, so the indicator is not
                                // updated.
                                if((hitTestStrip.getX() < indicatorX && indicatorX <= pairedStrip.getX()) || (pairedStrip.getX() < indicatorX && indicatorX <= hitTestStrip.getX())){
                                    isHitEdge = false;
                                }
                            }
                        }
                        // Every member except the last sets useLastView.
                        useLastView = true;
                    }
                }
                else if(isInsideGroup){

                    // When the drop is inside a group, the indicator moves to the target's left
                    // edge.
                    indicatorX = hitTestStrip.getX();
                }
                else if(!(hitTestStrip instanceof GroupStrip)){

                    // ステレオペアの間に位置する場合はインジケーターを表示しない
                    ControllerFacade.StripInfo currentStrip = ControllerFacade.getInstance().getStripById(hitTestStrip.stripIndex);
                    if(currentStrip != null){
                        ChannelStrip2 pairedStrip = null;
                        if(currentStrip.isStereo){
                            pairedStrip = ControllerFacade.getInstance().getStereoPairStrip(hitTestStrip);
                        }
                        if(pairedStrip != null){
                            // The same stereo-pair test applied to a top-level plain strip.
                            if((hitTestStrip.getX() < indicatorX && indicatorX <= pairedStrip.getX()) || (pairedStrip.getX() < indicatorX && indicatorX <= hitTestStrip.getX())){
                                isHitEdge = false;
                            }
                        }
                    }
                }
                else{
                    // An expanded group with members sets useLastView.
                    GroupStrip group = (GroupStrip)hitTestStrip;
                    if(group.expanded){
                        if(group.getSubStripCount() != 0){
                            useLastView = true;
                        }
                    }
                    else{
                        // A collapsed group, with x no further than a quarter of its width past
                        // its left edge, switches the target to its last member, if there is one,
                        // and sets useLastView.
                        if(!(x > hitTestStrip.getWidth() * 0.25f + group.getX())){
                            useLastView = true;
                            if(group.getLastSubStrip() != null){
                                hitTestStrip = group.getLastSubStrip();
                            }
                        }
                    }
                }
            }

            // When isHitEdge is false, the indicator is neither moved nor given a new preceding
            // strip.
            if(isHitEdge){

                // グループ内に位置する場合は、前のストリップを基準にする
                if(isInsideGroup){
                    // Inside a group, the strip the drop follows is the tracked prevStrip rather
                    // than the hit strip.
                    dropIndicator.setPrevStrip(prevStrip);
                } else {
                    dropIndicator.setPrevStrip(hitTestStrip);
                }

                dropIndicator.placeAt(indicatorX, useLastView);
            }
        }
    }

    /**
     * Applies the flag only to top-level strips; each strip's updateVisibility decides what
     * happens to its members.
     */
    public void applyToAllStrips(Boolean toggled){

        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            strip.updateVisibility(toggled);
        }
    }

    /**
     * A true result adds delegate and a false result removes one occurrence of it. Two starts from
     * the same object therefore need two ends before scrolling resumes.
     */
    @Override
    public void onResult(boolean result, Object delegate) {

        // 操作開始/終了の状態を更新
        if(result){
            operationLocks.add(delegate);
        }
        else{
            operationLocks.remove(delegate);
        }
    }

    /**
     * visible is unboxed, so it must not be null. The indicator is raised each time so that it
     * draws above strips added after it.
     */
    public void setDropIndicatorVisible(Boolean visible){

        dropIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        dropIndicator.bringToFront();
    }

    /**
     * Uses INVISIBLE for strips hidden as unused channels. layoutStrips counts only VISIBLE
     * strips, so hidden ones take no width after the next relayout.
     */
    public void updateStripVisibility(){

        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            strip.setVisibility(strip.isHiddenByUnusedChannels() ? View.INVISIBLE : View.VISIBLE);

            if(strip instanceof GroupStrip){
                for(ChannelStrip2 sc : ((GroupStrip) strip).getSubStripArray()){
                    sc.setVisibility(sc.isHiddenByUnusedChannels() ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Turning edit mode on shows every strip, including hidden unused ones; turning it off hides
     * them again. Either way the strips are then relaid out with the animated effect.
     */
    public void refreshStrips(Boolean toggled){

        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            strip.setEditMode(toggled);
        }

        if(toggled){

            for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){

                strip.setVisibility(View.VISIBLE);

                if(strip instanceof GroupStrip){
                    for(ChannelStrip2 sc : ((GroupStrip) strip).getSubStripArray()){
                        sc.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else{

            updateStripVisibility();
        }

        layoutStrips(true);
    }

    /**
     * Stores the state for later strips and applies it to the top-level strips now; toggled is
     * unboxed, so it must not be null.
     */
    public void setFaderPanActive(Boolean toggled){

        faderPanActive = toggled;

        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            strip.updateVisibility(toggled.booleanValue());
        }
    }

    /**
     * stripLayout's right edge inside outerLayout, which equals the content width that
     * layoutStrips set.
     */
    public int getScrollViewRight(){

        return(stripLayout.getRight());
    }

    /**
     * Undoes both registrations made in the constructor and empties the shared strip list. A new
     * instance can therefore fill the list from scratch.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // 自身のBroadcastReceiverを解除
        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(getContext());
        broadcastHelper.unregisterReceiver(stripEventReceiver);

        // After this, channelStripArray has no entries until a new view builds its strips again.
        ControllerFacade.getInstance().channelStripArray.clear();
    }

    /**
     * While an operation lock is held or a fader is being moved, touches are never taken over for
     * scrolling, so drags reach the strips.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // 操作中はスクロール動作を止める
        if(operationLocks.size() > 0 || MainMixerView.getFaderOperating()){
            return(false);
        }
        return(super.onInterceptTouchEvent(ev));
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Stored so that strips created later by addStrip and resyncStrips get the same delegate; only
     * top-level strips receive it here.
     */
    public void setChannelStripViewDelegate(final ChannelStrip2.StripDelegate delegate){

        this.delegate = delegate;

        for(ChannelStrip2 strip : ControllerFacade.getInstance().channelStripArray){
            strip.setDelegate(delegate);
        }
    }

    public void setScrollEnabled(boolean isEnabled) {
    }
}
