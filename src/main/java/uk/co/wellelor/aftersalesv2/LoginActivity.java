/*
 * Runs the agent login screen: it validates the agent number and password, sends them through
 * APIClient.authLogin and routes the user according to the reply. onCreate builds one
 * AuthLoginHeader from GlobalSettings, asks for camera permission and for exemption from battery
 * optimisation. Login copies the typed credentials into that header before the request, and
 * ReceiveAuthLogin reads them back through SaveLogin once the server accepts them. The progress
 * bar's visibility doubles as an in-flight flag: Login shows it, and the offline path or
 * ReceiveAuthLogin hides it. ReceiveAuthLogin checks the app version, then the status, stores
 * login, site and dealer settings, purges expired media, and finally opens the new-password,
 * dashboard or dealer-selection screen.
 */
package uk.co.wellelor.aftersalesv2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.AuthLoginHeader;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.LoginActivityListeners;
import uk.co.wellelor.aftersalesv2.Model.DealerData;

public class LoginActivity extends BaseAppCompatActivity
  implements LoginActivityListeners
{
  private static final int MY_CAMERA_REQUEST_CODE = 100;
  /**
   * onRequestPermissionsResult never reads the request code; the skipQuestion flag, not this
   * value, limits the storage request to a single time.
   */
  private static final int MY_STORAGE_REQUEST_CODE = 100;
  public static final String TAG = "LoginActivity";
  /**
   * Set to true just before the storage permission is requested, so any later permission result
   * does not ask again.
   */
  private Boolean skipQuestion = false;
  /**
   * Shared tracker keyed by "LoginActivity": set true in onCreate and onResume, and false just
   * before each navigation to another screen.
   */
  static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance("LoginActivity", false);
  /**
   * Created once in onCreate; Username and Password are overwritten on every Login attempt and
   * read back by SaveLogin.
   */
  private AuthLoginHeader authLoginHeader;
  private Button btnHit;
  /**
   * Also acts as a busy flag: Login and onOptionsItemSelected do nothing while it is VISIBLE.
   */
  private ProgressBar progress;
  private GlobalSettings settings;
  private TextView txtJson;

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_login);
    mActivityState.setChangeState("LoginActivity", true);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle("");
    toolbar.setSubtitle("");
    ((EditText)findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        boolean handled = false;
        // IME "go" action submits the login
        if (actionId == EditorInfo.IME_ACTION_GO)
        {
          LoginActivity.this.Login();
          handled = true;
        }
        return handled;
      }
    });
    this.progress = ((ProgressBar)findViewById(R.id.pbLoading));
    this.settings = GlobalSettings.getInstance(getApplicationContext());
    // The header starts from stored settings, then its DeviceVersion is taken from the appVersion
    // string resource.
    this.authLoginHeader = this.settings.createAuthLoginHeader();
    this.authLoginHeader.DeviceVersion = getString(R.string.appVersion);
    // Runtime permissions exist only from API 23 (M); below that the camera permission is granted
    // at install, so no request is made.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, MY_CAMERA_REQUEST_CODE);
    }
    // While the package is not exempt from battery optimisation, the system request screen opens
    // again on every onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      Intent intent = new Intent();
      String packageName = getPackageName();
      if (!((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName))
      {
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
      }
    }
  }

  /**
   * Runs after the camera request, or any other request, returns; storage read is requested at
   * most once per activity instance, whether or not the camera was granted.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if ((!this.skipQuestion) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
    {
      this.skipQuestion = true;
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_STORAGE_REQUEST_CODE);
    }
  }

  protected void onResume()
  {
    mActivityState.setChangeState("LoginActivity", true);
    super.onResume();
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.login_menu, menu);
    return true;
  }

  /**
   * The settings item opens SettingsActivity with CLEAR_TOP and marks this screen inactive; any
   * other item goes to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // While a login request runs, the menu does nothing, so settings cannot be
    // opened mid-request.
    if (this.progress.getVisibility() == View.VISIBLE) {
      return false;
    }
    int itemId = item.getItemId();
    if (itemId != R.id.settings) {
      return super.onOptionsItemSelected(item);
    }
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mActivityState.setChangeState("LoginActivity", false);
    startActivity(intent);
    return true;
  }

  /**
   * Its single View parameter matches the signature Android uses for click handlers named in a
   * layout; it simply delegates to Login.
   */
  public void GetauthLogin(View view)
  {
    Login();
  }

  /**
   * The checks run in a fixed order, each showing a toast and returning before the progress bar
   * appears: empty agent number, empty password, then a password containing a space, so "ab c" is
   * rejected.
   */
  private void Login()
  {
    // A login request is already in progress
    if (this.progress.getVisibility() == View.VISIBLE) {
      return;
    }
    TextView agentView = (TextView)findViewById(R.id.agent);
    TextView passwordView = (TextView)findViewById(R.id.password);
    if (agentView.getText().toString().length() == 0)
    {
      Toast.makeText(this, R.string.enter_agent_number, Toast.LENGTH_LONG).show();
      return;
    }
    if (passwordView.getText().toString().length() == 0)
    {
      Toast.makeText(this, R.string.enter_password, Toast.LENGTH_LONG).show();
      return;
    }
    if (passwordView.getText().toString().contains(" "))
    {
      Toast.makeText(this, R.string.spaces_password, Toast.LENGTH_LONG).show();
      return;
    }
    // The bar is shown before anything else, so repeated taps return at the guard above while this
    // request runs.
    this.progress.setVisibility(View.VISIBLE);
    // Clears the stored dealer code and name before the request, so a failed login keeps no dealer
    // from an earlier session.
    SaveDealer("", "");
    setAgentPassword();
    if (Utilities.isDeviceOnline(this))
    {
      // The activity registers itself as the result listener; this method returns straight away
      // without hiding the bar.
      APIClient.authLogin login = new APIClient().new authLogin();
      login.setOnResultsListener(this);
      login.execute(this.authLoginHeader);
      return;
    }
    // Offline: the bar is hidden again so another attempt is possible.
    this.progress.setVisibility(View.INVISIBLE);
    Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
  }

  /**
   * Copies the current field text on each attempt, so the header always carries what was last
   * typed.
   */
  private void setAgentPassword()
  {
    TextView agentView = (TextView)findViewById(R.id.agent);
    TextView passwordView = (TextView)findViewById(R.id.password);
    this.authLoginHeader.APIHeader.Username = agentView.getText().toString();
    this.authLoginHeader.APIHeader.Password = passwordView.getText().toString();
  }

  /**
   * The version check comes before any status check, so a newer app version redirects to
   * MessageActivity even when the login itself failed. Only the statuses success and
   * password_expired reach SaveLogin; device_not_registered and too_many_failed_attempts show
   * fixed messages, and any other status shows the server's Message.
   */
  public void ReceiveAuthLogin(APIResponseResult<DealerData> result)
  {
    this.progress.setVisibility(View.INVISIBLE);
    if ((result.Value != null) && (result.Value.VersionDetails != null) && (result.Value.VersionDetails.length > 0))
    {
      // The Gemini version is stored whenever VersionDetails has an entry, whether or not an
      // update is needed.
      this.settings.putGeminiVersion(result.Value.VersionDetails[0].GeminiVersion);
      // A newer app version than this build is available
      if (BuildConfig.VERSION_CODE < result.Value.VersionDetails[0].VersionCode)
      {
        this.settings.putLatestVersionDetails(result.Value.VersionDetails[0].VersionDescription, result.Value.VersionDetails[0].VersionCode, result.Value.VersionDetails[0].UpdateURL, result.Value.VersionDetails[0].ReleaseNotes);
        Intent intent = new Intent(this, MessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return;
      }
    }
    if (result.Status.equals(StatusCodes.device_not_registered))
    {
      Toast.makeText(this, R.string.device_not_registered, Toast.LENGTH_LONG).show();
      return;
    }
    if ((!result.Status.equals(StatusCodes.success)) && (!result.Status.equals(StatusCodes.password_expired)) && (!result.Status.equals(StatusCodes.too_many_failed_attempts)))
    {
      Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
      return;
    }
    // Only success, password_expired or too_many_failed_attempts reach this point; this branch
    // picks out the last of them.
    if ((!result.Status.equals(StatusCodes.success)) && (result.Status.equals(StatusCodes.too_many_failed_attempts)))
    {
      Toast.makeText(this, R.string.too_many_attempts, Toast.LENGTH_LONG).show();
      return;
    }
    // Both success and password_expired store the login date and credentials here.
    SaveLogin();
    if ((result.Value != null) && (result.Value.SiteDetails != null)) {
      this.settings.putSiteDetails(result.Value.SiteDetails.MediaBaseURL, result.Value.SiteDetails.MediaSecurityKey, result.Value.SiteDetails.SiteName);
    }
    // Default of 1048576 (1024 × 1024); it is replaced only by a positive ChunkSize from the first
    // dealer, while zero or a negative value keeps the default.
    int chunkSize = 1048576;
    // Only the first dealer in the array is used for every setting below.
    if ((result.Value != null) && (result.Value.Dealers != null) && (result.Value.Dealers.length > 0))
    {
      this.settings.putMediaDealerDetails(result.Value.Dealers[0].UID, result.Value.Dealers[0].Marque);
      if (result.Value.Dealers[0].ChunkSize > 0) {
        chunkSize = result.Value.Dealers[0].ChunkSize;
      }
      SaveDealer(result.Value.Dealers[0].DealerCode, result.Value.Dealers[0].Description);
      this.settings.putEmpType(result.Value.Dealers[0].OpType);
      this.settings.putOCWWorkshopModeCheck(result.Value.Dealers[0].OCWWorkshopModeCheck);
      this.settings.putOnlineEVC(result.Value.Dealers[0].OnlineEVC);
      this.settings.putBrandDealerId(result.Value.Dealers[0].BrandDealerId);
      this.settings.putScripts(result.Value.Dealers[0].Scripts);
    }
    else
    {
      // With no dealers, the dealer, employee type and media dealer values are cleared; the
      // scripts, brand dealer id and other flags keep their earlier values.
      SaveDealer("", "");
      this.settings.putEmpType("");
      this.settings.putMediaDealerDetails("", "");
    }
    this.settings.putFileChunkSize(chunkSize);
    // Runs before routing, on every login that got this far, including password_expired.
    deleteExpiredMediaItems();
    // The settings above are already saved when the user is sent to change the expired password.
    if (result.Status.equals(StatusCodes.password_expired))
    {
      Intent intent = new Intent(this, NewPasswordActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mActivityState.setChangeState("LoginActivity", false);
      startActivity(intent);
      return;
    }
    // OpType A, C or E opens the dashboard on tab 0; any other type shows the permissions message
    // and stays on this screen.
    if ((result.Value != null) && (result.Value.Dealers != null) && (result.Value.Dealers.length > 0))
    {
      String opType = result.Value.Dealers[0].OpType;
      switch (opType)
      {
      case "A":
      case "C":
      case "E":
        this.settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivityState.setChangeState("LoginActivity", false);
        startActivity(intent);
        return;
      default:
        Toast.makeText(this, R.string.permissions, Toast.LENGTH_LONG).show();
        return;
      }
    }
    // Reached only when the reply has no dealers, so the user must pick one.
    Intent intent = new Intent(this, SelectDealerActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mActivityState.setChangeState("LoginActivity", false);
    startActivity(intent);
  }

  public void ForgotAgentClick(View view)
  {
    Intent intent = new Intent(this, ForgotAgentActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mActivityState.setChangeState("LoginActivity", false);
    startActivity(intent);
  }

  public void ForgotPasswordClick(View view)
  {
    Intent intent = new Intent(this, ForgotPasswordActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mActivityState.setChangeState("LoginActivity", false);
    startActivity(intent);
  }

  /**
   * The date is written day/month/four-digit year in the default locale; if formatting throws, an
   * empty date is stored instead. Any exception from the two puts shows the
   * password_encryption_error message instead of failing the login flow.
   */
  public void SaveLogin()
  {
    try
    {
      SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
      String loginDate = "";
      try
      {
        loginDate = format.format(new Date());
      }
      catch (Exception ignored) {}
      this.settings.putLoginDate(loginDate);
      this.settings.putUserNameAndPassword(this.authLoginHeader.APIHeader.Username, this.authLoginHeader.APIHeader.Password);
    }
    catch (Exception e)
    {
      Toast.makeText(this, R.string.password_encryption_error, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The same code is saved both with its name and as the primary dealer code; empty strings clear
   * both.
   */
  public void SaveDealer(String dealerCode, String dealerName)
  {
    this.settings.putDealerCodeAndName(dealerCode, dealerName);
    this.settings.putPrimaryDealerCode(dealerCode);
  }

  /**
   * Exceptions are only logged at debug level, so routing after login continues; the handler is
   * closed in finally on both paths.
   */
  private void deleteExpiredMediaItems()
  {
    DatabaseHandler handler = new DatabaseHandler(this);
    try
    {
      handler.createMediaUploadsTableHelper().deleteExpiredMediaItems();
    }
    catch (Exception e)
    {
      Log.d("LoginActivity", String.valueOf(e.getMessage()));
      return;
    }
    finally
    {
      handler.close();
    }
  }
}
