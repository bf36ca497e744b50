/*
 * Builds and runs the mixer screen: a header, a channel split panel and an edit tool bar, plus a
 * group name editor, a settings view and an about view that are added and removed on demand. The
 * constructor wires the click handlers, registers a local broadcast receiver and registers this
 * view as a parameter observer on several device addresses; onDetachedFromWindow undoes both
 * registrations. Grouping edits go first to ControllerFacade and are then announced with a
 * synchronous local broadcast. The static flags are shared with other classes, reset by the
 * constructor, and animating is kept by the tool bar's animator callbacks. Device sync starts on
 * the first pre-draw pass.
 */
package jp.co.dalratix.pa.monitormix;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import app.helpers.TextHelper;
import app.mixer.strip.AboutView;
import app.mixer.strip.AppConstants;
import app.mixer.strip.BusType;
import app.mixer.strip.CancelConnectClickListener;
import app.mixer.strip.ChannelIcon;
import app.mixer.strip.ChannelStrip2;
import app.mixer.strip.ChannelType;
import app.mixer.strip.ConnectType;
import app.mixer.strip.EditToolBar;
import app.mixer.strip.GroupNameEditor;
import app.mixer.strip.GroupStrip;
import app.mixer.strip.LeftPositionComparator;
import app.mixer.strip.ParameterType;
import app.mixer.strip.ProgressDialog;
import app.mixer.strip.SettingsView;
import app.mixer.strip.SplitPanelLayout;
import app.mixer.strip.StripHeaderView;
import app.mixer.strip.StripType;
import app.mixer.strip.SyncType;
import app.mixer.strip.XmlManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens to the tool bar slide animation through the Animator callbacks at the end of the class,
 * and to device parameter changes through update.
 */
public class MainMixerView extends RelativeLayout implements Animator.AnimatorListener, ParamsObserverInterface {
	public StripHeaderView headerView;
	public SplitPanelLayout channelArea;
	public EditToolBar controlBar;
	/**
	 * Strips in the order they were selected; the selection broadcast adds and removes entries,
	 * and clearSelection deselects them and empties the list.
	 */
	public ArrayList<ChannelStrip2> selectedStrips;
	public GroupNameEditor groupEditView;
	public SettingsView settingsView;
    public AlertDialog wifiAlert;
	public AboutView aboutView;
    public ProgressDialog progressDialog;
	/**
	 * Handles every action added to the IntentFilter at the end of the constructor; it is
	 * unregistered in onDetachedFromWindow.
	 */
	public BroadcastReceiver stripReceiver;
	/**
	 * Set only by the all-strips-added broadcast; until then the progress cancel listener keeps
	 * reposting itself instead of closing the screen.
	 */
	public boolean ready = false;

	/**
	 * The observed parameter addresses are kept so that update can tell which one changed and
	 * onDetachedFromWindow can unregister the same ones.
	 */
	public String mixingModeAddress;
	/**
	 * One address per input channel, built from the channel count read at construction time.
	 */
	public ArrayList<String> mixMinusOwnerAddresses;
	public String passwordAddress;
	public String masterRoleAddress;
	public String masterPanLinkAddress;
	public String masterBusTypeAddress;

	/**
	 * Static state shared across the app; the constructor resets groupingActive, faderPanActive
	 * and animating for each new screen.
	 */
	public static boolean faderOperating;
	public static boolean hideUnusedChannels;
	public static boolean groupingActive = false;
	public static boolean faderPanActive = false;
	/**
	 * True while the tool bar slide runs (onAnimationStart to onAnimationEnd); several header and
	 * tool bar clicks return early while it is set.
	 */
	public static boolean animating = false;

	public static void setHideUnusedChannels(boolean hide) {
	    hideUnusedChannels = hide;
    }

    /**
     * @return the faderOperating
     */
    public static boolean getFaderOperating() {
        return faderOperating;
    }

    /**
     * @param faderOperating the faderOperating to set
     */
    public static void setFaderOperating(Boolean faderOperating) {
        // The argument is unboxed on assignment to the primitive field.
        MainMixerView.faderOperating = faderOperating;
    }

	public MainMixerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The same height sizes the header and offsets the channel area below it.
		final int toolBarHeight = (int) getResources().getDimension(R.dimen.tool_bar_height);
		groupingActive = false;
		faderPanActive = false;
		animating = false;
		selectedStrips = new ArrayList<>();
        setBackgroundColor(Color.BLACK);
		// With clipping off on this view and on channelArea, child strips can draw beyond their
		// parents' bounds.
		setClipChildren(false);
		setClipToPadding(false);

		headerView = new StripHeaderView(context);
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.height = toolBarHeight;
		p.addRule(ALIGN_PARENT_TOP, TRUE);
		headerView.setLayoutParams(p);
		addView(headerView);

		controlBar = new EditToolBar(context);
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Only a starting value: onLayout places the tool bar again on every layout pass.
		p.topMargin = getHeight();
		controlBar.setLayoutParams(p);
		addView(controlBar);

		channelArea = new SplitPanelLayout(context);
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.topMargin = toolBarHeight;
		p.addRule(ALIGN_PARENT_TOP, TRUE);
		channelArea.setLayoutParams(p);
		addView(channelArea);
		channelArea.setClipChildren(false);
		channelArea.setClipToPadding(false);

		// The editor, settings and about views are created here but only added by their buttons
		// and removed by their own done, cancel or back buttons.
		groupEditView = new GroupNameEditor(context);
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.addRule(ALIGN_PARENT_TOP, TRUE);
		groupEditView.setLayoutParams(p);

        settingsView = new SettingsView(context);
        p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.addRule(ALIGN_PARENT_TOP, TRUE);
        settingsView.setLayoutParams(p);

        aboutView = new AboutView(context);
        p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.addRule(ALIGN_PARENT_TOP, TRUE);
        aboutView.setLayoutParams(p);

		progressDialog = new ProgressDialog(context);
		// Cancelling the progress dialog blocks touches and then, once all strips are added, drops
		// the connection and finishes the activity.
		progressDialog.cancelListener = new ProgressDialog.CancelListener() {
			@Override
			public void onCancel() {
				((MainActivity) getContext()).touchBlocker.setVisibility(VISIBLE);
				if (!ready) {
					// Retries on the next message loop pass until ready turns true.
					post(new Runnable() {
						@Override
						public void run() {
							onCancel();
						}
					});
					return;
				}
				Log.d("MainView", "ProgressClose");
				ControllerFacade.getInstance().cancelToConnectDevice();
				((MainActivity) getContext()).finish();
			}
		};
        // The synchronizing progress is shown at once; it is cancelled by the
        // syncing-overlap-disappear broadcast or, offline, by the first pre-draw pass.
        progressDialog.showProgress(ProgressDialog.ProgressType.EProgressTypeSynchronizing, ControllerFacade.getInstance().unitName);
        progressDialog.show();

		headerView.getGroupButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Ignored while the tool bar is sliding, so the flag and the layout cannot get out
                // of step.
                if (animating) return;
                groupingActive = !groupingActive;
                setGroupingMode(groupingActive);
                // The first grouping asks for storage (code 1) until a grant clears EditGroupFirst.
                if (groupingActive && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getResources().getString(R.string.DefaultPreference_EditGroupFirst), true))
                    ActivityCompat.requestPermissions((MainActivity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			}
		});

		headerView.settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating) return;
                // Loads the stored values before the overlay is shown.
                settingsView.loadSettings();
                addView(settingsView);
            }
        });

        headerView.getFaderPanView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each click flips the shared flag and then applies it to the mixer view, the
                // master fader and the header image.
                if (animating) return;
				faderPanActive = !faderPanActive;
				setFaderPan(faderPanActive);
			}
		});

		headerView.getOnlineView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Online, asks for confirmation before disconnecting; otherwise it cancels the
				// pending connection and leaves at once.
				if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline)
	                notifyDisconnect(MainMixerView.this);
	            else{
                    ControllerFacade.getInstance().cancelToConnectDevice();
                    ((MainActivity) getContext()).finish();
                }

			}
		});

		headerView.getHideUnusedChannelsView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value is applied to the channel area before the header button image is
				// updated to match.
				hideUnusedChannels = !hideUnusedChannels;
				channelArea.applyHiddenTargets();
				headerView.setHideUnusedChannelsButtonOn(hideUnusedChannels);
			}
		});

        controlBar.doneButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
                if (animating) return;
				// Like the other tool bar buttons, this one does nothing while
				// channelArea.leftPanel reports that it is not empty.
				if (!channelArea.leftPanel.isEmpty())
					return;
                // Leaving grouping mode this way also clears the selection, tells the group faders
                // to recalculate and, online, saves the group info.
                toggleGrouping();
			}
        });

        controlBar.titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!channelArea.leftPanel.isEmpty())
					return;
				// Clicking the tool bar title drops the whole selection.
				clearSelection();
			}
		});

		controlBar.shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!channelArea.leftPanel.isEmpty())
					return;
				// Three outcomes: online without write access asks for it, online with it shares
				// the saved group XML, and anything else shows an alert that sending is not
				// available.
				Log.d("Main", "Send");
				// Without write access the share waits for the grant (code 2, see onRequestPermissionsResult).
				if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline
						&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions((MainActivity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
				} else if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {
					((MainMixerView) ((MainActivity) getContext()).findViewById(R.id.main_base_layout)).shareGroupInfo();
				} else {
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					TextHelper.configureDialog(b, false, R.string.sendClickedOnDemoPopupTitle, R.string.sendClickedOnDemoPopupMessage);
					b.setPositiveButton("OK", null);
					b.setCancelable(false);
					b.create().show();
				}
			}
		});
		// For GroupStrip movements

        controlBar.groupButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
				if (!channelArea.leftPanel.isEmpty())
					return;
        		// The target is the first selected GroupStrip; with none, it is the first selected
        		// strip and a new group gets named.
        		ChannelStrip2 parent = null;
				// With nothing selected there is no target, so the click does nothing.
				if (selectedStrips.size() <= 0) {
					return;
				}
        		for (ChannelStrip2 strip: selectedStrips) {
        			if (strip instanceof GroupStrip) {
        				parent = strip;
        				break;
					}
				}

				if (parent == null) {
					parent = selectedStrips.get(0);
				}
        		// Adding to an existing group: the other selected strips move into it in
        		// left-to-right screen order.
        		if (parent instanceof GroupStrip) {
        			GroupStrip parentStrip = (GroupStrip) parent;
        			Collections.sort(selectedStrips, new LeftPositionComparator(MainMixerView.this));

					ArrayList<Integer> groupingIdArray = new ArrayList<>();
					for (ChannelStrip2 strip: selectedStrips) {
						int groupingId = strip.stripIndex;
						// The target group's own id is left out of the ids to move.
						if (groupingId == parentStrip.stripIndex)
							continue;
						groupingIdArray.add(groupingId);
					}
                    // The id list is copied to an int array for the broadcast extra before
                    // clearSelection runs.
                    int[] groupIds = toIntArray(groupingIdArray);
					clearSelection();
					// The facade is updated before the synchronous broadcast, so receivers see the
					// moved strips.
					ControllerFacade.getInstance().moveStrips(groupingIdArray, parentStrip.stripIndex);
					Intent intent = new Intent();
					intent.setAction(getResources().getString(R.string.NotificationMoveToGroupStrip));
					intent.putExtra(getResources().getString(R.string.NotificationStripIdKey), parentStrip.stripIndex);
					intent.putExtra(getResources().getString(R.string.NotificationStripIdKeys), groupIds);
					LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
					localBroadcastHelper.sendBroadcastSync(intent);
        		} else{
        			// New group: the editor opens in grouping mode with the target strip's name,
        			// colour and icon as defaults.
        			groupEditView.jobType = GroupNameEditor.GroupingJobType.EGroupingJobTypeGrouping;
					String groupName;
					// The default name is the strip's category when it is non-null and non-empty;
					// otherwise it is the channel name.
					if(null != parent.stripController.getCategory()) {
						if (!parent.stripController.getCategory().equals("")) {
							groupName = parent.stripController.getCategory();
							Log.d("MainCate","GroupNameDefault:"+groupName);
						}else{
							groupName = parent.stripController.getChName();
							Log.d("MainChName","GroupNameDefault:"+groupName);
						}
					} else {
						groupName = parent.stripController.getChName();
						Log.d("MainChName","GroupNameDefault:"+groupName);
					}
                    groupEditView.setGroupName(groupName);
                    groupEditView.setChannelColor(parent.stripController.getChColor());
                    groupEditView.setChannelIcon(parent.stripController.getIcon());
        			addView(groupEditView);
        		}
        	}
        });

        controlBar.editButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
				if (!channelArea.leftPanel.isEmpty())
					return;
				// Editing uses the first selected GroupStrip; with none selected the click does
				// nothing.
				GroupStrip gStrip = null;
				for (ChannelStrip2 strip: selectedStrips) {
					if (strip instanceof GroupStrip) {
						gStrip = (GroupStrip) strip;
						break;
					}
				}
				if (gStrip == null)
        			return;
				// The editor is filled from the facade's stored strip info, not from the strip
				// view.
				ControllerFacade.StripInfo info = ControllerFacade.getInstance().getStripById(gStrip.stripIndex);
				groupEditView.setGroupName(info.name);
				groupEditView.setChannelColor(info.stripColor);
				groupEditView.setChannelIcon(info.iconType);
        		groupEditView.jobType = GroupNameEditor.GroupingJobType.EGroupingJobTypeEdit;
        		addView(groupEditView);
        	}
        });

        controlBar.ungroupButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// Ungrouping applies to the whole selection; see ungroupAll.
				MainMixerView.this.ungroupAll();
        	}
        });

        controlBar.resetButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Reset first asks for confirmation; only OK calls resetGroupStrips, and Cancel
        		// just closes the dialog.
        		final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        		b.setCancelable(false);
        		b.setTitle(R.string.groupResetAlertPopupTitle);
        		b.setMessage(R.string.groupResetAlertPopupMessage);
        		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
	        			resetGroupStrips(MainMixerView.this);
        			}
        		});
        		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
        		b.create().show();
        	}
        });

        controlBar.thirdDivider.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Clicking this divider drops the selection.
        		clearSelectionFor(MainMixerView.this);
        	}
        });


        groupEditView.doneButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The soft keyboard is hidden first because the editor's name field may still have
        		// focus.
        		InputMethodManager inMan = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		inMan.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		switch (groupEditView.jobType) {
        			case EGroupingJobTypeGrouping: {
        				// Sorting by screen position keeps the new group's member ids in
        				// left-to-right order.
        				Collections.sort(selectedStrips, new LeftPositionComparator(MainMixerView.this));
        				int minPosition = Integer.MAX_VALUE;
						ArrayList<Integer> groupIdArray = new ArrayList<>();
                        // Stays -1 when the leftmost selected strip is at index 0. Otherwise it
                        // becomes the id of the strip just before the selection. Example: strips
                        // at indexes 3 and 5 give minPosition 3, so the id of the strip at index 2 is
                        // passed to createGroup.
                        int groupId = -1;

        				for (ChannelStrip2 strip: selectedStrips) {
							int	groupingId = strip.stripIndex;
        				    int stripPosition;
							// A pending strip takes the position of its parent, so the parent's
							// index counts toward minPosition.
							if (strip.isSubStrip) {
                                stripPosition = ControllerFacade.getInstance().getStripIndexById(strip.parentRef.get().stripIndex);
							} else {
                                stripPosition = ControllerFacade.getInstance().getStripIndexById(groupingId);
                            }
							if (minPosition > stripPosition) {
								minPosition = stripPosition;
							}
							groupIdArray.add(groupingId);
						}
						// The selection starts at the first strip, so there is no strip before it
						// and groupId stays -1.
						if (minPosition != 0) {
							int position = minPosition - 1;
							ControllerFacade.StripInfo info = ControllerFacade.getInstance().getStripByIndex(position);
							groupId = info.stripInfoId;
						}
						// The selection is cleared only after all selected strip positions have
						// been read.
						clearSelection();

						String name = groupEditView.nameEdit.getText().toString();
                        ChannelIcon iconId = groupEditView.iconType;
						// groupId is reused: it goes in as the id of the strip before the
						// selection and comes back as the new group's id, which the broadcast then
						// carries.
						groupId = ControllerFacade.getInstance().createGroup(name, groupEditView.getSelectedColor(), iconId,
                                groupId, groupIdArray);
        				Intent intent = new Intent();
        				intent.setAction(getResources().getString(R.string.NotificationCreateGroupStrip));
        				intent.putExtra(getResources().getString(R.string.NotificationCreateGroupStripIdKey), groupId);
        				LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
        				localBroadcastHelper.sendBroadcastSync(intent);

        				break;
        			}
        			case EGroupingJobTypeEdit: {
        				Log.d("Main", "change");
        				// Edit mode changes the first selected GroupStrip; without one, no change
        				// is made and the editor is still closed below.
        				GroupStrip gStrip = null;
        				for (ChannelStrip2 strip: selectedStrips) {
        					if (strip instanceof GroupStrip) {
        						gStrip = (GroupStrip) strip;
        						break;
        					}
        				}
        				if (gStrip == null)
        					break;
						// The icon, colour and name are stored in the facade before the broadcast
						// tells views to refresh that strip.
						ControllerFacade.getInstance().setStripIconNo(gStrip.stripIndex, groupEditView.iconType);
						ControllerFacade.getInstance().setStripColor(gStrip.stripIndex, groupEditView.getSelectedColor());
						ControllerFacade.getInstance().setStripName(gStrip.stripIndex, groupEditView.nameEdit.getText().toString());
						Intent intent = new Intent();
        				intent.setAction(getResources().getString(R.string.NotificationEditGroupStripInfo));
        				intent.putExtra(getResources().getString(R.string.NotificationStripIdKey), gStrip.stripIndex);
        				LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
        				localBroadcastHelper.sendBroadcastSync(intent);
        				break;
        			}
        		}
        		// Runs after either case, so the editor always closes on done.
        		removeView(groupEditView);
        	}
        });
        groupEditView.cancelButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		InputMethodManager inMan = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        		inMan.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		removeView(groupEditView);
        	}
        });

        settingsView.getDoneButton().setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
                // Settings are saved before the header re-reads them through updateHideButton.
                settingsView.saveSettings();
                removeView(settingsView);
                headerView.updateHideButton();
                // A disabled hide button turns hiding off (its image already shows off) and shows
                // every strip again.
                if (!headerView.getHideUnusedChannelsView().isEnabled()) {
                    setHideUnusedChannels(false);
                    channelArea.applyHiddenTargets();
                }
        	}
		});

        settingsView.getSettingList().setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int clickPosition, long arg3) {
                // Only list position 6 opens the about view; clicks on other positions are ignored
                // here.
                switch (clickPosition) {
                    case 6:
                        addView(aboutView);
                        break;
                }
            }
        });

        aboutView.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(aboutView);
            }
        });

        stripReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		// Selection changes: the strip is looked up by id in the facade's strip list and
        		// the tool bar buttons are re-enabled for the new selection.
        		if (intent.getAction().equals(getResources().getString(R.string.NotificationSelectedStrip))) {
					int strip_id = intent.getIntExtra(getResources().getString(R.string.NotificationStripIdKey), -1);
					// Look the strip up, also among the children of group strips
					ChannelStrip2 strip = null;
					// A top-level strip matches by its own id; a GroupStrip is also searched for a
					// child with that id.
					for (ChannelStrip2 candidate : ControllerFacade.getInstance().channelStripArray) {
						strip = candidate;
						if (strip.stripIndex == strip_id) {
							break;
						}
						if (!(strip instanceof GroupStrip)) {
							continue;
						}
						ChannelStrip2 child = ((GroupStrip) strip).findStripById(strip_id);
						if (child != null) {
							strip = child;
							break;
						}
					}
					// The strip's own selection view decides whether this broadcast adds it to the
					// selection or removes it.
					if (strip.selectionView.selecting) {
						selectedStrips.add(strip);
					} else {
						selectedStrips.remove(strip);
					}

					// An empty selection turns the selection buttons off and skips the counting
					// below.
					if (selectedStrips.size() == 0) {
						controlBar.disableSelectionButtons();
						return;
					}
					// Counts the selected group strips, the plain strips, and the plain strips
					// that are sub strips inside a group.
					int gstrips = 0, noGroupStrips = 0, pendingStrips = 0;
					for (ChannelStrip2 tmpStrip : selectedStrips) {
						if (tmpStrip instanceof GroupStrip) {
							gstrips++;
						} else {
							noGroupStrips++;
							if (tmpStrip.isSubStrip) {
								pendingStrips++;
							}
						}
					}
					// Example: one group plus one plain strip enables ungroup, edit and group; two
					// groups enable only ungroup; a group alone enables ungroup and edit.
					if (gstrips != 0) { // If group strips are selected
						controlBar.setEnabledForUngroupButton(true);
						if (gstrips != 1) {
							controlBar.setEnabledForEditButton(false);
							controlBar.setEnabledForGroupButton(false);
						} else {
							controlBar.setEnabledForEditButton(true);
							if (noGroupStrips > 0) {
								controlBar.setEnabledForGroupButton(true);
							} else {
								controlBar.setEnabledForGroupButton(false);
							}
						}
					} else { // These are no group strips
						// Without groups, ungroup is enabled only if a sub strip is selected, edit
						// is always off and group is always on.
						if (pendingStrips > 0) {
							controlBar.setEnabledForUngroupButton(true);
						} else {
							controlBar.setEnabledForUngroupButton(false);
						}
						controlBar.setEnabledForEditButton(false);
						controlBar.setEnabledForGroupButton(true);
					}

        		} else if (intent.getAction().equals(getResources().getString(R.string.NotificationClearAllSelections))) {
        			// Every selected strip is deselected here before clearSelection empties the
        			// list.
        			for (ChannelStrip2 s : selectedStrips) {
        				s.setSelect(false);
        			}
        			clearSelection();
        		} else if (intent.getAction().equals(getResources().getString(R.string.NotificationDidChangePassword))) {
					MainMixerView.notifyPasswordChanged(MainMixerView.this);
				} else if (intent.getAction().equals(getResources().getString(R.string.NotificationDidChangeToSurround))) {
					MainMixerView.notifyChangedToSurround(MainMixerView.this);
				} else if (intent.getAction().equals(getResources().getString(R.string.NotificationDidChangeBusRole))) {
					MainMixerView.notifyBusRoleChanged(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationDidFailToGetBusInformation))) {
                    MainMixerView.showBusRoleIncorrectAlert(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationPanLinkIsOn))) {
                    MainMixerView.showPanLinkAlert(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationBusTypeFixedSendLevel))) {
                    MainMixerView.showBusTypeFixedAlert(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationBusTypeMixMinusSendLevel))) {
                    MainMixerView.showMixMinusSendLevelAlert(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationBusTypeMixMinusSendOn))) {
                    MainMixerView.showMixMinusSendOnAlert(MainMixerView.this);
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationSyncingOverlapAppear))) {
                    // The extra is used as an index into ProgressDialog.ProgressType.values().
                    final int syncingType = intent.getIntExtra(getResources().getString(R.string.NotificationSyncingTypeKey), -1);
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	// The same progress type already on screen is left as it is, so the
                        	// dialog is not restarted.
                        	if (progressDialog.progressType.ordinal() == syncingType) {
                        		return;
                            }
                            // The dialog is only swapped while the activity is still alive.
                            if (!((MainActivity) getContext()).isDestroyed()) {
                                progressDialog.cancel();
                                ProgressDialog.ProgressType progressType = ProgressDialog.ProgressType.values()[syncingType];
                                progressDialog.showProgress(progressType, ControllerFacade.getInstance().unitName);
                                progressDialog.show();
                            }
                        }
                    });
                } else if (intent.getAction().equals(getResources().getString(R.string.NotificationSyncingOverlapDisappear))) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                                Log.d("MainView", "syncingOverlapDisappear");
                            }
                            ((MainActivity) getContext()).touchBlocker.setVisibility(INVISIBLE);
                        }
					});
                } else if (intent.getAction().equals(getResources().getString(R.string.ApplicationWillEnterForegroundNotification))) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // Wi-Fi counts as usable only when it is enabled and the supplicant
                            // state is COMPLETED.
                            boolean isOk = wifiManager.isWifiEnabled()
                                    && wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;

                            // The alert appears only while the connection is online; any wifi
                            // alert still showing is cancelled first, so only one stays on screen.
                            if (!isOk && ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {
                                if (wifiAlert != null && wifiAlert.isShowing()) {
                                    wifiAlert.cancel();
                                    wifiAlert = null;
                                }

                                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                                TextHelper.configureDialog(b, false, R.string.wifiNotAvailablePopupTitle,
                                        R.string.wifiNotAvailablePopupMessage);

                                b.setPositiveButton("OK", null);
                                wifiAlert = b.create();
                                wifiAlert.show();
                            }
                        }
                    });
                } else if(intent.getAction().equals(getResources().getString(R.string.NortificationAddedAllStrip))) {
                    // Lets the progress cancel listener stop reposting and proceed.
                    ready = true;
                } else if(intent.getAction().equals(getResources().getString(R.string.NotificationCloseMainMixerView))) {
                    ControllerFacade.getInstance().cancelToConnectDevice();
                    ((MainActivity) getContext()).finish();
                }
            }
        };

		// Setup observer for parameters
		ControllerFacade cf = ControllerFacade.getInstance();
		// Each address is built from a parameter type, a channel type and a channel index, and
		// registering routes its changes to update.
		masterRoleAddress = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterRole, ChannelType.EChannelTypeMaster, 0);
		cf.registerParameterObserver(masterRoleAddress, this);

		masterBusTypeAddress = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterBusType, ChannelType.EChannelTypeMaster, 0);
		cf.registerParameterObserver(masterBusTypeAddress, this);

		masterPanLinkAddress = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterPanLink, ChannelType.EChannelTypeMaster, 0);
		cf.registerParameterObserver(masterPanLinkAddress, this);

		mixingModeAddress = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeMixingMode, ChannelType.EChannelTypeNetWork, 0);
		cf.registerParameterObserver(mixingModeAddress, this);

		passwordAddress = cf.parameterAddressWithParameterType(ParameterType.ParameterTypePassword, ChannelType.EChannelTypeNetWork, 0);
		cf.registerParameterObserver(passwordAddress, this);

		mixMinusOwnerAddresses = new ArrayList<>();
		int maxChannels = ControllerFacade.getInstance().getChannelInformation().channelCount;
		// One mix-minus owner address is registered per input channel, from 0 up to channelCount
		// minus one.
		for (int i = 0; i < maxChannels; i++) {
			String address = cf.parameterAddressWithParameterType(ParameterType.ParameterTypeMasterMixMinusOwnerInputChannel, ChannelType.EChannelTypeMaster, i);
			cf.registerParameterObserver(address, this);
			mixMinusOwnerAddresses.add(address);
		}

        // Every action checked in stripReceiver must be listed here, or the receiver never gets
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getResources().getString(R.string.NotificationSelectedStrip));
        filter.addAction(getResources().getString(R.string.NotificationClearAllSelections));
        filter.addAction(getResources().getString(R.string.NotificationDidChangeBusRole));
        filter.addAction(getResources().getString(R.string.NotificationDidFailToGetBusInformation));
        filter.addAction(getResources().getString(R.string.NotificationDidChangeToSurround));
        filter.addAction(getResources().getString(R.string.NotificationDidChangePassword));
        filter.addAction(getResources().getString(R.string.NotificationPanLinkIsOn));
        filter.addAction(getResources().getString(R.string.NotificationBusTypeFixedSendLevel));
        filter.addAction(getResources().getString(R.string.NotificationBusTypeMixMinusSendLevel));
        filter.addAction(getResources().getString(R.string.NotificationBusTypeMixMinusSendOn));
        filter.addAction(getResources().getString(R.string.NotificationSyncingOverlapAppear));
        filter.addAction(getResources().getString(R.string.NotificationSyncingOverlapDisappear));
        filter.addAction(getResources().getString(R.string.NortificationAddedAllStrip));
        filter.addAction(getResources().getString(R.string.NotificationCloseMainMixerView));
        filter.addAction(getResources().getString(R.string.ApplicationWillEnterForegroundNotification));
        // A local receiver only gets broadcasts sent inside this app through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stripReceiver, filter);
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removing itself first makes this run on the first pre-draw pass only.
				getViewTreeObserver().removeOnPreDrawListener(this);
				Log.d("MainView", "onPreDraw");
                // The sync type is set before the sync starts.
                ControllerFacade.getInstance().syncingType = SyncType.SyncingType_DeviceConnect;
                ControllerFacade.getInstance().startSyncWithDevice();
                ControllerFacade.getInstance().ssCurrent();
                MainMixerView v = findViewById(R.id.main_base_layout);
                // Offline, there is no device sync to close the progress dialog, so the header is
                // set to offline with fixed scene labels and the dialog is cancelled here.
                if(ControllerFacade.getInstance().connectType == ConnectType.ConnectType_Offline){
                    Bitmap bitmap = StripHeaderView.loadScaledBitmap(R.drawable.offline2x, v.headerView);
                    v.headerView.onlineView.setImageBitmap(bitmap);
                    v.headerView.sceneInfo.setSceneNo("A00");
                    v.headerView.sceneInfo.setSceneName("Initial Data");

                    v.progressDialog.cancel();
                }
				// Returning false cancels this one drawing pass; a later pass draws normally.
				return false;
			}
		});
	}

	/**
	 * Copies the boxed list into a primitive array, keeping the order; an empty list gives an
	 * empty array.
	 */
	public static int[] toIntArray(List<Integer> list){
		int[] ret = new int[list.size()];
		for(int i = 0;i < ret.length;i++)
			ret[i] = list.get(i);
		return ret;

	}

	/**
	 * Expands or collapses the left panel, refreshes the strips and slides the tool bar over 500
	 * ms; the strips get the final mode in onAnimationEnd.
	 */
	public void setGroupingMode(Boolean active) {
		groupingActive = active;
		channelArea.expanded = active;
		channelArea.leftPanel.mixerView.refreshStrips(active);
		channelArea.setLeftPanelWidth(true);
		channelArea.setRightPanelTranslation(true);
		controlBar.animate().setDuration(500);
		controlBar.animate().setListener(this);
		float translationY;
		// Active moves the bar up to the header's top so it covers the header; inactive moves it
		// down to the channel area's bottom, out of view.
		if (active) {
			translationY = headerView.getTop();
		} else {
			translationY = channelArea.getBottom();
		}
		controlBar.animate().y(translationY);
	}

	/**
	 * Online, the strip info is cleared and rebuilt for the model; offline, a set of strips
	 * without groups is created, and in both cases a synchronous broadcast with the group reset
	 * key set to 1 follows.
	 */
	public static void resetGroupStrips(MainMixerView me){
	    // The selection is cleared first because the strip set is rebuilt right after.
	    me.clearSelection();
	    if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {
            ControllerFacade.getInstance().clearStripInfo();
            ControllerFacade.getInstance().adjustStripForModel();
        } else
			ControllerFacade.getInstance().createNoGroupStrips();

        Intent intent = new Intent();
        intent.setAction(me.getResources().getString(R.string.NotificationChannelStripSynchronize));
        intent.putExtra(me.getResources().getString(R.string.NotificationGroupResetKey), 1);
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(me.getContext());
        localBroadcastHelper.sendBroadcastSync(intent);
	}


	/**
	 * The strips are deselected before the list is emptied, and then the selection buttons are
	 * turned off.
	 */
	public final void clearSelection() {
		for (ChannelStrip2 s : selectedStrips) {
			s.setSelect(false);
		}
		selectedStrips.clear();
		controlBar.disableSelectionButtons();
    }

    public void shareGroupInfo() {

        XmlManager xmlManager = new XmlManager(getContext());

        // When saving fails, the method returns without showing anything.
        if (xmlManager.saveGroupInfo() != XmlManager.XmlResult.XMLError_OK) {
            return;
        }

        // Offer the saved file to Gmail or Bluetooth
        final MainActivity currentActivity = (MainActivity) this.getContext();
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.setType("text/xml");
        PackageManager pm = currentActivity.getPackageManager();
        // Lists the activities that can handle an ACTION_SEND of text/xml and keeps only the two
        // listed packages.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(email, 0);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals("com.google.android.gm") || packageName.equals("com.android.bluetooth")) {
                Intent targetedShareIntent = new Intent();
                targetedShareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                targetedShareIntent.setAction(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/xml");
                targetedShareIntent.setPackage(packageName.toLowerCase());
                // Each target gets a content URI from the FileProvider for GroupInfo.xml in the
                // activity's external files folder.
                File f = new File(currentActivity.externalFilesDir, "GroupInfo.xml");
                Uri uri = FileProvider.getUriForFile(currentActivity, "jp.co.dalratix.pa.monitormix.fileprovider", f);
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                targetedShareIntents.add(targetedShareIntent);
            }
        }
        // The first match becomes the chooser's main intent and the second one an initial intent;
        // with no match, nothing is started.
        if (targetedShareIntents.size() > 0) {
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share via");
            if (targetedShareIntents.size() > 0)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{targetedShareIntents.get(0)});
            currentActivity.startActivity(chooserIntent);
        }
    }

    /**
     * Applies the flag to the mixer view, the master fader and the header image, in that order.
     */
    public void setFaderPan(Boolean active) {
        channelArea.leftPanel.mixerView.setFaderPanActive(active);
        channelArea.rightPanel.masterFader.updateVisibility(active);
        headerView.setFaderPanImage(active);
    }
    /**
     * The static helpers below take the view as an argument and pass the call on to its instance
     * method.
     */
    public static void clearSelectionFor(MainMixerView me) {
        me.clearSelection();
    }

    public static void notifyPasswordChanged(MainMixerView me) {
        me.showPasswordChangedAlert();
    }

    public static void notifyChangedToSurround(MainMixerView me) {
        me.showSurroundChangedAlert();
    }

    public static void notifyBusRoleChanged(MainMixerView me) {
        me.showBusRoleChangedAlert();
    }

    public static void notifyDisconnect(MainMixerView me) {
        me.showDisconnectAlert();
    }

    /**
     * The OK button uses CancelConnectClickListener for this view, and the dialog cannot be
     * dismissed any other way.
     */
    public static void showBusRoleIncorrectAlert(MainMixerView me) {
        AlertDialog.Builder b = new AlertDialog.Builder(me.getContext());
        b.setCancelable(false);
        b.setTitle(R.string.busRoleIncorrectPopupTitle);
        b.setMessage(R.string.busRoleIncorrectPopupMessage);
        b.setPositiveButton("OK", new CancelConnectClickListener(me));
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * The pan link and bus type alerts below only inform: OK just closes them.
     */
    public static void showPanLinkAlert(MainMixerView me) {
        AlertDialog.Builder b = new AlertDialog.Builder(me.getContext());
        TextHelper.configureDialog(b, false, R.string.panLinkAlertPopupTitle, R.string.panLinkAlertPopupMessage);
        b.setPositiveButton("OK", null);
        b.setCancelable(false);
        b.create().show();
    }

    public static void showBusTypeFixedAlert(MainMixerView me) {
		AlertDialog.Builder b = new AlertDialog.Builder(me.getContext());
		TextHelper.configureDialog(b, false, R.string.busTypeFixedAlertPopupTitle, R.string.busTypeFixedAlertPopupMessage);
		b.setPositiveButton("OK", null);
		b.setCancelable(false);
		b.create().show();
    }

    public static void showMixMinusSendLevelAlert(MainMixerView me) {
        AlertDialog.Builder b = new AlertDialog.Builder(me.getContext());
        TextHelper.configureDialog(b, false, R.string.busTypeMixMinusSendLevelAlertPopupTitle, R.string.busTypeMixMinusSendLevelAlertPopupMessage);
        b.setPositiveButton("OK", null);
        b.setCancelable(false);
        b.create().show();
    }

    public static void showMixMinusSendOnAlert(MainMixerView me) {
        AlertDialog.Builder b = new AlertDialog.Builder(me.getContext());
        TextHelper.configureDialog(b, false, R.string.busTypeMixMinusSendOnAlertPopupTitle, R.string.busTypeMixMinusSendOnAlertPopupMessage);
        b.setPositiveButton("OK", null);
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * The bus role, password and surround alerts can only be closed with OK, which cancels the
     * connection and finishes the activity.
     */
    public final void showBusRoleChangedAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setCancelable(false);
        b.setTitle(R.string.busRoleChangedPopupTitle);
        b.setMessage(R.string.busRoleChangedPopupMessage);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ControllerFacade.getInstance().cancelToConnectDevice();
                ((MainActivity) getContext()).finish();
            }
        });
        b.setCancelable(false);
        b.create().show();
    }
    public final void showPasswordChangedAlert() {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setCancelable(false);
		b.setTitle(R.string.passwordChangedPopupTitle);
		b.setMessage(R.string.passwordChangedPopupMessage);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ControllerFacade.getInstance().cancelToConnectDevice();
				((MainActivity) getContext()).finish();
			}
		});
		b.setCancelable(false);
		b.create().show();
	}

	/**
	 * Uses the surround title with the bus role changed message.
	 */
	public final void showSurroundChangedAlert() {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setCancelable(false);
		b.setTitle(R.string.busRoleChangedToSurroundTitle);
		b.setMessage(R.string.busRoleChangedPopupMessage);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ControllerFacade.getInstance().cancelToConnectDevice();
				((MainActivity) getContext()).finish();
			}
		});
		b.setCancelable(false);
		b.create().show();
	}

    /**
     * OK disconnects and finishes the activity; Cancel only closes the dialog.
     */
    public final void showDisconnectAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setCancelable(false);
        b.setTitle(R.string.disconnectPopupTitle);
        b.setMessage(R.string.disconnectPopupMessage);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ControllerFacade.getInstance().cancelToConnectDevice();
                ((MainActivity) getContext()).finish();
            }
        });
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
        b.create().show();
    }

    /**
     * Flips grouping mode, clears the selection, tells the group faders to recalculate and,
     * online, saves the group info; the save result is not checked.
     */
    public final void toggleGrouping(){
		groupingActive = !groupingActive;
		setGroupingMode(groupingActive);
		clearSelection();

		// notify the group faders to recalculate
		Intent intent = new Intent();
		intent.setAction(getResources().getString(R.string.NotificationRecalcGroupFader));
		LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
		localBroadcastHelper.sendBroadcastSync(intent);

		if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {
			XmlManager xmlManager = new XmlManager(getContext());

			xmlManager.saveGroupInfo();
		}
	}

    private void ungroupAll(){
        // Does nothing while channelArea.leftPanel reports that it is not empty.
        if(!channelArea.leftPanel.isEmpty())
            return;

        Log.d("Main", "Ungroup");
        ArrayList<Integer> stripIdArray = new ArrayList<>();

        // First pass: the ids of all selected group strips.
        for (ChannelStrip2 strip : selectedStrips) {
            int stripId = strip.stripIndex;
			if(strip instanceof GroupStrip)
				stripIdArray.add(stripId);
        }

        // Second pass: selected sub strips whose parent group is not already in the list; strips
        // without parentRef are skipped. Example: group 10, its child 11 and a child 21 of group
        // 20 give [10, 21].
        for(ChannelStrip2 strip : selectedStrips) {
            int stripId = strip.stripIndex;
			if (strip instanceof GroupStrip) {
				;
			} else if(strip.parentRef == null) {
				continue;
			}
			else if (stripIdArray.contains(strip.parentRef.get().stripIndex))
				continue;
			else
				stripIdArray.add(stripId);
		}

		// The selection is cleared before the facade removes groups.
		clearSelection();

		ArrayList<Integer> childIdArray = new ArrayList<>();
		// Only the ids the facade does not list as group strips go into the broadcast; [10, 21]
		// gives [21].
		for (int stripId: stripIdArray) {
			if (ControllerFacade.getInstance().getStripById(stripId).stripType != StripType.EStripTypeGroup) {
				childIdArray.add(stripId);
			}
		}

		int[] childIds = toIntArray(childIdArray);
		// childIdArray is built before removeGroups is called with every collected id.
		ControllerFacade.getInstance().removeGroups(stripIdArray);

        Intent intent = new Intent();
        intent.setAction(getResources().getString(R.string.NotificationUngroupStrip));
        intent.putExtra(getResources().getString(R.string.NotificationStripIdKeys), childIds);
        LocalBroadcastManager localBroadcastHelper = LocalBroadcastManager.getInstance(getContext());
        localBroadcastHelper.sendBroadcastSync(intent);
    }

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Undoes the constructor's receiver and observer registrations with the same stored
		// addresses.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stripReceiver);
		// Unregister from observers
		ControllerFacade cf = ControllerFacade.getInstance();
		cf.unregisterParameterObserver(masterRoleAddress, this);
		cf.unregisterParameterObserver(masterBusTypeAddress, this);
		cf.unregisterParameterObserver(masterPanLinkAddress, this);
		cf.unregisterParameterObserver(passwordAddress, this);
		cf.unregisterParameterObserver(mixingModeAddress, this);
		for (String address: mixMinusOwnerAddresses) {
			cf.unregisterParameterObserver(address, this);
		}

	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Lays the tool bar out with its top at the channel area's bottom on every pass; the slide
		// in setGroupingMode sets y through translation, so the animated position holds across
		// layouts.
		controlBar.layout(0, channelArea.getBottom(), getWidth(), channelArea.getBottom() + headerView.getHeight() + channelArea.getHeight());
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		animating = false;
		// Applies the final grouping state to all strips only after the tool bar has finished
		// sliding.
		channelArea.leftPanel.mixerView.applyToAllStrips(groupingActive);
	}

	@Override
	public void onAnimationStart(Animator animation) {
		animating = true;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void update(String address, int value, String string_value, int index) {
		// Routes each change by address; the mix-minus owner addresses match no branch here.
		if(address.equals(masterPanLinkAddress)){
			// A value of 1 turns pan link on and any other value turns it off.
			ControllerFacade.getInstance().setPanlink(value == 1);
		} else if (address.equals(masterRoleAddress)) {
            String busRole = ControllerFacade.getInstance().getBusRole();
            // If the reported role matches the facade's bus role, the fader pan button is shown
            // only for StereoL or StereoR; a role containing "Surr" gives the surround alert, and
            // any other role the bus role alert.
            if (busRole.equals(string_value)) {
                if (busRole.equals("StereoL") || busRole.equals("StereoR")) {
                    headerView.getFaderPanView().setVisibility(VISIBLE);
                } else {
                    headerView.getFaderPanView().setVisibility(INVISIBLE);
                }
            } else if (string_value.contains("Surr")) {
                showSurroundChangedAlert();
            } else
                showBusRoleChangedAlert();
        } else if (address.equals(mixingModeAddress)) {
			// Connected to RivagePM in surround mode, matrix buses 0 to 3 give the surround alert.
			if(ControllerFacade.getInstance().isConnectedRivagePM() && ControllerFacade.getInstance().isSurroundMode()){
				ControllerFacade.BusInfo busInfo = ControllerFacade.getInstance().getBusData(ControllerFacade.getInstance().busNo);

				if(busInfo.busType == BusType.BusTypeMatrix && 0 <= busInfo.busNo && busInfo.busNo <= 3)
					showSurroundChangedAlert();
			}

			// Outside surround mode, a mixing mode change needs no further check.
			if(!ControllerFacade.getInstance().isSurroundMode())
				return;

			ControllerFacade.BusInfo busInfo = ControllerFacade.getInstance().getBusData(ControllerFacade.getInstance().busNo);

			if(busInfo.busType != BusType.BusTypeMix)
				return;

			// In surround mode, mix buses 0 to 11 give the surround alert; because a bus has one
			// type, at most one of the two checks shows an alert.
			if(0 <= busInfo.busNo && busInfo.busNo <= 11)
				showSurroundChangedAlert();
			return;
        } else if (address.equals(passwordAddress)) {
			// If the changed password isn't yours, then show an alert
			if (!ControllerFacade.getInstance().checkConvertedPassword(string_value)) {
				showPasswordChangedAlert();
			}
		} else if (address.equals(masterBusTypeAddress)) {
			// The facade's bus type is stored first, so the fixed and mix-minus checks read the
			// new value.
			ControllerFacade.getInstance().setBusType(string_value);
			// With a fixed or mix-minus bus type and fader pan off, the view is left alone; in
			// every other case setFaderPan reapplies the current flag.
			if (ControllerFacade.getInstance().isBusTypeFixed()) {
                if (!faderPanActive) return;
            } else if (ControllerFacade.getInstance().isBusTypeMixMinus()) {
                if (!faderPanActive) return;
            }
            setFaderPan(faderPanActive);
		}
	}
}
