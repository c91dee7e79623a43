/*
 * Runs the settings screen where a device name and server address are entered, checked against the
 * server and saved before moving on to the login screen. onCreate loads stored values (falling
 * back to configuration values) and starts CheckConnectionSettings, whose async API task reports
 * back through ReceiveIsMediaConfigured or ReceiveRegisterCloudDevice. Those callbacks update the
 * status labels and the shared fields serverConnected and deviceRegistered, and call proceed only
 * when nextClicked shows the user pressed a button. A DNS timing test can also be started by
 * tapping the server icon five times in quick succession; it runs on a single background executor.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.MediaConfiguredResponse;
import uk.co.wellelor.aftersalesv2.API.RegisterCloudDeviceRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.SettingsActivityListeners;
import uk.co.wellelor.aftersalesv2.Model.RegisterCloudDevice;

public class SettingsActivity extends BaseAppCompatActivity implements SettingsActivityListeners
{
	public static final String TAG = "SettingsActivity";
	/**
	 * Shared static tracker: onCreate marks this screen active and onDestroy marks it inactive.
	 */
	static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance("SettingsActivity", false);

	private GlobalSettings settings;
	private EditText regKeyText, serverText;
	private KeyListener txtRegKeyKeyListener;
	/**
	 * True only when a button press started the current check, so the media callback may continue
	 * to the login screen; swipe-to-refresh and onCreate clear it.
	 */
	private Boolean nextClicked = false;
	private ProgressBar progress;
	private APIHeader APIParams = new APIHeader();
	/**
	 * Holds either the sentinel "FALSE" or the exact server text that last passed the media check;
	 * button_nextOnClick compares it to the current text to skip a re-check, and proceed refuses
	 * to continue on "FALSE".
	 */
	private String serverConnected ="FALSE";
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * True only for a cloud server whose last check ended Registered; while true the reg key field
	 * and Register button are locked.
	 */
	private Boolean deviceRegistered = false;
	private enum RegistrationStatus {Failed, NotRegistered, Registered}
	private ExecutorService executor;

	public final static int REQUEST_WRITE_STORAGE = 112;
	public final static int REQUEST_READ_EXTERNAL_STORAGE = 114;
	private static final int REQUIRED_CLICKS = 5;
	private static final long CLICK_TIMEOUT = 3000; // 3 seconds to complete sequence

	private int clickCount = 0;
	private Handler handler = new Handler();
	/**
	 * Zeroes the tap count when taps on the server icon pause for longer than CLICK_TIMEOUT.
	 */
	private Runnable resetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			clickCount = 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		settings = GlobalSettings.getInstance(getApplicationContext());

		setContentView(R.layout.activity_settings);

		regKeyText = ((EditText) findViewById(R.id.reg_key));
		// Keeps the field's original key listener so SetRegKeyText can restore typing after it has
		// been set to null.
		txtRegKeyKeyListener = regKeyText.getKeyListener();

		serverText = ((EditText) findViewById(R.id.server_name));

		// The text watcher is attached only after loadSettings, so filling in the stored server
		// name does not trigger it; the reg key state set here is next updated when the first
		// check result reaches SetDeviceRegistered.
		SetUIBasedOnDeploymentType();

		mActivityState.setChangeState("SettingsActivity", true);

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		toolBar.setTitle("");
		toolBar.setSubtitle("");

		Button button = (Button) findViewById(R.id.btnUpdate);
		// The Update button stays hidden until a successful media check makes it visible.
		button.setVisibility(View.GONE);

		TextView txtMediaStatus = (TextView) findViewById(R.id.txtMediaStatus);
		txtMediaStatus.setText(R.string.Unknown);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				nextClicked = false;
				CheckConnectionSettings(false);
			}
		});

		progress = (ProgressBar) findViewById(R.id.pbLoading);
		// Shown because a check starts at the end of onCreate; the callbacks or the offline branch
		// hide it, and button_nextOnClick and dnsTest ignore input while it is visible.
		progress.setVisibility(View.VISIBLE);

		//Request the storage permissions at runtime if they are not granted yet
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Read and write permissions are requested separately; only the read request's result
			// is acted on in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
		}
		//Load the stored settings, falling back to the shared configuration values
		loadSettings();
		serverText.addTextChangedListener(new TextWatcher()
		{

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// Re-evaluates the reg key field and Register button on every edit, because typing
				// can turn the address into or out of a cloud address.
				SetUIBasedOnDeploymentType();
			}
		});
		nextClicked = false;
		// The first check runs with nextClicked false, so it only fills in the status labels and
		// does not leave the screen.
		CheckConnectionSettings(false);
		// create a background executor to run the dns tests
		executor = Executors.newSingleThreadExecutor();
	}

	private Boolean IsCloud()
	{
		// Lowercases the entered address and treats it as cloud when it contains cloudDomain
		// anywhere as a substring.
		return serverText.getText().toString().toLowerCase().contains(APIClient.cloudDomain);
	}

	//check to determine if it is for cloud, whether to display the reg key field for entry, or show hide the field
	private void SetUIBasedOnDeploymentType()
	{
		// Registration is offered only for a cloud address on a device not yet marked registered.
		Boolean blnCloud = IsCloud() && !deviceRegistered;

		SetRegKeyText(blnCloud);

		Button button = (Button) findViewById(R.id.btnRegister);
		button.setEnabled(blnCloud);
	}

	private void SetRegKeyText(Boolean blnCloud)
	{
		if (blnCloud)
		{
			// Making the field focusable in touch mode also makes it focusable, which reverses the
			// setFocusable(false) of the other branch.
			regKeyText.setFocusableInTouchMode(true);
			regKeyText.setKeyListener(txtRegKeyKeyListener);
		} else
		{
			regKeyText.setFocusable(false);
			regKeyText.setKeyListener(null);
		}
		regKeyText.setEnabled(blnCloud);
		regKeyText.setCursorVisible(blnCloud);
	}

	@Override
	public void onDestroy()
	{
		mActivityState.setChangeState("SettingsActivity", false);
		// shutdownNow interrupts a DNS test still running so the worker thread does not outlive
		// the screen.
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Removes all spaces from the server field (writing the result back, which fires the text
	 * watcher) and returns null after a toast when nothing is left.
	 */
	private String ValidateHostname()
	{
		String url = serverText.getText().toString();
		if(url.contains(" ")) {
			url = url.replace(" ","");
			serverText.setText(url);
		}
		if(url.length() == 0) {
			Toast.makeText(SettingsActivity.this,R.string.enter_server,Toast.LENGTH_LONG).show();
			url = null;
		}

		return url;
	}

	/**
	 * Handles both Next and Register, told apart by the view id; presses are ignored while a check
	 * or refresh is in progress.
	 */
	public void button_nextOnClick(View v) {
		if(progress.getVisibility() == View.VISIBLE || mSwipeRefreshLayout.isRefreshing()) {
			return;
		}

		EditText deviceNameText =(EditText) findViewById(R.id.txtDeviceName);
		String deviceName = deviceNameText.getText().toString();
		if(deviceName.contains(" ")) {
			deviceName = deviceName.replace(" ","");
			deviceNameText.setText(deviceName);
		}
		if(deviceName.length() == 0){
			Toast.makeText(SettingsActivity.this, R.string.enter_device_name, Toast.LENGTH_LONG).show();
			return;
		} else if(deviceName.contains(" ")) {
			Toast.makeText(SettingsActivity.this, R.string.remove_spaces_from_device_name, Toast.LENGTH_LONG).show();
			return;
		}
		Boolean blnRegister = v.getId() == R.id.btnRegister;
		// Shortcut for Next: if the last successful check was for exactly this address, e.g.
		// serverConnected and the field both hold the same host, no new request is made and
		// proceed runs directly.
		if(!blnRegister && serverConnected.equals(serverText.getText().toString())) {
			proceed();
		} else {
			if(ValidateHostname() == null) {
				return;
			}
			if(blnRegister) {
				if (regKeyText.getText().toString().length() == 0) {
					Toast.makeText(SettingsActivity.this, R.string.enter_reg_key, Toast.LENGTH_LONG).show();
					return;
				}
			}
			progress.setVisibility(View.VISIBLE);
			// Marks this check as user-started so ReceiveIsMediaConfigured continues to the login
			// screen on success.
			nextClicked = true;
			CheckConnectionSettings(blnRegister);
		}
	}

    private void saveSettings() {
        TextView txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);

		// APIParams.URL is whatever the last media check built, so this call relies on
		// CheckConnectionSettings having run first.
		settings.putSettings(APIParams.URL, txtDeviceName.getText().toString(), serverText.getText().toString(), true);
		settings.writeConfigurationsValues(txtDeviceName.getText().toString(), serverText.getText().toString());
	}

	/* If we have this settings seen on this installation, used the stored file, i.e. the settings of last run
	 *
	 */
	private void loadSettings()
	{
		loadDeviceData();
		// An empty stored UID means none exists yet; a random UUID is then generated and stored
		// once, and later runs reuse it.
		String deviceUid = settings.getDeviceUid();
		// The app-settings button is shown only on API 23 and later, where permissions are granted
		// at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Button btnSettings = (Button) findViewById(R.id.btnSettings);
			btnSettings.setVisibility(View.VISIBLE);
		}

        if (deviceUid.equals("")) {
			deviceUid = UUID.randomUUID().toString();
			settings.putDeviceUid(deviceUid);
		}
		TextView txtDeviceId = (TextView) findViewById(R.id.txtDeviceUID);
		txtDeviceId.setText(deviceUid);
	}

	/**
	 * Each field independently prefers the stored setting and falls back to the configuration
	 * value; this also runs again once read permission is granted.
	 */
	private void loadDeviceData()
	{
		String serverName = settings.getServerName();
		String deviceName = settings.getDeviceName();
		if (serverName.equals(""))
		{
			serverName = settings.getConfigurationValue("server_name");
		}
		if (deviceName.equals(""))
		{
			deviceName = settings.getConfigurationValue("device_name");
		}
		serverText.setText(serverName);

		TextView txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
		txtDeviceName.setText(deviceName);
	}

	private void CheckConnectionSettings(Boolean blnRegister)
	{
		String wiFiStatus;
		try
        {
            // The WiFi label text written here is what proceed later inspects; any failure reading
            // WiFi state is shown as disabled.
            wiFiStatus =  ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() ? getString(R.string.enabled):getString(R.string.disabled);
        }
        catch (Exception e)
        {
            wiFiStatus = getString(R.string.disabled);
        }
		TextView txtWiFiStatus = (TextView) findViewById(R.id.txtWiFiStatus);
		txtWiFiStatus.setText(wiFiStatus);

		// Built from the field text as typed; button_nextOnClick has already stripped spaces, but
		// swipe and onCreate checks use the text unchanged.
		final String baseUrl = APIClient.GenerateApiUrl(serverText.getText().toString());

		if (Utilities.isDeviceOnline(this))
		{
			if(blnRegister) {
				// Registration request carries the typed reg key and the device UID taken from its
				// label, both read at send time.
				RegisterCloudDeviceRequest params = new RegisterCloudDeviceRequest();
				params.APIHeader = new APIHeader();
				params.APIHeader.URL = baseUrl;

				EditText edtRegKey = (EditText) findViewById(R.id.reg_key);
				params.RegisterCloudDevice = new RegisterCloudDevice();
				params.RegisterCloudDevice.RegKey = edtRegKey.getText().toString();

				final TextView txtDeviceId = (TextView) findViewById(R.id.txtDeviceUID);
				params.RegisterCloudDevice.DeviceId = txtDeviceId.getText().toString();

				// The task runs asynchronously and delivers its result to
				// ReceiveRegisterCloudDevice on this activity through the listener.
				APIClient.RegisterCloudDevice RegisterCloudDeviceTask = new APIClient().new RegisterCloudDevice();
				RegisterCloudDeviceTask.setOnResultsListener(this);
				RegisterCloudDeviceTask.execute(params);
			} else {
				APIParams.URL = baseUrl;
				// The media check is sent with blank credentials; APIParams keeps the URL for
				// saveSettings.
				APIParams.Username = "";
				APIParams.Password = "";

				APIClient.isMediaConfigured IsMediaConfiguredTask = new APIClient().new isMediaConfigured();
				IsMediaConfiguredTask.setOnResultsListener(this);
				IsMediaConfiguredTask.execute(APIParams);
			}
		} else
		{
			// Offline branch: nothing is sent, so the busy indicators must be cleared here or Next
			// would stay blocked.
			progress.setVisibility(View.INVISIBLE);
			mSwipeRefreshLayout.setRefreshing(false);
			Toast.makeText(SettingsActivity.this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void ReceiveRegisterCloudDevice(APIResponseResult<Boolean> response)
	{
		final TextView txtMediaStatus = (TextView) findViewById(R.id.txtMediaStatus);
		final TextView txtServerStatus = (TextView) findViewById(R.id.txtServerStatus);
		final Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
		// Success needs both a success status and a true value; e.g. a success status with value
		// false is reported as a failure.
		Boolean blnResult = response.Status.equals(StatusCodes.success) && response.Value == true;

		String strToastMsg = blnResult ? getResources().getString(R.string.device_registration_success) : getResources().getString(R.string.device_registration_fail) + (response.Message != null ? ": " + response.Message : "");

		// On Failed the typed reg key is left in place for another try; this callback never calls
		// proceed or changes serverConnected.
		SetDeviceRegistered(blnResult ? RegistrationStatus.Registered : RegistrationStatus.Failed);

		Toast.makeText(SettingsActivity.this, strToastMsg, Toast.LENGTH_LONG).show();
		mSwipeRefreshLayout.setRefreshing(false);
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void ReceiveIsMediaConfigured(APIResponseResult<MediaConfiguredResponse> response)
	{
		final TextView txtMediaStatus = (TextView) findViewById(R.id.txtMediaStatus);
		final TextView txtServerStatus = (TextView) findViewById(R.id.txtServerStatus);
		final Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

		if (response.Status.equals(StatusCodes.success))
		{
			if (response.Value.MediaBaseURL.length() > 0)
			{
				// The media base URL is stored only when non-empty and different from the stored
				// one.
				if (!settings.getMediaBaseURL().equals(response.Value.MediaBaseURL))
				{
					settings.putMediaBaseURL(response.Value.MediaBaseURL);
				}
			}
			txtMediaStatus.setText(response.Value.MediaConfigured ? R.string.configured : R.string.not_configured);
			txtServerStatus.setText(R.string.connected);
			// Recording the exact address lets a later Next press skip a repeat check while the
			// field is unchanged.
			serverConnected = serverText.getText().toString();
			saveSettings();
			btnUpdate.setVisibility(View.VISIBLE);
			// A successful check counts as Registered; for a non-cloud address SetDeviceRegistered
			// still leaves deviceRegistered false.
			SetDeviceRegistered(RegistrationStatus.Registered);
		} else
		{
			txtMediaStatus.setText(R.string.Unknown);
			txtServerStatus.setText(R.string.not_connected);
			serverConnected = "FALSE";
			btnUpdate.setVisibility(View.GONE);

			// A not-registered status clears the reg key field and, for a cloud address, unlocks
			// it with the Register button.
			if (response.Status.equals(StatusCodes.device_not_registered))
			{
				SetDeviceRegistered(RegistrationStatus.NotRegistered);
				Toast.makeText(SettingsActivity.this, R.string.device_not_registered, Toast.LENGTH_LONG).show();
			} else
			{
				Toast.makeText(SettingsActivity.this, response.Message, Toast.LENGTH_LONG).show();
			}

		}

		mSwipeRefreshLayout.setRefreshing(false);
		progress.setVisibility(View.INVISIBLE);

		TextView txtDeviceName = ((TextView) findViewById(R.id.txtDeviceName));
		TextView servNameTxt = (TextView) findViewById(R.id.server_name);
		txtDeviceName.clearFocus();
		servNameTxt.clearFocus();

		//close the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view if there is one; after the clearFocus calls
		// above there may be none, so null is passed in that case.
		imm.hideSoftInputFromWindow(getCurrentFocus()==null?null:getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Continues only for a button-started check, and for a cloud address only once registered;
		// nextClicked is not reset here.
		if(nextClicked) {
			if(deviceRegistered || !IsCloud()) {
				proceed();
			}
		}
	}

	/**
	 * Example: cloud address with Registered gives true, a locked field and the registered text;
	 * NotRegistered gives false and an empty editable field; Failed gives false but keeps the
	 * typed key. A non-cloud address always gives false.
	 */
	private void SetDeviceRegistered(RegistrationStatus status)
	{
		deviceRegistered = IsCloud() && status == RegistrationStatus.Registered;
		SetUIBasedOnDeploymentType();

		if(status != RegistrationStatus.Failed) {
			String regKey = deviceRegistered ? getResources().getString(R.string.device_registered) : "";
			regKeyText.setText(regKey);
		}
	}

	/**
	 * Checks the WiFi label from the last check and the connected address before saving and
	 * opening the login screen; CLEAR_TOP reuses an existing login activity in the task.
	 */
	public void proceed()
	{
		TextView txtWifiStatus = (TextView) findViewById(R.id.txtWiFiStatus);
		if(txtWifiStatus.getText().toString().contains(getString(R.string.disabled))) {
			Toast.makeText(SettingsActivity.this, R.string.wifi_not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		if(serverConnected.equals("FALSE"))
		{
			Toast.makeText(SettingsActivity.this, R.string.server_not_connected, Toast.LENGTH_LONG).show();
			return;
		}

		saveSettings();

		Intent launchActivity = new Intent(SettingsActivity.this, LoginActivity.class);
		launchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchActivity);
	}

	public void appSettings(View view)
	{
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	public void updateCheck(View view)
	{
		// Clears the stored latest-version details before opening the message screen.
		settings.putLatestVersionDetails("", 0, "", "");
		Intent launchActivity = new Intent(this, MessageActivity.class);
		launchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchActivity);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the read request is handled, and it re-checks the permission directly rather than
		// reading grantResults; write results fall through with no action.
		switch (requestCode)
		{
			case REQUEST_READ_EXTERNAL_STORAGE:
			{
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					loadDeviceData();
				}
			}
		}
	}

	/**
	 * Example: taps at 0, 1, 2, 3 and 4 seconds reach five and start dnsTest; a gap over three
	 * seconds between taps lets resetRunnable zero the count.
	 */
	public void serverIconTapped(View v) {
		clickCount++;

		// Reset the timeout
		handler.removeCallbacks(resetRunnable);

		if (clickCount >= REQUIRED_CLICKS) {
			dnsTest();
			clickCount = 0; // Reset for next use
		} else {
			// Set timeout to reset count if sequence not completed
			handler.postDelayed(resetRunnable, CLICK_TIMEOUT);
		}
	}

	/**
	 * Refuses to start while any check or refresh is busy; its own visible progress bar also
	 * blocks Next and Register until it ends.
	 */
	public void dnsTest() {
		if(progress.getVisibility() == View.VISIBLE || mSwipeRefreshLayout.isRefreshing()) {
			return;
		}

		final String host = ValidateHostname();

		if(host == null) return; // no host to test

		progress.setVisibility(View.VISIBLE);
		Toast.makeText(SettingsActivity.this, R.string.test_dns_start, Toast.LENGTH_LONG).show();
		// Lookups run on the executor thread; every UI change goes back through runOnUiThread.
		executor.execute(() -> {
			StringBuilder results = new StringBuilder();
			results.append(host).append("\n");

			final int numTests = 100;
			results.append("Iterations: ").append(numTests).append("\n\n");

			long totalTime = 0;
			long firstLookupTime = 0;
			for (int i = 0; i < numTests; ++i) {
				try {
					long startTime = System.currentTimeMillis();
					InetAddress.getByName(host);
					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
					if (i == 0) firstLookupTime = duration;
					totalTime += duration;
				} catch (Exception e) {
					final String errorMsg = "Error on iteration " + (i + 1) + ": " + e.getMessage();
					runOnUiThread(() -> {
						progress.setVisibility(View.INVISIBLE);
						Toast.makeText(SettingsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
					});
					return;
				}
			}

			double average = (double) totalTime / numTests;

			// first find out some stats
			results.append("First Lookup: ").append(firstLookupTime).append(" ms\n");
			results.append("Average (all): ").append(String.format("%.2f", average)).append(" ms\n");
			long subsequentTime = totalTime - firstLookupTime;
			// The first lookup is left out of this average, hence the division by 99; e.g. first
			// 120 ms and total 219 ms give an overall average of 2.19 ms and 1.00 ms excluding the
			// first.
			double subsequentAvg = (double) subsequentTime / (numTests - 1);
			results.append("Average (excluding first): ").append(String.format("%.2f", subsequentAvg)).append(" ms\n");
			results.append("Total Time: ").append(totalTime).append(" ms\n\n");

			// attempt to give some feedback
			if (firstLookupTime > 100) {
				results.append("⚠️ First lookup is slow (>100ms)\n");
			} else {
				results.append("✓ First lookup is acceptable\n");
			}

			if (average > 50) {
				results.append("⚠️ Average lookup is high - possible DNS issue\n");
			} else if (average < 5) {
				results.append("✓ Excellent - caching working well\n");
			} else {
				results.append("✓ Average lookup is acceptable\n");
			}

			// With the example above, 120 ms exceeds ten times 2.19 ms, so the caching line is
			// added.
			if (firstLookupTime > average * 10) {
				results.append("✓ Significant caching benefit\n");
			}

			// show on the UI thread
			String finalResults = results.toString();
			runOnUiThread(() -> {
				progress.setVisibility(View.INVISIBLE);
				showResultsDialog(finalResults);
			});
		});
	}

	/**
	 * Shows the collected results text in a simple dialog closed by its OK button.
	 */
	private void showResultsDialog(String results) {
		new AlertDialog.Builder(this)
				.setTitle("DNS Test Complete")
				.setMessage(results)
				.setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
				.show();
	}
}
