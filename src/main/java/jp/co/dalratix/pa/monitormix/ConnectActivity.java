/*
 * Entry activity for connecting to a device: it hands this context to the shared ControllerFacade,
 * shows the connect layout, and restarts device detection when re-entered with a new intent. On
 * first window focus it derives the strip height and top margin from the layout's measured height.
 * When the screen launched with request code 12345 returns, it resets the facade and connect view
 * back to an offline, detecting state.
 */
package jp.co.dalratix.pa.monitormix;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.mixer.strip.AppConstants;

public class ConnectActivity extends AppCompatActivity
{
    /**
     * Static, so the size measurement in onWindowFocusChanged happens once per process, not once
     * per activity instance.
     */
    public static boolean initialized;

    static {
        System.loadLibrary("native-lib");
    }
    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        // Teardown order: close any showing sync dialog, restart detection, mark offline, then
        // drop strip info and the strip manager before clearing the view's flags.
        if (req == 12345)
        {
            Log.d("ConnectActivity", "closeMain");
            ConnectView connectView = this.findViewById(R.id.connect_base_layout);

            if (connectView.syncDialog.isShowing()) {
                connectView.syncDialog.cancel();
            }

                ControllerFacade controllerFacade = ControllerFacade.getInstance();
                connectView.startDeviceDetect();
                controllerFacade.setState(AppConstants.ConnectionState.EConnectionOffline);
                controllerFacade.clearStripInfo();
                controllerFacade.deleteStripManager();
                MainMixerView.setHideUnusedChannels(false);
                connectView.mainViewOpen = false;
                connectView.resetConnectFlags();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ConnectView connectView = this.findViewById(R.id.connect_base_layout);
        if (connectView != null) {
            connectView.checkWifiConnection();
            connectView.startDeviceDetect();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus && !initialized) {
            ConnectView connectView = this.findViewById(R.id.connect_base_layout);
            int width = connectView.getWidth();
            int height = connectView.getHeight();
            Point screenSize = new Point(width, height);

            // Divides the measured height into 18 rows, truncating: a 1000-pixel layout gives
            // 55.55, stored as 55.
            int stripHeight = (int) (screenSize.y / 18.0f);
            AppConstants.stripHeight = stripHeight;
            AppConstants.topMargin = stripHeight;

            initialized = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The facade receives this context and its broadcast receiver before super.onCreate runs
        // and the layout is set.
        ControllerFacade.getInstance().setContext(this);
        ControllerFacade.getInstance().initBroadCastReceiver();

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.connect_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
