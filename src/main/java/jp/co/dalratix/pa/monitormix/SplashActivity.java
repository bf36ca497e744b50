package jp.co.dalratix.pa.monitormix;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.mixer.strip.DismissDialogListener;
import app.mixer.strip.OpenSettingsListener;
import app.mixer.strip.PermissionClickListener;
import app.mixer.strip.SplashDismissListener;
import app.mixer.strip.SplashStarter;
import app.mixer.strip.XmlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A class that manages the splash screen.
 */
public class SplashActivity extends AppCompatActivity
{

    /** Handler for main thread processing */
    public Handler mainHandler;

    /** Request code used for the storage permission request */
    public static int permissionRequestCode = 1;

    /** A variable that holds the URI to start the application */
    public Uri pendingUri = null;

    /** Message dialog instance */
    public AlertDialog settingsDialog;
    /** OnCreate */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // For main thread
        this.mainHandler = new Handler(Looper.getMainLooper());

        XmlManager manager = new XmlManager(this);

        final String fileGroupInfoMgi =
                manager.context.getExternalFilesDir("") + "/GroupInfo.mgi";
        final String fileGroupInfoXml =
                manager.context.getExternalFilesDir("") + "/GroupInfo.xml";

        // Convert from .mgi format to .xml format
        File mgiFile = new File(fileGroupInfoMgi);
        if (mgiFile.exists())
        {
            // The rescan runs only if the rename succeeds. Otherwise the .mgi file stays and the
            // conversion is tried again on the next launch.
            if (mgiFile.renameTo(new File(fileGroupInfoXml)))
            {
                manager.scanGroupFiles();
            }
        }

        // Start the application from the URI if the application's startup process has never been executed.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            final Uri uri = intent.getData();
            if (uri != null) {
                // Content URIs are read through the ContentResolver without the storage permission
                // check. There is no return here, so execution falls through to the delayed start
                // below.
                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    // copy the file, then start the Connect activity directly
                    copyGroupInfoFromUri(uri);
                } else {
                    boolean needSetting = false;
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    // copy the file that was created in the OS standard menu to the application internal folder.
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

                        copyGroupInfoFromUri(uri);
                    } else {
                        // This static code outlives the instance and decides the branch in
                        // onRequestPermissionsResult: 2 means a URI is waiting in pendingUri to be
                        // copied once access is granted.
                        permissionRequestCode = 2;
                        // Request the permission directly unless a rationale should be shown or this is the first launch
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.DefaultPreference_LaunchFirst), true) )
                        {
                            requestStoragePermission(permissionRequestCode);
                        }
                        else
                        {
                            // Show the permissions explanation dialog
                            AlertDialog.Builder ab = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                            ab.setCancelable(false);
                            ab.setTitle(R.string.PermissonExplanationTitle);
                            ab.setMessage(R.string.PermissonExplanationMessage);
                            ab.setPositiveButton("OK", null);
                            ab.setNeutralButton(R.string.PermissonAlertOpenSettingsButton, null);

                            AlertDialog dialog = ab.show();
                            //  (Hide the setting button)
                            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DismissDialogListener(this, dialog));
                        }
                        // Set in both branches, so startup does not continue here. It continues
                        // from onRequestPermissionsResult or from the dialog's button listener.
                        needSetting = true;
                        pendingUri = uri;
                    }
                    if (!needSetting)
                    {
                        openConnectActivityDelayed();
                    }
                    // Save so that permission confirmation is not displayed when it is started from the next reopening
                    SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                    SharedPreferences.Editor edit = defaultPreference.edit();
                    // This is written false on every non-content URI launch, after the check above
                    // has read it. So the explanation dialog appears only on the first such
                    // launch, and later launches request the permission directly.
                    edit.putBoolean(getResources().getString(R.string.DefaultPreference_LaunchFirst), false);
                    edit.apply();
                    return;
                }
            }
            openConnectActivityDelayed();
        } else {
            // performed when recreating an activity killed by the OS.
            Intent intent = new Intent(this, SplashActivity.class);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SplashStarter(this,intent));
        }
    }

    /**
     * Request access rights to external storage
     * @param permissionRequestCode permission request code
     */
    public final void requestStoragePermission(int permissionRequestCode)
    {
        String[] permissions = new String[1];
        permissions[0] = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        // The user's answer arrives in onRequestPermissionsResult with this code.
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    /**
     * Start Connect activity with delay
     */
    public final void openConnectActivityDelayed()
    {
        final Intent connectActivityIntent = new Intent(this, ConnectActivity.class);

        // Add a delay effect for the appearance of the Splash screen
        final Handler handler = new Handler(Looper.getMainLooper());
        // The 1500 ms delay keeps the splash screen visible before the Connect activity opens.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Finishing right after the start keeps the splash screen off the back stack.
                SplashActivity.this.startActivity(connectActivityIntent);
                SplashActivity.this.finish();
                // Called after startActivity and finish so the fade applies to this transition.
                overridePendingTransition(R.anim.activity_close_enter_fade, R.anim.activity_close_exit_fade);
            }
        }, 1500L);
    }

    /**
     * Get callback for acceptance of permission
     * @param requestCode permission request code
     * @param permissions set of permissions
     * @param grantResults permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Code 1 proceeds whatever the grant result is.
        if (requestCode == 1) {
            openConnectActivityDelayed();
        } else if (requestCode == 2) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                copyGroupInfoFromUri(pendingUri);
                openConnectActivityDelayed();
                // Cleared only after the copy, so the URI is kept for another attempt while
                // permission is denied.
                pendingUri = null;
            }
            else
            {
                // Posted so the dialog is built after this callback has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSettingsDialog(SplashActivity.this);
                    }

                });
            }

        } else {
            // Unknown codes still proceed to the Connect activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            openConnectActivityDelayed();
        }
    }



    /**
     * Displays a dialog that takes you to the application's system settings page
     * @param activity Instance of the Activity
     */
    public static void showSettingsDialog(SplashActivity activity)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        ab.setCancelable(false);
        ab.setTitle(R.string.PermissonAlertTitle);
        ab.setMessage(R.string.PermissonAlertMessage);
        ab.setPositiveButton("TRY AGAIN", null);
        ab.setNegativeButton("CANCEL", null);
        ab.setNeutralButton(R.string.PermissonAlertOpenSettingsButton, null);

        activity.settingsDialog = ab.show();

        // Click handling is attached to the built dialog's buttons, since the builder's listeners
        // above are null.
        Button buttonPOSITIVE = activity.settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPOSITIVE.setOnClickListener(new PermissionClickListener(activity));
        Button buttonNEGATIVE = activity.settingsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNEGATIVE.setOnClickListener(new SplashDismissListener(activity));

        // Open settings button
        Button buttonNEUTRAL = activity.settingsDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        buttonNEUTRAL.setOnClickListener(new OpenSettingsListener(activity));
    }

    /**
     * Copies the Groupinfo file specified by URI to the internal folder
     * @param exportedModelXmlUri URI of the group info file to copy
     */
    public final void copyGroupInfoFromUri(Uri exportedModelXmlUri)
    {
        XmlManager   manager          = new XmlManager(this);
        // Starting at CopyFailure means a null URI, or an exception anywhere in the try block
        // (including scan or version check), ends in the CopyFailure branch. That branch deletes
        // GroupInfo.xml only once copyStarted shows it was opened for writing.
        XmlManager.FileCopyResult result            = XmlManager.FileCopyResult.CopyFailure;
        boolean copyStarted = false;

        if (exportedModelXmlUri != null)
        {
            // FileOutputStream truncates, so an existing GroupInfo.xml is replaced by the incoming
            // file.
            String fileGroupInfo = manager.context.getExternalFilesDir("") + "/GroupInfo.xml";
            try (InputStream in = manager.context.getContentResolver().openInputStream(exportedModelXmlUri);
                 FileOutputStream out = new FileOutputStream(fileGroupInfo))
            {
                copyStarted = true;
                int len;
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream. For example, a 10000-byte file is written as
                // 4096 + 4096 + 1808 bytes.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }

                // Scan group info file
                manager.scanGroupFiles();

                // File version check

                XmlManager.XmlResult checkResult = manager.checkFileVersion("GroupInfo.xml");
                if (checkResult == XmlManager.XmlResult.XMLError_OK) {
                    result = XmlManager.FileCopyResult.Success;
                } else {
                    // On CheckFailure the copied file is left on disk; only CopyFailure deletes
                    // it.
                    result = XmlManager.FileCopyResult.CheckFailure;
                }

            } catch (Exception ex) {
                // Output file copy exception
                Log.e("ModelXMLManager", "exception occurred during a file copy." + " getMessage : " + ex.getMessage());
            }
        }
        if (result == XmlManager.FileCopyResult.Success) {
            // Success
            Log.d("ConnectActivity", "file copy was successful.");
        } else if (result == XmlManager.FileCopyResult.CopyFailure) {
            // file copy fail
            Log.e("ConnectActivity", "file copy was failed.");
            // delete a file that failed to be copied
            String fileGroupInfo = manager.context.getExternalFilesDir("") + "/GroupInfo.xml";
            File copiedFile = new File(fileGroupInfo);
            if (copyStarted && !copiedFile.delete()) {
                Log.e("ConnectActivity", "file delete was failed.");
            }
        } else if (result == XmlManager.FileCopyResult.CheckFailure) {
            Log.e("ConnectActivity", "file check was failed.");
        }
    }
}
