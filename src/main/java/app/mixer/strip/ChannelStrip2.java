/*
 * Builds one mixer strip by stacking a fader panel, a pan control, a selection indicator, a knob
 * image and a bottom-aligned ChannelStrip controller, then switches which of these show as edit,
 * pan and normal modes change. Channel-type strips register as parameter observers for label, role
 * and link addresses, and update() applies each notified value to the child views. In grouping
 * mode, a long press starts a drag that moves the strip and its stereo partner, updates the mixer
 * view's drop indicator and starts edge auto-scroll timers. The drag state is shared with the
 * ChannelStripPanel delegate through its strip, dragStartTop, timer, autoScrolling and scrollDelta
 * fields. Selection changes are broadcast locally, and onDetachedFromWindow undoes the observer
 * and receiver registrations made in the constructor.
 */
package app.mixer.strip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.MainMixerView;
import jp.co.dalratix.pa.monitormix.ParamsObserverInterface;
import jp.co.dalratix.pa.monitormix.R;

public class ChannelStrip2 extends StripLayout implements View.OnLongClickListener, FaderView.FaderListener, ParamsObserverInterface, PanControl.PanListener {
   /**
    * Resolved and observed only for EStripTypeChannel strips; on other strips it keeps its default
    * null.
    */
   public String chLinkAddress;
   public String roleAddress;
   public String categoryAddress;
   /**
    * Its selecting flag is read as the current selection state by setSelectedWithPair and by the
    * tap toggle in onTouchEvent.
    */
   public PageIndicatorView selectionView;
   public ImageView knobImage;
   /**
    * The drag and touch code casts this to ChannelStripPanel, so it must be one whenever grouping
    * is active; onDetachedFromWindow sets it to null.
    */
   public ChannelStrip2.StripDelegate delegate;
   /**
    * When true, a tap in grouping mode does not toggle selection, but an ongoing drag still ends
    * normally.
    */
   public boolean touchDisabled;
   public boolean hiddenByUnusedChannels = false;
   /**
    * Registered with LocalBroadcastManager in the constructor and unregistered in
    * onDetachedFromWindow.
    */
   public BroadcastReceiver notificationReceiver;

   /**
    * Children are added in order: fader panel, pan control, selection indicator, knob, then
    * controller. Later views draw on top, which is why bottomBar is brought to the front at the
    * very end.
    */
   public ChannelStrip2(Context context, ControllerFacade.StripInfo stripInfo) {
      super(context);
      this.stripIndex = stripInfo.stripInfoId;
      this.channelNo = stripInfo.channelNo;
      this.stripType = stripInfo.stripType;
      this.channelType = stripInfo.channelType;
      this.touchDisabled = false;
      // The fader panel's callbacks come back to this strip through its listener field, set just
      // after it is added.
      this.infoPanel = new FaderView(context, stripInfo);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.topMargin = 0;
      // Unlike the pan control's margin below, this one is reduced by ViewHelper.dpToPx(7, this), so the
      // fader panel reaches that much further down over the controller.
      params.bottomMargin = this.getInfoViewHeight() - ViewHelper.dpToPx(7, this);
      params.rightMargin = 2;
      params.leftMargin = 2;
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      this.infoPanel.setLayoutParams(params);
      this.infoPanel.setWidgetType(WidgetType.EWidgetTypeChannelFader);
      this.addView(this.infoPanel);
      this.infoPanel.listener = this;
      // Goes through an overridable factory, so a subclass can supply its own PanControl.
      this.panControl = this.createPanControl(context, stripInfo);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.topMargin = 0;
      // This uses the full info-view height, so the pan control stops exactly where the bottom
      // controller begins.
      params.bottomMargin = this.getInfoViewHeight();
      params.rightMargin = 2;
      params.leftMargin = 2;
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      this.panControl.setLayoutParams(params);
      // Hidden until updateVisibility finds the strip in pan mode while the bus type is not fixed.
      this.panControl.setVisibility(INVISIBLE);
      this.addView(this.panControl);
      this.panControl.panListener = this;
      this.selectionView = new PageIndicatorView(context);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = 0;
      params.rightMargin = 2;
      params.leftMargin = 2;
      // The indicator spans the same top band of height AppConstants.stripHeight that setSubStrip
      // uses as the top bar's margin.
      params.height = AppConstants.stripHeight;
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      this.selectionView.setLayoutParams(params);
      this.selectionView.setVisibility(INVISIBLE);
      this.addView(this.selectionView);
      this.knobImage = new ImageView(context);
      Bitmap bitmap = StripHeaderView.loadScaledBitmap(R.drawable.slit_knob2x, this);
      this.knobImage.setImageBitmap(bitmap);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.topMargin = 0;
      params.rightMargin = 2;
      params.leftMargin = 2;
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.knobImage.setLayoutParams(params);
      this.knobImage.setVisibility(INVISIBLE);
      this.addView(this.knobImage);
      // Bottom-aligned with the info-view height, so it fills the space the fader and pan margins
      // leave free.
      this.stripController = new ChannelStrip(context, stripInfo);
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.height = this.getInfoViewHeight();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      this.stripController.setLayoutParams(params);
      this.addView(this.stripController);
      this.stripController.setParentView(this);
      this.stripController.setChannelName(stripInfo.name);
      this.stripController.setChannelIcon(stripInfo.iconType);
      // Must run after both stripController and infoPanel exist, because setChannelColor writes to
      // both.
      this.setChannelColor(stripInfo.stripColor);
      this.setChannelID(stripInfo.stripId);
      this.setOnLongClickListener(this);
      // Only channel strips take part in parameter observation; other strip types keep the labels
      // passed in stripInfo.
      if(this.stripType == StripType.EStripTypeChannel) {
         ControllerFacade controllerFacade = ControllerFacade.getInstance();
         this.colorAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeLabelColor, this.channelType, this.channelNo);
         this.iconAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeLabelIcon, this.channelType, this.channelNo);
         this.nameAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeLabelName, this.channelType, this.channelNo);
         this.categoryAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeLabelCategory, this.channelType, this.channelNo);
         this.roleAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeRole, this.channelType, this.channelNo);
         this.chLinkAddress = controllerFacade.parameterAddressWithParameterType(ParameterType.ParameterTypeChLink, this.channelType, this.channelNo);
         // update() dispatches on these six addresses, and onDetachedFromWindow unregisters the
         // same six.
         controllerFacade.registerParameterObserver(this.colorAddress, this);
         controllerFacade.registerParameterObserver(this.iconAddress, this);
         controllerFacade.registerParameterObserver(this.nameAddress, this);
         controllerFacade.registerParameterObserver(this.categoryAddress, this);
         controllerFacade.registerParameterObserver(this.roleAddress, this);
         controllerFacade.registerParameterObserver(this.chLinkAddress, this);
      }

      this.notificationReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context receiverContext, Intent intent) {
            // Reacts only while a drag started by onLongClick is in progress.
            if((intent.getAction().equals(ChannelStrip2.this.getResources().getString(R.string.NotificationMainActivityOnPause)) || intent.getAction().equals(ChannelStrip2.this.getResources().getString(R.string.NotificationMainOnBackKey))) && ChannelStrip2.this.dragging) {
               // finish an ongoing drag with a synthetic ACTION_UP
               MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), 100L + SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F, 0.0F, 0);
               ChannelStrip2.this.onTouchEvent(event);
            }

         }
      };
      // The filter carries the same two actions that onReceive tests.
      IntentFilter filter = new IntentFilter();
      filter.addAction(this.getResources().getString(R.string.NotificationMainActivityOnPause));
      filter.addAction(this.getResources().getString(R.string.NotificationMainOnBackKey));
      LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.notificationReceiver, filter);
      // bottomBar comes from the superclass. It would otherwise sit under stripController, which
      // was added later.
      this.bottomBar.bringToFront();
   }

   public PanControl createPanControl(Context context, ControllerFacade.StripInfo stripInfo) {
      return new PanControl(context, stripInfo);
   }

   /**
    * Only x is a parameter; y is always reset to 0. Each animate() call returns the view's shared
    * ViewPropertyAnimator, so the duration applies to both moves.
    */
   public void moveTo(int x, boolean animated) {
      if(animated) {
         this.animate().setDuration(500L);
         this.animate().x(x);
         this.animate().y(0.0F);
      } else {
         this.setX(x);
         this.setY(0.0F);
      }

   }

   /**
    * targetY defaults to the controller's resting spot at the bottom (height minus info-view
    * height); edit mode instead lifts it to AppConstants.stripHeight, just under the indicator
    * band. Before layout, getHeight() is 0, so the resting value would be negative. Entering edit
    * mode hides panels, and leaving hides knob and indicator; the counterpart views are shown by
    * updateVisibility.
    */
   public void setEditMode(Boolean editMode) {
      this.editMode = editMode;
      float targetY = this.getHeight() - this.getInfoViewHeight();
      if(editMode.booleanValue()) {
         targetY = AppConstants.stripHeight;
         this.infoPanel.setVisibility(INVISIBLE);
         this.bottomBar.setVisibility(INVISIBLE);
         this.panControl.setVisibility(INVISIBLE);
         this.stripController.setMuteLongClickDisabled(editMode.booleanValue());
         // Lets a long press on the controller itself also reach onLongClick.
         this.stripController.setOnLongClickListener(this);
      } else {
         this.knobImage.setVisibility(INVISIBLE);
         this.selectionView.setVisibility(INVISIBLE);
         this.stripController.setMuteLongClickDisabled(editMode.booleanValue());
         // editMode is false here, so this clears the selection on both indicator and top bar.
         this.setSelect(editMode);
      }

      this.stripController.animate().setDuration(500L);
      // The controller slides to targetY over 500 ms.
      this.stripController.animate().y(targetY);
   }

   /**
    * Three states: edit mode shows knob and indicator; pan mode shows the pan control instead of
    * the fader panel; otherwise the fader panel and bottom bar show.
    */
   public void updateVisibility(Boolean editMode) {
      // This branch only shows the edit views; hiding the fader, bottom bar and pan control is
      // left to setEditMode(true).
      if(editMode.booleanValue()) {
         this.knobImage.setVisibility(VISIBLE);
         this.selectionView.setVisibility(VISIBLE);
      } else if(this.panMode) {
         this.infoPanel.setVisibility(INVISIBLE);
         this.bottomBar.setVisibility(INVISIBLE);
         // When the bus type is fixed, the strip in pan mode shows neither the fader panel nor the
         // pan control.
         if(!ControllerFacade.getInstance().isBusTypeFixed()) {
            this.panControl.setVisibility(VISIBLE);
            return;
         }

         this.panControl.setVisibility(INVISIBLE);
      } else {
         this.infoPanel.setVisibility(VISIBLE);
         this.bottomBar.setVisibility(VISIBLE);
         this.panControl.setVisibility(INVISIBLE);
      }

   }

   /**
    * The fader panel and the pan control share one slider delegate.
    */
   public void setSliderBaseDelegate(SliderBase.SliderBaseDelegate listener) {
      this.infoPanel.sliderDelegate = listener;
      this.panControl.sliderDelegate = listener;
   }

   @Override
   public void onFaderTouchDown() {
   }

   @Override
   public void onValueChanged(int value) {
   }

   @Override
   public void onPanChanged() {
      // parentRef is set only by setParentStrip, so only sub-strips of a GroupStrip forward pan
      // changes to their group.
      if(this.parentRef != null) {
         this.parentRef.get().sendSubStripPans();
      }

   }

   @Override
   public void onLevelUpdated() {
      // Lets the parent group recompute its own fader after a sub-strip's level changes.
      if(this.parentRef != null) {
         this.parentRef.get().recalcGroupFader();
      }

   }

   @Override
   public void onFaderTouchUp() {
   }

   public boolean isHiddenByUnusedChannels() {
      return this.hiddenByUnusedChannels;
   }

   /**
    * Dimmed strips are drawn at half opacity, and everything else at full opacity.
    */
   public void setDimmed(boolean dimmed) {
      float alpha;
      if(dimmed) {
         alpha = 0.5F;
      } else {
         alpha = 1.0F;
      }

      this.setAlpha(alpha);
   }

   public void setChannelColor(StripColor color) {
      this.stripController.setChannelColor(color);
      this.infoPanel.setChannelColor(color);
   }

   public void setChannelID(String channelId) {
      this.stripController.setChannelID(channelId);
   }

   /**
    * Updates only the visuals; unlike setSelectedAndNotify, it sends no broadcast.
    */
   public void setSelect(Boolean select) {
      this.selectionView.setIsSelecting(select);
      this.topBar.setIsSelecting(select);
   }

   /**
    * Does nothing when the state already matches. That check is what stops the recursion into the
    * stereo partner once the call comes back to this strip.
    */
   public void setSelectedWithPair(boolean select) {
      if(this.selectionView.selecting != select) {
         this.setSelect(Boolean.valueOf(select));
         Intent intent = new Intent();
         intent.setAction(this.getResources().getString(R.string.NotificationSelectedStrip));
         intent.putExtra(this.getResources().getString(R.string.NotificationStripIdKey), this.stripIndex);
         LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
         // sendBroadcastSync delivers to every receiver before returning, so listeners see the new
         // selection before the partner is updated.
         broadcastManager.sendBroadcastSync(intent);

         ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(this.stripIndex);
         if(stripInfo != null) {
            ChannelStrip2 pairStrip;
            if(stripInfo.isStereo) {
               pairStrip = ControllerFacade.getInstance().getStereoPairStrip(this);
            } else {
               pairStrip = null;
            }

            // keep the stereo partner's selection in sync
            if(pairStrip != null) {
               pairStrip.setSelectedWithPair(select);
            }
         }
      }

   }

   /**
    * Compares the point with the layout bounds shifted by translationX only, not translationY.
    * Example: left 200, right 280, translationX 40 gives a hit for 240 <= x < 320. The point must
    * be in the parent's coordinates.
    */
   public ChannelStrip2 hitTest(Point point, ChannelStripScrollView scrollView, ChannelStrip2 excluded) {
      if(this == excluded) {
         return null;
      }

      return (new Rect(this.getLeft() + (int)this.getTranslationX(), this.getTop(), this.getRight() + (int)this.getTranslationX(), this.getBottom())).contains(point.x, point.y) ? this : null;
   }

   /**
    * Returns true whenever grouping is inactive, so the long press is consumed without effect. It
    * returns false only when the panel refuses add or remove.
    */
   @Override
   public boolean onLongClick(View view) {
      if(MainMixerView.groupingActive) {
         if(!((ChannelStripPanel)this.delegate).canAddOrRemove()) {
            return false;
         }

         // The touch and receiver paths test dragging.
         this.dragging = true;
         Intent intent = new Intent();
         intent.setAction(this.getResources().getString(R.string.NotificationClearAllSelections));
         LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
         broadcastManager.sendBroadcastSync(intent);

         // Selects and broadcasts this strip alone, right after every selection was cleared; the
         // stereo partner is not selected here.
         this.setSelectedAndNotify(true);
         ChannelStripPanel panel = (ChannelStripPanel)this.delegate;
         // A non-null panel.strip means a drag is already running, so only the first long press
         // starts one.
         if(panel.strip == null) {
            panel.strip = this;
            float left = this.getLeft();
            // The indicator is placed half a width plus one pixel left of the strip's visual left.
            // Example: left 300, translationX 0, width 80 gives 300 - 40 - 1 = 259.
            int dropX = (int)(this.getTranslationX() + left - this.getWidth() / 2.0D - 1.0D);
            // dragStartTop stores the strip's top, and every later move keeps the dragged strips
            // lifted 20 px above it.
            int top = panel.dragStartTop = panel.strip.getTop();
            panel.strip.setY(top - 20);
            if(panel.strip instanceof GroupStrip) {
               ((GroupStrip)panel.strip).setSubStripsPosY(panel.dragStartTop - 20);
            }

            ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(panel.strip.stripIndex);
            ChannelStrip2 pairStrip = null;
            if(stripInfo != null && stripInfo.isStereo) {
               pairStrip = ControllerFacade.getInstance().getStereoPairStrip(this);
            }

            if(pairStrip != null) {
               // panel.strip is this strip here. A higher index than its partner's anchors the
               // indicator to the partner one width further left. Example: width 80 gives 80 / 2 *
               // 3 = 120 in integer division, so left 300 gives 179.
               if(panel.strip.stripIndex > pairStrip.stripIndex) {
                  float pairLeft = this.getLeft();
                  int pairDropX = (int)(this.getTranslationX() + pairLeft - this.getWidth() / 2 * 3 - 1.0F);
                  panel.mixerView.updateDropIndicator(pairDropX, pairStrip);
               } else {
                  panel.mixerView.updateDropIndicator(dropX, this);
               }

               pairStrip.setY(panel.dragStartTop - 20);
            } else {
               panel.mixerView.updateDropIndicator(dropX, this);
            }

            panel.mixerView.setDropIndicatorVisible(Boolean.valueOf(true));
            // Scrolling is turned off and fader operation is flagged for the whole drag; ACTION_UP
            // and ACTION_CANCEL clear the flag.
            panel.mixerView.setScrollEnabled(false);
            MainMixerView.setFaderOperating(true);
            if(panel.strip instanceof GroupStrip) {
               ((GroupStrip)panel.strip).bringAllToFront();
            } else {
               // The partner is raised first so that the dragged strip, raised last, ends up on
               // top.
               if(pairStrip != null) {
                  pairStrip.bringToFront();
               }

               panel.strip.bringToFront();
            }

            panel.setSelectedState(true);
         }
      }

      return true;
   }

   /**
    * In grouping mode, touches in the bottom info band fall through with false unless a drag is
    * running. Only ACTION_DOWN reports handled, and super.onTouchEvent sees every event.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      boolean handled = false;
      if(MainMixerView.groupingActive) {
         int infoViewHeight = (int)this.getResources().getDimension(R.dimen.strip_infoview_height);
         if(this.getHeight() - infoViewHeight < event.getY() && !this.dragging) {
            return false;
         }
      }

      switch(event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
         // A copy of the first down event is kept until a drag ends; later downs do not replace
         // it.
         if(this.lastTouchEvent == null) {
            this.lastTouchEvent = MotionEvent.obtain(event);
         }

         handled = true;
         break;
      case MotionEvent.ACTION_UP:
         // Outside grouping mode, lifting the finger does nothing here.
         if(!MainMixerView.groupingActive) {
            break;
         }

         // Ending a drag clears dragging and the stored down event, lets the panel drop the strip,
         // deselects it together with its partner, and clears fader operation.
         if(this.dragging) {
            this.dragging = false;
            this.lastTouchEvent = null;
            ((ChannelStripPanel)this.delegate).deselectStrip(this);
            this.setSelectedWithPair(false);
            MainMixerView.setFaderOperating(false);
            break;
         }

         if(!this.touchDisabled) {
            // A plain tap toggles the selection of the strip and its stereo partner.
            this.setSelectedWithPair(!this.selectionView.selecting);
         }
         break;
      case MotionEvent.ACTION_MOVE:
         if(this.dragging) {
            MainMixerView.setFaderOperating(true);
            ChannelStripPanel panel = (ChannelStripPanel)this.delegate;
            // The screen x becomes an offset inside the mixer view, then is centred under the
            // finger and shifted by the scroll. Example: rawX 500, view at 100, width 80, scrollX
            // 300 gives an offset of 400, a stripX of 360 and a posX of 660.
            int rawX = (int)event.getRawX();
            int[] location = new int[2];
            panel.mixerView.getLocationOnScreen(location);
            int touchOffset = rawX - location[0];
            int stripX = touchOffset - panel.strip.getWidth() / 2;
            int posX = panel.mixerView.getScrollX() + stripX;
            panel.strip.setX(posX);
            panel.strip.setY(panel.dragStartTop - 20);
            if(panel.strip instanceof GroupStrip) {
               GroupStrip groupStrip = (GroupStrip)panel.strip;
               // Group sub-strips follow the group's new x and the same lifted y.
               groupStrip.shiftSubStrips(posX, false, groupStrip.getWidth());
               groupStrip.setSubStripsPosY(panel.dragStartTop - 20);
            }

            ControllerFacade.StripInfo stripInfo = ControllerFacade.getInstance().getStripById(panel.strip.stripIndex);
            if(stripInfo != null) {
               ChannelStrip2 pairStrip = null;
               if(stripInfo.isStereo) {
                  pairStrip = ControllerFacade.getInstance().getStereoPairStrip(this);
               }

               if(pairStrip != null) {
                  ChannelStrip2 dragged = panel.strip;
                  int draggedChannel = dragged.channelNo;
                  int pairChannel = pairStrip.channelNo;
                  int width = dragged.getWidth();
                  // The partner sits one width to the left if the dragged strip's channel number
                  // is higher, and one width to the right otherwise. Example: posX 660, width 80
                  // gives 580 or 740.
                  pairStrip.setX(draggedChannel > pairChannel ? posX - width : width + posX);
                  pairStrip.setY(panel.dragStartTop - 20);
               }
            }

            panel.mixerView.updateDropIndicator(posX, panel.strip);
            // after holding for a second near an edge, scroll the mixer view automatically
            if(event.getEventTime() - event.getDownTime() >= 1000L) {
               // Both edge widths are given in dp and converted to pixels for the mixer view.
               float edgeWidth = ViewHelper.dpToPx(100, panel);
               float fastEdgeWidth = ViewHelper.dpToPx(40, panel);
               float touchX = touchOffset;
               Timer timer;
               TimerTask task;
               if(touchX < edgeWidth) {
                  // A negative delta scrolls left; its size is 300 within the inner edge zone, 100
                  // in the outer one. It is updated on every move even while a timer runs.
                  panel.scrollDelta = touchX < fastEdgeWidth ? -300 : -100;
                  // panel.autoScrolling keeps a single timer per edge hold.
                  if(panel.autoScrolling) {
                     break;
                  }

                  panel.autoScrolling = true;
                  timer = new Timer(true);
                  panel.timer = timer;
                  task = new ScrollTaskFirst(panel);
               } else {
                  // A touch outside both edge zones cancels any running timer and allows a new one
                  // to start later.
                  if(!(panel.mixerView.getWidth() - edgeWidth < touchX)) {
                     panel.timer.cancel();
                     panel.autoScrolling = false;
                     break;
                  }

                  // At the right edge the delta is positive: 300 within fastEdgeWidth of the right
                  // side, 100 otherwise.
                  panel.scrollDelta = panel.mixerView.getWidth() - fastEdgeWidth < touchX ? 300 : 100;
                  if(panel.autoScrolling) {
                     break;
                  }

                  panel.autoScrolling = true;
                  timer = new Timer(true);
                  panel.timer = timer;
                  task = new ScrollTaskSecond(panel);
               }

               // The timer is a daemon and runs the task at once and then every 100 ms. Left-edge
               // holds use ScrollTaskFirst and right-edge holds use ScrollTaskSecond.
               timer.scheduleAtFixedRate(task, 0L, 100L);
            }
         }
         break;
      // Cancel ends a drag like ACTION_UP does, but never toggles selection as a tap.
      case MotionEvent.ACTION_CANCEL:
         if(this.dragging) {
            this.dragging = false;
            this.lastTouchEvent = null;
            ((ChannelStripPanel)this.delegate).deselectStrip(this);
            this.setSelectedWithPair(false);
            MainMixerView.setFaderOperating(false);
         }
      }

      // super.onTouchEvent runs for every event, but its result is ignored.
      super.onTouchEvent(event);
      return handled;
   }

   @Override
   public void onDetachedFromWindow() {
      // Undoes the constructor's registrations. The delegate is cleared so the strip keeps no
      // reference to the panel.
      super.onDetachedFromWindow();
      ControllerFacade controllerFacade = ControllerFacade.getInstance();
      controllerFacade.unregisterParameterObserver(this.colorAddress, this);
      controllerFacade.unregisterParameterObserver(this.iconAddress, this);
      controllerFacade.unregisterParameterObserver(this.nameAddress, this);
      controllerFacade.unregisterParameterObserver(this.categoryAddress, this);
      controllerFacade.unregisterParameterObserver(this.roleAddress, this);
      controllerFacade.unregisterParameterObserver(this.chLinkAddress, this);
      this.delegate = null;
      LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.notificationReceiver);
   }

   public int getStripWidth() {
      return this.getWidth();
   }

   public int getBackgroundHeight() {
      // Reports the top bar's height, not the strip's own height.
      return this.topBar.getHeight();
   }

   public void setDelegate(ChannelStrip2.StripDelegate delegate) {
      this.delegate = delegate;
   }

   public void setHiddenTargetByUnusedChannelsButtonBehavior(boolean hidden) {
      this.hiddenByUnusedChannels = hidden;
   }

   public void setParentStrip(GroupStrip parentStrip) {
      boolean isSubStrip;
      if(parentStrip != null) {
         // A weak reference keeps the strip from holding its group alive; null makes it a
         // top-level strip again.
         this.parentRef = new WeakReference<>(parentStrip);
         isSubStrip = true;
      } else {
         this.parentRef = null;
         isSubStrip = false;
      }

      this.setSubStrip(isSubStrip);
   }

   public void setSubStrip(boolean isSubStrip) {
      this.isSubStrip = isSubStrip;
      this.topBar.setIsSubStrip(isSubStrip);
      this.stripController.setIsSubStrip(isSubStrip);
      RelativeLayout.LayoutParams layoutParams;
      if(this.isSubStrip) {
         layoutParams = (RelativeLayout.LayoutParams)this.topBar.getLayoutParams();
         int stripHeight = AppConstants.stripHeight;
         // Sub-strips push the top bar down a further ViewHelper.dpToPx(5, this).
         layoutParams.topMargin = ViewHelper.dpToPx(5, this) + stripHeight;
      } else {
         layoutParams = (RelativeLayout.LayoutParams)this.topBar.getLayoutParams();
         layoutParams.topMargin = AppConstants.stripHeight;
      }

      this.topBar.setLayoutParams(layoutParams);
   }

   /**
    * Unlike setSelectedWithPair, this always selects and broadcasts, even when the state is
    * unchanged, and never touches the partner.
    */
   public void setSelectedAndNotify(boolean select) {
      this.setSelect(Boolean.valueOf(select));
      Intent intent = new Intent();
      intent.setAction(this.getResources().getString(R.string.NotificationSelectedStrip));
      intent.putExtra(this.getResources().getString(R.string.NotificationStripIdKey), this.stripIndex);
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getContext());
      broadcastManager.sendBroadcastSync(intent);

   }

   @Override
   public void update(String address, int number, String value, int notificationType) {
      // Matches the address against each observed one in turn; on strips that are not channels all
      // six stay null, so nothing matches.
      if(address.equals(this.colorAddress)) {
         this.setChannelColor(StripColor.fromLabel(value));
      } else if(address.equals(this.iconAddress)) {
         ChannelIcon iconType = ChannelIcon.fromDisplayName(value);
         this.stripController.setChannelIcon(iconType);
      } else if(address.equals(this.nameAddress)) {
         this.stripController.setChannelName(value);
      } else if(address.equals(this.categoryAddress)) {
         this.stripController.setCategory(value);
      } else if(address.equals(this.roleAddress)) {
         // StereoL and StereoR roles are recorded, and only for a notified change a fresh fader
         // value is requested; Mono is only recorded; other roles are ignored.
         if(value.equals("StereoL")) {
            ControllerFacade.getInstance().setStripRole(this.stripIndex, value);
            if(notificationType != AppConstants.NotificationType.ENotificationType_Notify.ordinal()) {
               return;
            }
         } else {
            if(!value.equals("StereoR")) {
               if(value.equals("Mono")) {
                  ControllerFacade.getInstance().setStripRole(this.stripIndex, value);
               }

               return;
            }

            ControllerFacade.getInstance().setStripRole(this.stripIndex, value);
            if(notificationType != AppConstants.NotificationType.ENotificationType_Notify.ordinal()) {
               return;
            }
         }

         // Reached only for a StereoL or StereoR value in a notify-type update; it asks the
         // controller for the value at the fader panel's address.
         ControllerFacade.getInstance().sendGetValue(this.infoPanel.address);
      }

   }

   /**
    * Declares no methods; the drag code casts the delegate to ChannelStripPanel instead.
    */
   public interface StripDelegate {
   }
}
