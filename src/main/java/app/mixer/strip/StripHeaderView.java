/*
 * Builds the header above the channel strips: a vertical stack whose middle row holds a fader/pan
 * toggle icon, a hide button, an online icon, the scene name and number, a divider, and group and
 * settings icons. The constructor registers the view with ControllerFacade as a scene observer,
 * and the update callback writes into sceneInfo. onDetachedFromWindow undoes the registration and
 * releases the icons. The hide button's enabled state follows the HideOff and HideLevel
 * preferences that StripHideFilter also reads. Its image and the fader/pan image change only when
 * a caller uses the two setters.
 */
package app.mixer.strip;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import androidx.preference.PreferenceManager;

import app.helpers.ViewHelper;
import jp.co.dalratix.pa.monitormix.ControllerFacade;
import jp.co.dalratix.pa.monitormix.R;
import jp.co.dalratix.pa.monitormix.SceneObserverInterface;

public class StripHeaderView extends LinearLayout implements SceneObserverInterface {
    /**
     * Shows panIcon at start; setFaderPanImage swaps it to mixerIcon and back.
     */
    public ImageView faderPanView;
    public ImageView groupButton;
    public ImageView hideUnusedButton;
    public ImageView onlineView;
    public ImageView settingsButton;
    /**
     * panIcon and mixerIcon are recycled on detach, so neither can be drawn afterwards.
     */
    public Bitmap panIcon;
    public Bitmap mixerIcon;
    public Bitmap hideOnIcon;
    public Bitmap hideOffIcon;
    public SceneItemView sceneInfo;

    public StripHeaderView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);

        // Top Container Space:
        // ----------------------------------------
        Space topSpace = new Space(context);
        // The weights are space 1, icon bar 3 and space 1, all with zero heights, so the bar takes
        // 3/5 of the header height, for example 60 px of a 100 px header between two 20 px gaps.
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        topSpace.setLayoutParams(params);
        addView(topSpace);

        // Top Container (buttons):
        // ----------------------------------------
        LinearLayout iconBar = new LinearLayout(context);
        // Touches are not split across the buttons of the bar:
        iconBar.setMotionEventSplittingEnabled(false);
        iconBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, /* weight */ 3));
        iconBar.setOrientation(HORIZONTAL);
        addView(iconBar);

        // Bottom Container Space:
        // ----------------------------------------
        Space bottomSpace = new Space(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        bottomSpace.setLayoutParams(params);
        addView(bottomSpace);

        // Fader/Pan button:
        // ----------------------------------------
        panIcon = loadScaledBitmap(R.drawable.panicon2x, this);
        mixerIcon = loadScaledBitmap(R.drawable.mixericon2x, this);
        faderPanView = new ImageView(context);
        faderPanView.setImageBitmap(panIcon);
        faderPanView.setId(View.generateViewId());
        faderPanView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Weights in the bar total 300 (100, 20, 50, 90, 20, 20). Once the 2 px divider and all
        // margins are taken out, this icon gets a third of the width that remains.
        LinearLayout.LayoutParams fpParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        fpParams.weight = 100;
        faderPanView.setLayoutParams(fpParams);
        iconBar.addView(faderPanView);
        
        // Hide-unused-channels button:
        // ===================================
        hideOffIcon = loadScaledBitmap(R.drawable.hide_off2x, this);
        hideOnIcon = loadScaledBitmap(R.drawable.hide_on2x, this);
        hideUnusedButton = new ImageView(context);
        hideUnusedButton.setImageBitmap(hideOffIcon);
        hideUnusedButton.setId(View.generateViewId());
        hideUnusedButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams hideParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        hideParams.weight = 20;
        hideParams.leftMargin = ViewHelper.dpToPx(8, this);
        hideParams.rightMargin = ViewHelper.dpToPx(8, this);
        hideUnusedButton.setLayoutParams(hideParams);
        iconBar.addView(hideUnusedButton);

        // Online indicator:
        // ===================================
        Bitmap onlineIcon = loadScaledBitmap(R.drawable.online2x, this);
        onlineView = new ImageView(context);
        onlineView.setId(View.generateViewId());
        onlineView.setImageBitmap(onlineIcon);
        onlineView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ovParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        ovParams.weight = 50;
        onlineView.setLayoutParams(ovParams);
        iconBar.addView(onlineView);

        // Scene Info
        // ===================================
        sceneInfo = new SceneItemView(context);
        sceneInfo.setId(View.generateViewId());
        LinearLayout.LayoutParams sceneParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        sceneParams.weight = 90;
        sceneParams.leftMargin = ViewHelper.dpToPx(8, this);
        sceneInfo.setLayoutParams(sceneParams);
        iconBar.addView(sceneInfo);

        // Line
        // ===================================
        View lineView = new View(context);
        // The divider has a fixed 2 px width rather than a weight, so it keeps its thickness
        // whatever the bar width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = ViewHelper.dpToPx(16, this);
        layoutParams.rightMargin = ViewHelper.dpToPx(8, this);
        lineView.setLayoutParams(layoutParams);
        lineView.setBackgroundColor(Color.DKGRAY);
        iconBar.addView(lineView);

        // Group button:
        // ----------------------------------------
        Bitmap groupIcon = loadScaledBitmap(R.drawable.groupingicon2x, this);

        groupButton = new ImageView(context);
        groupButton.setId(View.generateViewId());
        groupButton.setImageBitmap(groupIcon);
        // Unlike the icons before it, this button and the settings button keep a wrapped height
        // and the default scale type instead of filling the bar with FIT_CENTER.
        LinearLayout.LayoutParams gbParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        gbParams.weight = 20;
        groupButton.setLayoutParams(gbParams);
        iconBar.addView(groupButton);

        // Settings button:
        // ----------------------------------------
        Bitmap settingsIcon = loadScaledBitmap(R.drawable.settingsicon2x, this);

        settingsButton = new ImageView(context);
        settingsButton.setId(View.generateViewId());
        settingsButton.setImageBitmap(settingsIcon);
        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        sbParams.weight = 20;
        settingsButton.setLayoutParams(sbParams);
        iconBar.addView(settingsButton);

        // Registration here is paired with the unregister in onDetachedFromWindow.
        // updateHideButton then runs once, after hideUnusedButton exists, so the button matches
        // the stored preferences.
        ControllerFacade.getInstance().registerSceneObserver(this);
        updateHideButton();
    }

    /**
     * Decodes the resource and, when the is_tablet dimension is above zero, returns a 1.6×
     * filtered copy, so a 50×40 image becomes 80×64. Otherwise it returns the decoded bitmap as it
     * is.
     */
    public static Bitmap loadScaledBitmap(int resource, View view) {
        Bitmap img = BitmapFactory.decodeResource(view.getResources(), resource);
        boolean isTablet = view.getResources().getDimension(R.dimen.is_tablet) > 0;
        if (isTablet) {
            Matrix matrix = new Matrix();
            matrix.postScale(1.6f, 1.6f);
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }
        return img;
    }

    /**
     * Enables the hide button at full opacity when either HideOff or HideLevel is true, each
     * defaulting to false. When both are false it first resets the image to off, then disables the
     * button and dims it to 60%, so it cannot stay shown as on.
     */
    public void updateHideButton() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean checkedOff = prefs.getBoolean("HideOff", false);
        if (checkedOff || prefs.getBoolean("HideLevel", false)) {
            hideUnusedButton.setEnabled(true);
            hideUnusedButton.setAlpha(1.0f);
        } else {
            setHideUnusedChannelsButtonOn(false);
            hideUnusedButton.setEnabled(false);
            hideUnusedButton.setAlpha(0.6f);
        }
    }

    public ImageView getFaderPanView() {
        return faderPanView;
    }
    public ImageView getGroupButton() { return groupButton; }
    public ImageView getHideUnusedChannelsView() { return hideUnusedButton; }

    public ImageView getOnlineView() { return onlineView; }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Scene callbacks stop before tear-down, so update no longer writes into this view.
        ControllerFacade.getInstance().unregisterSceneObserver(this);

        // release the bitmaps
        if(faderPanView != null)
            faderPanView.setImageDrawable(null);
        if(groupButton != null)
            groupButton.setImageDrawable(null);
        if(onlineView != null)
            onlineView.setImageDrawable(null);
        if(settingsButton != null)
            settingsButton.setImageDrawable(null);

        // The views that can show panIcon or mixerIcon were cleared above first, so no ImageView
        // is left pointing at a recycled bitmap when it next draws.
        if (panIcon != null) {
            panIcon.recycle();
        }
        if (mixerIcon != null) {
            mixerIcon.recycle();
        }
    }

    /**
     * true selects mixerIcon and false selects panIcon; only the image changes and nothing is
     * stored.
     */
    public void setFaderPanImage(boolean chMixer) {
        faderPanView.setImageBitmap(chMixer ? mixerIcon : panIcon);
    }

    /**
     * Changes only the picture and leaves the enabled state and the preferences untouched.
     * updateHideButton forces it off when both filters are disabled.
     */
    public void setHideUnusedChannelsButtonOn(boolean isOn) {
        hideUnusedButton.setImageBitmap(isOn ? hideOnIcon : hideOffIcon);
    }

    @Override
    public void update(final String sceneNo, final String sceneName) {
        // The name and then the number go straight to sceneInfo, with no null or empty check here.
        sceneInfo.setSceneName(sceneName);
        sceneInfo.setSceneNo(sceneNo);
    }

}
