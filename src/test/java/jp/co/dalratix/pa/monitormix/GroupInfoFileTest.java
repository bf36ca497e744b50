/*
 * Checks how the group layout file GroupInfo.xml in the app's external files directory is written,
 * shared, imported and validated. Each test drives real activities through MixerScreens and reads
 * the file back from disk. Imports come in as VIEW intents to SplashActivity or MainActivity,
 * carrying either content URIs registered on the shadow resolver or file URIs to temp files.
 * Permission flows are played by calling onRequestPermissionsResult by hand with -1 (denied) or 0
 * (granted) per permission. started() and askedSince() then read what the activity launched or
 * requested in response, and tearDown closes the MixerScreens after every test.
 */
package jp.co.dalratix.pa.monitormix;

import static jp.co.dalratix.pa.monitormix.GroupingTest.ch;
import static jp.co.dalratix.pa.monitormix.GroupingTest.edit;
import static jp.co.dalratix.pa.monitormix.GroupingTest.order;
import static jp.co.dalratix.pa.monitormix.GroupingTest.tap;
import static jp.co.dalratix.pa.monitormix.MixerScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.mixer.strip.ChannelIcon;
import app.mixer.strip.StripColor;
import app.mixer.strip.XmlManager;

/** GroupInfo.xml: saved by Done and Share, imported by SplashActivity and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoFileTest {
    /**
     * Passed back as the permissions array of onRequestPermissionsResult and granted on the shadow
     * application, write first, then read.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    final MixerScreens m = new MixerScreens();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one path the app saves to and imports into; tests read it to tell whether a save or a
     * copy took place.
     */
    final File groupInfo = new File(app.getExternalFilesDir(""), "GroupInfo.xml");

    @After
    public void tearDown() {
        m.close();
    }

    /** A group file: group "Imp" of channels 6 and 2 (0-based 5, 1), Green, icon A.Guitar; then channel 1. */
    static String xml(String version) {
        // Builds a whole group file in which only FileVersion varies, so the version checks and
        // the import tests share one body; the group's icon number is the ordinal of the icon type
        // of ChannelIcon.aguitar.
        return "<?xml version='1.0' encoding='UTF-8' ?><GroupInfoXML><FileVersion>" + version + "</FileVersion><Model>TF5</Model>"
                + "<GroupInfo><GroupStrip>" + strip(5) + strip(1) + "<StripName>Imp</StripName><StripColor>7</StripColor>"
                + "<StripInstIconNo>" + ChannelIcon.aguitar.iconType.ordinal() + "</StripInstIconNo></GroupStrip>" + strip(0)
                + "</GroupInfo></GroupInfoXML>";
    }

    static String strip(int ch) {
        // One strip element for a 0-based channel; StripID counts from 1, so strip(5) yields
        // ChannelNo 5 and StripID CH6.
        return "<Strip><ChannelNo>" + ch + "</ChannelNo><ChannelType>0</ChannelType><StripID>CH" + (ch + 1)
                + "</StripID><StereoStrip>false</StereoStrip></Strip>";
    }

    /**
     * Reads with the platform default charset, matching the encoding write uses below.
     */
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    static File write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    ActivityController<SplashActivity> splash(Uri uri) {
        // A null uri builds the splash with no intent, which is a plain launch with nothing to
        // import.
        return Robolectric.buildActivity(SplashActivity.class, uri == null ? null : new Intent(Intent.ACTION_VIEW, uri)).setup();
    }

    /** The next activity started, past the system's permission screens. */
    static Intent started(ShadowActivity sa) {
        Intent i;
        // Permission requests also show up as started activities, so they are skipped; the result
        // is null once no other activity was started.
        do i = sa.getNextStartedActivity(); while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** The splash opens the select screen 1.5 s later (or has not by then). */
    static boolean connectOpens(ActivityController<SplashActivity> s) {
        // Advances the main looper past the splash delay, then tears the splash down whatever
        // happened, so no splash is left running between calls.
        idleFor(1500);
        Intent next = started(shadowOf(s.get()));
        s.pause().stop().destroy();
        return next != null && next.getComponent().getClassName().equals(ConnectActivity.class.getName());
    }

    /** The code of the last permission request if it is newer than before (the last one seen earlier), else -1. */
    static int askedSince(ShadowActivity sa, Object before) {
        // Compares by identity with the request object seen earlier, where the same object means
        // nothing new was asked; -1 covers both no request at all and no new one.
        ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
        return r == null || r == before ? -1 : r.requestCode;
    }

    static String dialogMessage() {
        // Reads the message view of the latest dialog, so it fails when that dialog has no
        // android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void doneOnlineSavesTheGroupsAndTheNextConnectionFollowsThem() throws Exception {
        // Channels 3 and 2 are grouped under the name Mix&<1 and saved on Done; the file must hold
        // the name with & and < escaped as XML entities.
        MainMixerView v = m.openOnline("AUX9/10");
        v.headerView.getGroupButton().performClick();
        idle(700);
        tap(ch(3));
        tap(ch(2));
        v.controlBar.groupButton.performClick();
        edit(v.groupEditView, "Mix&<1", StripColor.Lime, ChannelIcon.hihat);
        String layout = order();
        v.controlBar.doneButton.performClick();
        idle(700);
        assertTrue(read(groupInfo).contains("<StripName>Mix&amp;&lt;1</StripName>"));

        // After returning to the select screen and connecting again, order() must equal the layout
        // taken before Done, and the strip at index 2 keeps the Lime colour and hihat icon.
        m.returnToSelect();
        m.connectOnline("AUX9/10", null);
        assertEquals(layout, order());
        assertEquals(StripColor.Lime, cf().getStripByIndex(2).stripColor);
        assertEquals(ChannelIcon.hihat, cf().getStripByIndex(2).iconType);
    }

    @Test
    public void shareAsksForStorageThenOffersTheSavedFileToGmailAndBluetooth() throws Exception {
        // Registers three SEND targets for text/xml. The chooser must use the first as its main
        // intent and the second as its only extra initial intent, and leave the third out.
        for (String pkg : new String[]{"com.google.android.gm", "com.android.bluetooth", "com.example.mail"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Send";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/xml"), ri);
        }
        MainMixerView v = m.openOnline("AUX9/10");
        MainActivity a = m.main.get();
        ShadowActivity sa = shadowOf(a);
        // First grouping: code 1; a denial shows the dialog, CANCEL closes it; the next grouping asks again until a grant.
        v.headerView.getGroupButton().performClick();
        idle(700);
        assertEquals(1, sa.getLastRequestedPermission().requestCode);
        // A -1 for each permission is a denial, and the permission dialog appears after a short
        // idle.
        a.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        idle(50);
        assertEquals(str(R.string.PermissonAlertMessage), dialogMessage());
        a.permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(a.permissionDialog);
        v.controlBar.doneButton.performClick();
        idle(700);
        // Grouping mode was left with Done and is entered again; a new code-1 request shows that
        // the earlier denial did not stop the asking.
        Object before = sa.getLastRequestedPermission();
        v.headerView.getGroupButton().performClick();
        idle(700);
        assertEquals(1, askedSince(sa, before));
        a.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        // The getBoolean default is true, so this passes only if granting wrote false under
        // DefaultPreference_EditGroupFirst.
        assertFalse(prefs().getBoolean(str(R.string.DefaultPreference_EditGroupFirst), true));

        // Share without write access: code 2; denied, the dialog; Settings, granted there, back: asked again, then shared.
        tap(ch(4));
        v.controlBar.shareButton.performClick();
        assertEquals(2, sa.getLastRequestedPermission().requestCode);
        // While the code-2 request is open, nothing but permission screens has been started.
        assertNull(started(sa));
        a.onRequestPermissionsResult(2, STORAGE, new int[]{-1, -1});
        idle(50);
        // The neutral button opens this app's details page in Settings.
        a.permissionDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(sa).getAction());
        shadowOf(app).grantPermissions(STORAGE);
        before = sa.getLastRequestedPermission();
        // Cycling the activity back to the front with storage now granted makes it ask again with
        // code 2 and show no dialog.
        m.main.pause().stop().restart().start().resume();
        assertEquals(2, askedSince(sa, before));
        assertNull(a.permissionDialog);
        a.onRequestPermissionsResult(2, STORAGE, new int[]{0, 0});
        assertTrue(read(groupInfo).contains("<GroupInfo>"));

        Intent chooser = started(sa);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gmail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", gmail.getComponent().getPackageName());
        Uri shared = gmail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out through the app's fileprovider content URI rather than as a file path.
        assertEquals("content://jp.co.dalratix.pa.monitormix.fileprovider/group_info/GroupInfo.xml", shared.toString());
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.android.bluetooth", ((Intent) more[0]).getComponent().getPackageName());
    }

    @Test
    public void fileSharedFromAnotherAppIsCopiedCheckedAndTheNextConnectionFollowsIt() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/attachment/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(xml("1.0.0").getBytes()));
        // The splash copies the registered stream byte for byte into GroupInfo.xml before it opens
        // the select screen.
        assertTrue(connectOpens(splash(uri)));
        assertEquals(xml("1.0.0"), read(groupInfo));

        m.openOnline("AUX9/10");
        // Connecting applies the file: group Imp comes first with members in the file's order, 5
        // then 1, then channel 0, then the channels the file does not name, in channel order.
        assertEquals("Imp(5,1,) 0 2 3 4 6 7 8 9 10 11 12 13 14 15", order());
        assertEquals(StripColor.Green, cf().getStripByIndex(0).stripColor);
        assertEquals(ChannelIcon.aguitar, cf().getStripByIndex(0).iconType);
    }

    @Test
    public void fileUriWaitsForReadPermissionWithExplanationFirstAndSettingsAfterADenial() throws Exception {
        File src = write(File.createTempFile("GroupInfo", ".xml"), xml("1.0.0"));
        src.deleteOnExit();
        // First launch: the explanation; OK asks (code 2); granted, the file is copied and the select screen opens.
        ActivityController<SplashActivity> s = splash(Uri.fromFile(src));
        assertEquals(str(R.string.PermissonExplanationMessage), dialogMessage());
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The explanation shown on first use has no Settings button.
        assertEquals(View.GONE, explanation.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, shadowOf(s.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        s.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        // The copy happens in the result callback itself, before connectOpens idles the looper.
        assertEquals(xml("1.0.0"), read(groupInfo));
        assertTrue(connectOpens(s));

        // Later launches ask at once; after a denial the settings dialog: TRY AGAIN asks again, CANCEL goes on uncopied.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Version 1.0.1 is written so that any later copy would show; the final assert still finds
        // 1.0.0, so nothing was copied.
        write(src, xml("1.0.1"));
        s = splash(Uri.fromFile(src));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, shadowOf(s.get()).getLastRequestedPermission().requestCode);
        s.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        idle(50);
        assertEquals(str(R.string.PermissonAlertMessage), dialogMessage());
        s.get().settingsDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(shadowOf(s.get())).getAction());
        Object before = shadowOf(s.get()).getLastRequestedPermission();
        s.get().settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // TRY AGAIN issues a new code-2 request, told apart from the previous one by identity.
        assertEquals(2, askedSince(shadowOf(s.get()), before));
        s.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        idle(50);
        s.get().settingsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(connectOpens(s));
        assertEquals(xml("1.0.0"), read(groupInfo));
    }

    @Test
    public void legacyMgiFileIsRenamedAtLaunch() throws Exception {
        // A GroupInfo.mgi in the external files directory, with no intent at all, ends up as
        // GroupInfo.xml with the same content.
        File mgi = write(new File(app.getExternalFilesDir(""), "GroupInfo.mgi"), xml("1.0.0"));
        assertTrue(connectOpens(splash(null)));
        assertFalse(mgi.exists());
        assertEquals(xml("1.0.0"), read(groupInfo));
    }

    @Test
    public void fileOpenedWhileInTheMixerReachesMainActivityOnNewIntent() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://gmail-ls/1/GroupInfo.xml"), "text/xml");
        boolean toMain = false;
        // Resolves the VIEW intent against the manifest; at least one matching activity must be
        // MainActivity.
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY))
            toMain |= ri.activityInfo.name.equals(MainActivity.class.getName());
        assertTrue("the manifest lets a VIEW of a group file reach MainActivity", toMain);

        m.openOffline();
        File outside = write(File.createTempFile("GroupInfo", ".xml"), xml("1.0.0"));
        // A file outside the app's own directories is copied in, and the source is deleted
        // afterwards.
        m.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
        assertFalse(outside.exists());
        assertEquals(xml("1.0.0"), read(groupInfo));

        shadowOf(app.getContentResolver()).registerInputStream(view.getData(), new ByteArrayInputStream(xml("1.0.2").getBytes()));
        m.main.newIntent(view);
        assertEquals(xml("1.0.2"), read(groupInfo));

        File own = write(new File(app.getDataDir(), "GroupInfo.xml"), xml("1.0.3"));
        // A file in the app's data directory is refused with a toast, left in place, and the group
        // file keeps the 1.0.2 copy.
        m.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
        assertEquals("Storage Permission not granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(own.exists());
        assertEquals(xml("1.0.2"), read(groupInfo));
    }

    @Test
    public void versionCheckTakesOnlyMajorOneWithThreePartsAndFailedCopiesAreDeleted() throws Exception {
        // checkFileVersion reads the named file from the external files directory; only major
        // version 1 with three numeric parts passes.
        XmlManager x = new XmlManager(app);
        String[][] cases = {{"1.0.0", "OK"}, {"1.12.3", "OK"}, {"2.0.0", "Failed"}, {"1.0", "Failed"}, {"1.a.0", "Failed"}};
        for (String[] c : cases) {
            write(groupInfo, xml(c[0]));
            // The case's version is the assert message, and the expected result is matched by enum
            // name, e.g. XMLError_OK for 1.12.3 and XMLError_Failed for 1.0.
            assertEquals(c[0], "XMLError_" + c[1], x.checkFileVersion("GroupInfo.xml").name());
        }
        // A file with no FileVersion element fails, as does a name with no file behind it.
        write(groupInfo, "<GroupInfoXML><GroupInfo/></GroupInfoXML>");
        assertEquals(XmlManager.XmlResult.XMLError_Failed, x.checkFileVersion("GroupInfo.xml"));
        assertEquals(XmlManager.XmlResult.XMLError_Failed, x.checkFileVersion("Missing.xml"));

        // A copied file that fails the check stays but is not loaded; a file that cannot be opened leaves it;
        // a copy that fails on the way removes the part written.
        Uri v2 = Uri.parse("content://com.example.files/v2");
        shadowOf(app.getContentResolver()).registerInputStream(v2, new ByteArrayInputStream(xml("2.0.0").getBytes()));
        assertTrue(connectOpens(splash(v2)));
        assertEquals(xml("2.0.0"), read(groupInfo));
        assertEquals(XmlManager.XmlResult.XMLError_Failed, x.loadGroupInfo("GroupInfo.xml"));
        // No mixer was opened, so an empty strip vector shows the failed file was not loaded into
        // the facade.
        assertEquals(0, cf().getStripVectorSize());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(connectOpens(splash(Uri.fromFile(new File(app.getCacheDir(), "Missing.xml")))));
        assertEquals(xml("2.0.0"), read(groupInfo));
        // This content URI was never registered, so opening it fails and GroupInfo.xml is gone
        // afterwards.
        assertTrue(connectOpens(splash(Uri.parse("content://com.example.files/gone"))));
        assertFalse(groupInfo.exists());
    }
}
