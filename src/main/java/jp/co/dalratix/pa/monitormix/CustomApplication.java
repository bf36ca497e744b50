/*
 * Prepares process-wide state when the application starts: three typefaces are loaded from assets
 * into static fields of AppConstants, an activity lifecycle tracker is registered, and a Wi-Fi
 * network callback is set up. The tracker counts started activities across the process. It sends a
 * local broadcast when that count goes from zero to one or back to zero, which gives foreground
 * and background notifications. Each Wi-Fi network that becomes available is bound as the process
 * network, so sockets the app opens go through it.
 */
package jp.co.dalratix.pa.monitormix;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;

import app.mixer.strip.AppConstants;

public class CustomApplication extends Application {
    /**
     * Set at the end of onCreate, so it is null for any code that reads it before then.
     */
    public static Context appContext;

    public class ForegroundTracker implements ActivityLifecycleCallbacks {
        /**
         * Activities started but not yet stopped. Starting A (1) and then B (2) before A stops
         * (back to 1) sends nothing, because the count never returns to zero in between.
         */
        public int startedCount = 0;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            // The counter still moves for SplashActivity; only the broadcast is skipped when the
            // splash is the activity that makes the count 1.
            if (startedCount == 1 && activity.getClass() != SplashActivity.class) {
                Intent intent = new Intent();
                intent.setAction(getApplicationContext().getResources().getString(R.string.ApplicationWillEnterForegroundNotification));
                LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(getApplicationContext());
                // Synchronous, so registered receivers run before onActivityStarted returns.
                lbh.sendBroadcastSync(intent);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0 && activity.getClass() != SplashActivity.class) {
                Intent intent = new Intent();
                intent.setAction(getApplicationContext().getResources().getString(R.string.ApplicationDidEnterBackgroundNotification));
                LocalBroadcastManager lbh = LocalBroadcastManager.getInstance(getApplicationContext());
                lbh.sendBroadcastSync(intent);
            }
        }

    }

    public void onCreate() {
        super.onCreate();

        AppConstants.lightTypeface = Typeface.createFromAsset(this.getAssets(), "mplus-1c-regular.ttf");
        AppConstants.normalTypeface = Typeface.createFromAsset(this.getAssets(), "mplus-1c-medium.ttf");
        AppConstants.boldTypeface = Typeface.createFromAsset(this.getAssets(), "mplus-1c-bold.ttf");

        //アプリケーションの動作状態を監視しておく
        registerActivityLifecycleCallbacks(new CustomApplication.ForegroundTracker());

        final ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new  NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding routes the process's sockets over Wi-Fi even when another network is the
                // system default.
                connectivityManager.bindProcessToNetwork(network);
            }
        });
        appContext = getApplicationContext();
    }

}
