/*
 * Static state that the views share; nothing here computes. The enum ordinals are numbers
 * exchanged with the native layer, so their order must not change. The int fields stay 0, and the
 * typefaces stay null, until the connect screen and the application set them.
 */
package app.mixer.strip;

import android.graphics.Typeface;

/**
 * Values shared by the views: the connection state as native-lib counts it, the kind of a
 * parameter update, the header band height and the three typefaces CustomApplication loads.
 */
public class AppConstants {
    // The ordinal is native-lib's state (jniGetState); it starts at 0, offline.
    public enum ConnectionState {
        EConnectionOffline,
        EConnectionOnline
    }

    // The 4th argument of a parameter update: 1 is a change the console notified, 0 a reply or
    // a synced value.
    public enum NotificationType {
        ENotificationType_Reply,
        ENotificationType_Notify
    }

    // One eighteenth of the connect view's height, set by ConnectActivity.
    public static int stripHeight;
    // Top of the master strip's BAL label and meters, set with stripHeight.
    public static int topMargin;

    public static Typeface lightTypeface;
    public static Typeface normalTypeface;
    public static Typeface boldTypeface;
}
