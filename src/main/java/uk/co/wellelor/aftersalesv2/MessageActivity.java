/*
 * Checks whether a newer build of the app is available and lets the user open a download link for
 * it. onCreate builds the API header from GlobalSettings and then calls setForm, which reads a
 * cached latest version code. A code of zero starts a server request whose answer arrives in
 * ReceiveLatestVersions. A cached code above this build shows an update banner whose button runs
 * GetLatest; otherwise the user is sent to Main. ReceiveLatestVersions colours the banner by
 * comparing the first returned version with this build, and lists the other versions, each of
 * which opens its URL through downloadAPK when tapped.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Adapters.VersionListAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.MessageActivityListeners;
import uk.co.wellelor.aftersalesv2.Model.VersionDetails;

public class MessageActivity extends BaseAppCompatActivity implements MessageActivityListeners {
    public static final String TAG = "MessageActivity";
    private GlobalSettings settings;

    /**
     * Static and shared by every instance; onCreate marks it true and onDestroy marks it false
     * under TAG, so other code can tell whether this screen is alive.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    private ProgressBar progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private APIHeader APIParams;

    ArrayList<VersionDetails> dataVersions;
    /**
     * Static, so the last adapter built stays referenced across instances until a later response
     * replaces it.
     */
    private static VersionListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        settings = GlobalSettings.getInstance(getApplicationContext());

        mActivityState.setChangeState(TAG, true);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle("");
        mToolbar.setSubtitle("");

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());
        APIParams = settings.createApiHeader();

        // Runs last because the request path inside setForm needs APIParams and progress to be set
        // already.
        setForm();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SettingsActivity in the task and
                // closes the activities above it, rather than stacking a new copy.
                intentSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentSettings);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setForm() {
        // Zero means no version has been cached yet, which sends setForm to ask the server instead
        // of comparing.
        int lastVer = settings.getLatestVersionCode();
        LinearLayout message = (LinearLayout) findViewById(R.id.message_header);
        final TextView messageText = (TextView) findViewById(R.id.message_text);
        TextView messageTitle = (TextView) findViewById(R.id.message_title);
        Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

        if (lastVer == 0) {
            GetLatestVersions();
        } else {
            // version code of this build
            int thisVersionCode = BuildConfig.VERSION_CODE;

            // Example: build 41 with a cached 42 shows the update banner and button; build 42 or
            // higher goes straight to Main.
            if (thisVersionCode < lastVer) {
                //new version available
                String messageDetails = getString(R.string.update_message) + " " + settings.getLatestVersionName();
                String releaseNotes = settings.getLatestReleaseNotes();
                // Release notes are added after a blank line only when non-empty; equals is called
                // on the value, so it must not be null.
                if (!releaseNotes.equals("")) {
                    messageDetails += "\n\n" + releaseNotes;
                }
                messageTitle.setText(getString(R.string.update_required));
                btnUpdate.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                messageText.setText(messageDetails);
            } else {
                reload();
            }
        }
    }

    /**
     * Opens the cached upgrade URL; downloadAPK shows a toast instead if the URL is not well
     * formed.
     */
    public void GetLatest(View view) {
        String url = settings.getLatestUpgradeUrl();
        downloadAPK(url);
    }

    /**
     * With CLEAR_TOP, an existing Main below this screen is reused and the activities above it,
     * including this one, are closed.
     */
    private void reload() {
        Intent intentMainMenu = new Intent(this, Main.class);
        intentMainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentMainMenu);
    }

    private void GetLatestVersions() {
        ListView simpleList = (ListView) findViewById(R.id.list);
        // Clears the list before the request so entries from an earlier answer do not show while
        // waiting.
        simpleList.setAdapter(null);

        // Offline, no request is made; the spinner is hidden and a toast shown, and nothing
        // retries automatically.
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getVersionDetails api = new APIClient().new getVersionDetails();
            api.setOnResultsListener(this);
            // Runs asynchronously; the result comes back through the listener set above into
            // ReceiveLatestVersions.
            api.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveLatestVersions(APIResponseResult<VersionDetails[]> results) {
        int currentAPIVersion;
        int lastAPIVersion;

        // Hidden before the status check so the spinner stops on failure as well as success.
        progress.setVisibility(View.INVISIBLE);
        if (!results.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, results.Message, Toast.LENGTH_LONG).show();
            return;
        }

        final TextView messageTitle = (TextView) findViewById(R.id.message_title);
        LinearLayout message = (LinearLayout) findViewById(R.id.message_header);
        final TextView messageText = (TextView) findViewById(R.id.message_text);
        Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

        // An empty array shows the no-updates title on a red banner, with no text and no button,
        // and leaves the list empty.
        if (results.Value.length == 0) {
            messageTitle.setText(R.string.no_updates);
            btnUpdate.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            message.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            return;
        }


        // Only the first element is compared, so the newest version is expected first. Example:
        // build 40 with a first entry of 42 gives the red updates-found banner; build 42 gives the
        // green latest banner. The update button stays hidden in both cases, so downloads go
        // through the list.
        lastAPIVersion = results.Value[0].VersionCode;
        currentAPIVersion = BuildConfig.VERSION_CODE;
        if (currentAPIVersion < lastAPIVersion) {
            messageTitle.setText(R.string.updates_found);
            btnUpdate.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            String messageDetails = getString(R.string.update_message);
            messageText.setText(messageDetails);
            message.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
        } else {
            messageTitle.setText(R.string.latest_version);
            btnUpdate.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            String messageDetails = getString(R.string.latest_message);
            messageText.setText(messageDetails);
            message.setBackgroundColor(ContextCompat.getColor(this, R.color.ragGreen));
        }

        ListView simpleList = (ListView) findViewById(R.id.list);
        dataVersions = new ArrayList<>();
        // Every version except the one equal to this build is listed, so the user sees older and
        // newer builds but not the installed one.
        for(int i=0; i<results.Value.length;i++) {
            if (currentAPIVersion != results.Value[i].VersionCode) {
                dataVersions.add(results.Value[i]);
            }
        }

        adapter = new VersionListAdapter(dataVersions,getApplicationContext());
        simpleList.setAdapter(adapter);

        // The position indexes dataVersions directly, which holds exactly the filtered entries the
        // adapter was given.
        simpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VersionDetails data = dataVersions.get(position);
                String url = data.UpdateURL;
                downloadAPK(url);
            }
        });
    }

    private void downloadAPK(String url) {
        // isValidUrl checks only the form of the URL; a valid link is handed to whatever app
        // handles ACTION_VIEW.
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } else {
            Toast.makeText(this, "Unable to download this version", Toast.LENGTH_LONG).show();
        }
    }
}
