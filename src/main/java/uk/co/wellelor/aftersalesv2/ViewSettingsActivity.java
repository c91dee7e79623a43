package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.Utilities;

/**
 * Read-only settings and status for a logged-in user: server, device name and UID, app version,
 * Wi-Fi, connection and media state. Nothing here is edited or saved and no API call is made;
 * the editable SettingsActivity is only used before login.
 */
public class ViewSettingsActivity extends BaseAppCompatActivity {

    public static final String TAG = "ViewSettingsActivity";
    /**
     * Shared by every instance of this activity; set to true in onCreate and false in onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_settings);
        mActivityState.setChangeState(TAG,true);
        // the settings for the App.
        settings = GlobalSettings.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getPrimaryDealerCode());
        ((TextView) findViewById(R.id.toolbar_version)).setText(settings.getDealerName());

        ((TextView) findViewById(R.id.server_name)).setText(settings.getServerName());
        ((TextView) findViewById(R.id.txtDeviceName)).setText(settings.getDeviceName());
        ((TextView) findViewById(R.id.txtDeviceUID)).setText(settings.getDeviceUid());
        ((TextView) findViewById(R.id.version_info)).setText(BuildConfig.VERSION_NAME);

        String wiFiStatus;
        try {
            // Read as in SettingsActivity; any failure shows as disabled.
            wiFiStatus = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() ? getString(R.string.enabled) : getString(R.string.disabled);
        } catch (Exception e) {
            wiFiStatus = getString(R.string.disabled);
        }
        ((TextView) findViewById(R.id.txtWiFi)).setText(wiFiStatus);

        // Only the device's network state is checked; the server itself is not called.
        ((TextView) findViewById(R.id.txtServerConnected)).setText(Utilities.isDeviceOnline(this) ? R.string.connected : R.string.not_connected);
        // An empty security key is what the media screens treat as media not configured.
        ((TextView) findViewById(R.id.txtMediaConfigured)).setText(settings.getMediaSecurityKey().equals("") ? R.string.not_configured : R.string.configured);
    }

    @Override
    protected void onResume() {
        Utilities utils = new Utilities();
        if(!utils.getLoggedIn(settings.getLoginDate())){
            //clear the login date
            settings.putLoginDate("");
            //Force return to login
            Intent intent = new Intent(ViewSettingsActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG,false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.dashboard:{
                MenuDashboard();
                return true;
            }
            case R.id.logout: {
                MenuLogOut();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard(){
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut(){
        Intent intent = new Intent(ViewSettingsActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
