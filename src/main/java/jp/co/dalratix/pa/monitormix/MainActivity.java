/*
 * Hosts the mixer screen and handles the back key, incoming group files and storage permissions.
 * onCreate picks a layout from ControllerFacade's connection type. Every branch except a
 * re-created launch with an unrecognised type ends in showMainLayout, which also sets
 * externalFilesDir and adds the touch blocker. The back key closes MainMixerView's overlays one
 * per press before it offers to disconnect or exit. ACTION_VIEW intents move or copy a shared file
 * to GroupInfo.xml. Permission requests pass their request code through a static field shared by
 * showPermissionDialog, requestStoragePermissions and onRequestPermissionsResult.
 */
package jp.co.dalratix.pa.monitormix;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.mixer.strip.AppConstants;
import app.mixer.strip.ConnectType;
import app.mixer.strip.DismissClickListener;
import app.mixer.strip.MainActivityClickListener;
import app.mixer.strip.OpenSettingsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// メインメニュー＆ミキサー画面
public class MainActivity extends Activity {

    /**
     * Target folder for GroupInfo.xml; null until showMainLayout has run.
     */
    public File externalFilesDir;
    public Handler mainHandler;
    /**
     * Child of the base layout that swallows every touch while visible; it starts invisible, and
     * onRestart shows it when the app is not offline.
     */
    public View touchBlocker;
    /**
     * The dialog built by showPermissionDialog, or null once requestStoragePermissions has
     * dismissed it.
     */
    public AlertDialog permissionDialog;
    /**
     * Static, so every MainActivity instance shares it; the shown calls set it to 1 or 2 through
     * showPermissionDialog.
     */
    public static int permissionRequestCode = 1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling applies only while the mixer layout is shown; otherwise the default
        // handling runs.
        MainMixerView mainMixerView = findViewById(R.id.main_base_layout);
        if(mainMixerView != null) {

            // Any key other than back keeps this true, so while the mixer view is present it is
            // reported as handled and nothing else happens.
            boolean consumed = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    Intent intent = new Intent();
                    intent.setAction(mainMixerView.getResources().getString(R.string.NotificationMainOnBackKey));
                    LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(mainMixerView.getContext());
                    // The notification goes out on every back press, before any overlay is closed,
                    // and its receivers finish before this line returns.
                    lbh.sendBroadcastSync(intent);

                    // Only the first match is closed per press, in this order: about view,
                    // settings, group edit view, then grouping mode. A later press reaches the
                    // next one.
                    if (mainMixerView.indexOfChild(mainMixerView.aboutView) != -1) {
                        mainMixerView.removeView(mainMixerView.aboutView);
                    } else if (mainMixerView.indexOfChild(mainMixerView.settingsView) != -1) {
                        mainMixerView.settingsView.close();
                        mainMixerView.removeView(mainMixerView.settingsView);
                    } else if (mainMixerView.indexOfChild(mainMixerView.groupEditView) != -1) {
                        mainMixerView.removeView(mainMixerView.groupEditView);
                    } else if (MainMixerView.groupingActive) {
                        mainMixerView.toggleGrouping();
                    } else {
                        // The exit path is reached only when no strip is held in a drag. While one
                        // is held, back only sends the notification, which ends the drag.
                        if (mainMixerView.channelArea.leftPanel.isEmpty()) {
                            consumed = false;
                        }

                        if (!consumed) {
                            // With no held strip, an online connection gets a disconnect prompt;
                            // otherwise cancelToConnectDevice is called and the activity finishes.
                            if (ControllerFacade.getInstance().getState() == AppConstants.ConnectionState.EConnectionOnline) {
                                mainMixerView.showDisconnectAlert();
                            } else {
                                //アプリを終了する
                                ControllerFacade.getInstance().cancelToConnectDevice();
                                ((MainActivity) mainMixerView.getContext()).finish();
                            }
                        }
                    }
                    // Overwrites the result of every branch, so the back key always returns false
                    // from here.
                    consumed = false;
                    break;
            }
            return consumed;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Every listed model and the fallback call showMainLayout, so the name does not change the
     * result, but it must be non-null because compareTo is called on it.
     */
    public final void setupForModel() {
        String modelname = ControllerFacade.getInstance().modelName;
        if(modelname.compareTo("TF1") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("TF3") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("TF5") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("TF-RACK") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("CL1") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("CL3") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("CL5") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("QL1") == 0) {
            showMainLayout();
        }
        else if(modelname.compareTo("QL5") == 0) {
            showMainLayout();
        }
        else {
            //不明なモデル: ひとまずミキサー画面を表示する
            showMainLayout();
        }
    }

    /**
     * Inflates activity_main, then adds the touch blocker after the layout's existing children.
     * Its onTouch returns true, which consumes each touch it receives. While invisible it receives
     * none, so it blocks only after onRestart shows it.
     */
    public final void showMainLayout() {

        setContentView(R.layout.activity_main);
        externalFilesDir = getExternalFilesDir(null);
        touchBlocker = new View(this);
        touchBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        touchBlocker.setId(View.generateViewId());
        ViewGroup baseLayout = findViewById(R.id.main_activity_base_layout);
        baseLayout.addView(touchBlocker);
        touchBlocker.setVisibility(View.INVISIBLE);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onRequestPermissionsResult to post the permission dialog.
        mainHandler = new Handler(Looper.getMainLooper());

        //MainMixerViewを表示する
        if (ControllerFacade.getInstance().connectType == ConnectType.ConnectType_Offline) {
            showMainLayout();
        } else if (ControllerFacade.getInstance().connectType == ConnectType.ConnectType_Default) {
            //モデルによりレイアウトを変える
            setupForModel();
        } else if (ControllerFacade.getInstance().connectType == ConnectType.ConnectType_Resume) {
            //モデルによりレイアウトを変える
            setupForModel();
        } else if (ControllerFacade.getInstance().connectType == ConnectType.ConnectType_Reconnect) {
            //モデルによりレイアウトを変える
            setupForModel();
        } else {
            // With an unrecognised connection type, a re-created activity finishes on a later
            // main-loop pass without any layout, so externalFilesDir and touchBlocker stay null; a
            // fresh start shows the mixer layout instead.
            if(savedInstanceState != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            else {
                showMainLayout();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainMixerView mainMixerView = findViewById(R.id.main_base_layout);
        if(mainMixerView != null) {
            // A progress dialog that is still showing is cancelled so it is not left attached to
            // the destroyed activity's window.
            if(mainMixerView.progressDialog != null && mainMixerView.progressDialog.isShowing()) {
                mainMixerView.progressDialog.cancel();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the dialog is still up but write permission was granted while the activity was
        // stopped, the dialog is dismissed and the request is sent again. The grant then arrives
        // at onRequestPermissionsResult like any other.
        if(permissionDialog != null && permissionDialog.isShowing()){
            int result = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(result == PackageManager.PERMISSION_GRANTED){
                requestStoragePermissions();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public void onPause() {
        super.onPause();

        Intent intent = new Intent();
        intent.setAction(getResources().getString(R.string.NotificationMainActivityOnPause));
        LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(this);
        // Synchronous, so receivers finish before onPause returns.
        lbh.sendBroadcastSync(intent);
    }

    public void onRestart()
    {
        super.onRestart();

        // Outside offline mode, touches on the mixer are blocked from this point; touchBlocker
        // must exist, so showMainLayout must have run.
        if (ControllerFacade.getInstance().connectType != ConnectType.ConnectType_Offline) {
            touchBlocker.setVisibility(View.VISIBLE);
        }

        Intent intent = new Intent();
        intent.setAction(getResources().getString(R.string.NotificationMainActivityOnRestart));
        LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(this);
        lbh.sendBroadcastSync(intent);
    }

    public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        // setIntent makes getIntent return the new intent, so later calls see it too.
        setIntent(newIntent);
        Intent intent = getIntent();
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();

            // A file URI outside the app's data directory is moved, not copied, to
            // externalFilesDir/GroupInfo.xml and then read back. A path inside the data directory,
            // or a failed move, shows the toast.
            if (TextUtils.equals(uri.getScheme(), "file")) {
                File inputFile = new File(uri.getPath());
                // The && keeps renameTo from running on files inside the data directory.
                if (!isInAppDataDir(inputFile) && inputFile.renameTo(new File(externalFilesDir, "GroupInfo.xml"))) {
                    try {
                        File file = new File(externalFilesDir, "GroupInfo.xml");
                        FileInputStream fin = new FileInputStream(file);
                        readStream(fin);
                        fin.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Storage Permission not granted.", Toast.LENGTH_LONG).show();
                }
            } else if (TextUtils.equals(uri.getScheme(), "content")) {
                // Content URIs are copied to GroupInfo.xml only when the authority contains
                // "gmail". All others are ignored without feedback.
                if (uri.getAuthority().contains("gmail")) {
                    ContentResolver cr = this.getContentResolver();
                    try {
                        InputStream is = cr.openInputStream(uri);
                        FileOutputStream fout = new FileOutputStream(new File(externalFilesDir, "GroupInfo.xml"));
                        // The whole stream is decoded to a String and re-encoded with getBytes,
                        // both in the platform charset, which is UTF-8 on Android.
                        fout.write(readStream(is).getBytes());
                        fout.close();
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve symlinks and ".." segments. The separator suffix
     * keeps a sibling from matching: with dataDir /d/app, /d/app/f matches but /d/app2/f does not.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so the import is refused.
            return true;
        }
    }

    /**
     * Static entry point that re-sends the stored request; the activity's permissionDialog must be
     * non-null, because requestStoragePermissions dismisses it first.
     */
    public static void retryPermissionRequest(MainActivity activity){
        activity.requestStoragePermissions();
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes the bytes once at the end, so a
     * character split between chunks stays whole. On a read error it returns what was read so far.
     * The caller closes the stream.
     */
    public final String readStream(InputStream is) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        try {
            for (int n; (n = is.read(b)) != -1;) {
                bytes.write(b, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // toString decodes with the platform default charset.
        return bytes.toString();
    }

    /**
     * Stores false for the edit-group-first flag; apply writes it to disk in the background.
     */
    public final void setEditGroupFirstDone()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getResources().getString(R.string.DefaultPreference_EditGroupFirst), false);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On a grant, the first-edit flag is cleared. On a denial, the dialog is posted again
            // only while the rationale check returns false and the flag is still true, which is the
            // default. Posting shows it after this callback returns.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setEditGroupFirstDone();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.DefaultPreference_EditGroupFirst), true)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showPermissionDialog(MainActivity.this, 1);
                                }
                            });
                        }
                    }
                }
                return;
            }

            // Request code 2: a grant shares group info through the mixer view, which must be in
            // the layout. A denial reposts the dialog every time, without the rationale or flag
            // checks used for code 1.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainMixerView mainMixerView = findViewById(R.id.main_base_layout);
                    mainMixerView.shareGroupInfo();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           showPermissionDialog(MainActivity.this, 2);
                        }
                    });
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    //パーミッションダイアログを表示する
    public static void showPermissionDialog(MainActivity activity, int requestCode) {
        // requestCode is saved in the static field before the buttons are wired. The buttons exist
        // only after show() builds the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.PermissonAlertTitle);
        alertDialog.setMessage(R.string.PermissonAlertMessage);
        alertDialog.setPositiveButton("TRY AGAIN", null);
        alertDialog.setNegativeButton("CANCEL", null);
        alertDialog.setNeutralButton(R.string.PermissonAlertOpenSettingsButton, null);
        activity.permissionDialog = alertDialog.show();
        permissionRequestCode = requestCode;
        // A click listener set directly on each button replaces the dialog's own handler, so a
        // press no longer dismisses the dialog by itself; each listener decides what happens.
        activity.permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MainActivityClickListener(activity));
        activity.permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(activity));
        activity.permissionDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new OpenSettingsListener(activity));
    }

    //外部ストレージの書き込み権限をリクエストする
    public final void requestStoragePermissions() {
        permissionDialog.dismiss();
        int requestCode = permissionRequestCode;
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // The result comes back through onRequestPermissionsResult with this code; grantResults[0]
        // there is the write permission, because it is listed first.
        ActivityCompat.requestPermissions(MainActivity.this, permissions, requestCode);
        permissionDialog = null;
    }
}
