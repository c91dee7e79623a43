/*
 * Shows the header of one vehicle inspection and lets the user edit mileage, job type, inspection
 * type and completion, then move on to other screens or capture photos and videos. Each resume or
 * pull-to-refresh clears the form, requests the header through APIClient, and
 * ReceiveInspectionHeader fills the fields, badges, clocking icon and media counts from the local
 * upload table. Every action first stores a code in nextAction and calls saveInspection, which
 * posts the header only when something differs from the loaded copy and the input is valid.
 * goAction then runs the stored action, either at once or from ReceiveSaveInspectionHeader. A
 * capture records its file path in mCurrentMediaPath before the camera starts, and
 * onActivityResult writes a MediaItem row and starts UploadMediaService. Completed or closed
 * inspections switch the shared settings to read-only, and saves are skipped from then on.
 */
package uk.co.wellelor.aftersalesv2;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.InspectionHeaderRequest;
import uk.co.wellelor.aftersalesv2.API.SaveInspectionHeaderRequest;
import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Common.ActionDelegate;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadsTable;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionListeners;
import uk.co.wellelor.aftersalesv2.Model.CheckTypes;
import uk.co.wellelor.aftersalesv2.Model.InspectionHeader;
import uk.co.wellelor.aftersalesv2.Model.WorkType;
import uk.co.wellelor.aftersalesv2.Model.postInspectionHeader;

/**
 * Implements InspectionListeners so the API tasks started here can deliver their replies to
 * ReceiveInspectionHeader and ReceiveSaveInspectionHeader on this instance.
 */
public class InspectionActivity extends BaseAppCompatActivity implements InspectionListeners {

    /**
     * Also serves as the key under which the shared ActivityStateTracker records whether this
     * screen is alive; onCreate sets it and onDestroy clears it.
     */
    public static final String TAG = "InspectionActivity";
    // state
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    /**
     * Its refresh indicator is stopped in two places: by getInspection when offline, and by
     * ReceiveInspectionHeader once a reply arrives.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read once in onCreate, so a later change in settings is not seen until the activity is
     * recreated. An empty value makes uploadMedia start no service.
     */
    private String mediaUploadURL;
    /**
     * Starts as an empty Intent from the constructor. ReceiveInspectionHeader replaces it with the
     * clock-off, switch-line or clock-on screen, and goMenuClocking launches whatever it holds.
     */
    private Intent clockingIntent;
    /**
     * Slot 0 is left null so that slot i lines up with spinner position i, which sits behind the
     * "please select" entry at position 0.
     */
    private WorkType[] jobTypes;
    /**
     * Spinner positions map straight onto these slots. When the full list is loaded, the array is
     * one longer than the list and its last slot stays null.
     */
    private CheckTypes[] checkTypes;
    /**
     * True only after a successful header reply that carries a value. clearInspection resets it,
     * and MediaLaunch and MediaImageLaunch refuse to run while it is false.
     */
    private Boolean InspectionLoaded;
    /**
     * Reset on every header reply and set from ForceVHCClocking when the technician is not clocked
     * on to an untouched, editable inspection. While true, goMenuAll refuses to open the item
     * list.
     */
    private Boolean blnMustClockOn;
    /**
     * Action code that a button stores before calling saveInspection, read later by goAction.
     * "COMPLETE" has no case there, so completing only saves; it also tells the save paths to
     * restore the checkbox.
     */
    private String nextAction;
    /**
     * Shared settings object holding the current booking, inspection id, dealer details, media
     * keys and the read-only flag that this screen both reads and writes.
     */
    private GlobalSettings settings;
    /**
     * Built once in onCreate and sent again unchanged on every load, so the inspection is the one
     * held in settings when the screen was created.
     */
    private InspectionHeaderRequest APIParams;
    /**
     * Last header received. saveInspection compares the form against it to decide whether anything
     * changed, and it is null until the first successful load.
     */
    private InspectionHeader CurrentInspection;
    private ProgressBar progress;

    /**
     * Defaults in place before onCreate: no clocking target beyond an empty Intent, no forced
     * clock-on, nothing loaded and no pending action.
     */
    public InspectionActivity() {
        clockingIntent = new Intent();
        blnMustClockOn = false;
        InspectionLoaded = false;
        nextAction = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection);

        // state of the activity
        mActivityState.setChangeState(TAG, true);
        //  Material Design App Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title and subtitle are blanked because the custom toolbar_title and toolbar_version
        // views below show the dealer code and dealer name instead.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull clears the form first so stale values are not shown while the reload is in
        // flight; the indicator is stopped by the reply or by the offline branch of getInspection.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        clearInspection();
                        getInspection();
                    }
                }
        );

        settings = GlobalSettings.getInstance(getApplicationContext());
        // Captured here for uploadMedia; uploadFile passes this cached value rather than reading
        // settings again.
        mediaUploadURL = settings.getMediaUploadURL();
        TextView txt = (TextView) findViewById(R.id.toolbar_title);
        txt.setText(settings.getPrimaryDealerCode());
        txt = (TextView) findViewById(R.id.toolbar_version);
        txt.setText(settings.getDealerName());

        progress = (ProgressBar) findViewById(R.id.pbLoading);
        // The request describing which inspection header to fetch; getInspection passes the same
        // object on every call.
        APIParams = settings.createInspectionHeader();
        // A capture started before the system recreated this screen still needs its file path.
        if (savedInstanceState != null) {
            mCurrentMediaPath = savedInstanceState.getString("mCurrentMediaPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or a capture that finishes after
        // recreation finds no path to upload.
        outState.putString("mCurrentMediaPath", mCurrentMediaPath);
    }

    @Override
    public void onDestroy() {
        // Marks the screen as gone in the shared tracker before the framework tears the activity
        // down.
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        //  check loggedIn
        Utilities u = new Utilities();
        // An expired login blanks the stored login date and opens the login screen over a cleared
        // back stack; the steps below still run in this call.
        if (!u.getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent mnuScreen = new Intent(this, LoginActivity.class);
            mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mnuScreen);
        }
        // Each resume reloads the header, so returning from the details, damage or clocking
        // screens shows fresh counts and status.
        progress.setVisibility(View.VISIBLE);
        clearInspection();
        getInspection();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inspection_menu, menu);

        // Guards against the menu being built while settings has not yet been set on this
        // instance.
        if (settings == null) {
            settings = GlobalSettings.getInstance(getApplicationContext());
        }
        // hide media menu item where configured
        if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
            // When the configured media marque contains the Media_marque resource text, both
            // camera menu items are hidden; ReceiveInspectionHeader uses the same test to skip the
            // media counts.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mnu = menu.getItem(i);
                int id = mnu.getItemId();
                if (id == R.id.action_media || id ==  R.id.action_mediaImage) {
                    mnu.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Both media items go through ConfirmPrompt with the same title and text, and the
            // launch is passed in as the delegate rather than called directly.
            case R.id.action_media:
                Utilities.ConfirmPrompt(this, R.string.media_confirm_inspection_title, R.string.media_confirm_inspection, new ActionDelegate() {
                    @Override
                    public void Invoke() {
                        MediaLaunch();
                    }
                });
                return true;
            case R.id.action_mediaImage:
                Utilities.ConfirmPrompt(this, R.string.media_confirm_inspection_title, R.string.media_confirm_inspection, new ActionDelegate() {
                    @Override
                    public void Invoke() {
                        MediaImageLaunch();
                    }
                });
                return true;
            // Search, dashboard and logout save first through nextAction, while settings opens
            // straight away without saving.
            case R.id.action_search:
                MenuSearch();
                return true;
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts UploadMediaService for one file. An empty URL does nothing, and the static registry
     * check stops a second service start for a path already queued; the path is registered before
     * startService is called.
     */
    private void uploadMedia(Context context, String url, String mediaPath) {
        if (!url.equals("")) {
            if (!UploadMediaService.contains(mediaPath)) {
                Intent msgIntent = new Intent(context, UploadMediaService.class);
                msgIntent.putExtra("SERVICE_URL", url);
                msgIntent.putExtra("FILE_PATH", mediaPath);
                UploadMediaService.add(mediaPath);
                context.startService(msgIntent);
            }
        }
    }

    /**
     * Queues the file whose path is held in mCurrentMediaPath. It needs writable external storage,
     * skips a path already queued, and refuses a missing or zero-length file with a toast.
     * Otherwise it records a MediaItem built from the current booking values in settings and
     * starts the upload.
     */
    private void uploadFile() {
        if (Utilities.isExternalStorageAvailable() && !Utilities.isExternalStorageReadOnly() ) {
            final String mediaPath = mCurrentMediaPath;
            if (!UploadMediaService.contains(mediaPath)) {
                final File mediaFile = new File(mediaPath);
                //  refuse missing or empty files
                if (!mediaFile.exists() || mediaFile.length() == 0) {
                    Toast.makeText(this, R.string.media_zero_byte_error, Toast.LENGTH_LONG).show();
                } else {

                    String mediaUID = settings.getMediaUID();
                    String mediaMarque = settings.getMediaMarque();
                    // The inspection id stored on the row is what ReceiveInspectionHeader later
                    // matches to count media for this inspection.
                    Integer inspectionID = settings.getInspectionId();
                    String dealerName = settings.getDealerName();
                    String dealerCode = settings.getDealerCode();
                    String siteName = settings.getSiteName();
                    String securityKey = settings.getMediaSecurityKey();
                    String regNo = settings.getRegNo();
                    Integer bookingID = settings.getBookingId();
                    String customerName = settings.getCustName();
                    Integer agentId = 0;

                    // The API user name doubles as the agent number; for example "1234" gives
                    // 1234, while "abc" or a null name (which String.valueOf turns into "null")
                    // gives 0.
                    try {
                        String strUserName = String.valueOf(settings.getApiUserName());
                        agentId = Integer.parseInt(strUserName);
                    } catch (NumberFormatException ex) {
                        agentId = 0;
                    }

                    DatabaseHandler dbHandler;
                    MediaUploadsTable mediaUploadsTable;

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setFileName(mediaPath);
                    // Item id 0 marks the media as belonging to the inspection as a whole; the
                    // counting loop in ReceiveInspectionHeader takes only items with an id of 0 or
                    // below.
                    mediaItem.setItemId(0);
                    mediaItem.setSiteName(siteName);
                    mediaItem.setInspectionId(inspectionID);
                    mediaItem.setUniqueBookingId(0);
                    mediaItem.setDealerCode(dealerCode);
                    mediaItem.setDealerName(dealerName);
                    mediaItem.setDealerMarque(mediaMarque);
                    mediaItem.setDealerUid(mediaUID);
                    mediaItem.setSecurityKey(securityKey);
                    // A new row starts with no chunk sent, no server media id, no error and no
                    // failed attempts.
                    mediaItem.setLastChunk(0);
                    mediaItem.setMediaId(0);
                    mediaItem.setErrorMessage("");
                    mediaItem.setFailedAttempts(0);
                    mediaItem.setBooking(bookingID);
                    mediaItem.setDetails("");
                    mediaItem.setRegNo(regNo);
                    mediaItem.setCustomerName(customerName);
                    mediaItem.setAgentNumber(agentId);
                    // Chunk size comes from settings and is stored per row, so a later change does
                    // not alter rows already queued.
                    mediaItem.setChunkSize(settings.getFileChunkSize());

                    dbHandler = new DatabaseHandler(this);

                    try {
                        //  write initial record to database
                        mediaUploadsTable = dbHandler.createMediaUploadsTableHelper();
                        // A path that already has a row keeps its existing row and progress
                        // instead of getting a duplicate.
                        if (!mediaUploadsTable.mediaItemExists(mediaPath)) {
                            mediaUploadsTable.addMediaItem(mediaItem);
                        }
                    } catch (Exception ex) {
                        //  ignore database errors
                    } finally {
                        // The handler is closed whether or not the table helper threw. Database
                        // errors are swallowed above, so the upload is started either way.
                        dbHandler.close();
                    }
                    //  start upload message
                    uploadMedia(getApplicationContext(), mediaUploadURL, mediaPath);
                }
            }
        }
    }

    // activity when process is complete
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK results are acted on. The request code tells which capture returned, and
        // both paths end in uploadFile, which reads the path saved before the camera started.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            if (mCurrentMediaPath == null) {
                return;
            }
            uploadFile();
        }
        // The photo branch calls uploadFile without the null-path check used for video.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            uploadFile();
        }
    }



    /**
     * Set just before a camera launch and read by uploadFile when the result comes back. Kept in
     * the instance state, so it outlives a recreation while the camera app is open.
     */
    String mCurrentMediaPath;

    /**
     * Request codes passed to startActivityForResult by MediaVideo and MediaPicture and matched in
     * onActivityResult.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 2;

    /**
     * File.createTempFile creates an empty file in the app's own pictures folder, named with a
     * yyyyMMdd_HHmmss_ prefix, digits it adds itself, and .jpg. Setting mCurrentMediaPath here is
     * what lets uploadFile find the photo later.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Creating the file on disk before the camera opens gives FileProvider an existing file to
        // build the output URI from.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentMediaPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns the file path behind a content URI by reading its DATA column. Any failure, such as
     * a null cursor or a missing column, falls back to the URI's own path with "/root" removed, so
     * "/root/storage/a.jpg" becomes "/storage/a.jpg".
     */
    public String getMediaPathFromURI(Uri intent_uri) {
        Cursor cr = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cr = getContentResolver().query(intent_uri, proj, null, null, null);
            cr.moveToFirst();
            String filePath = cr.getString(cr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            return filePath;
        } catch (Exception e) {
            return intent_uri.getPath().replace("/root","");
        } finally {
            // The cursor is closed on both the success path and the fallback path.
            if (cr != null) {
                cr.close();
            }
        }
    }

    //region NavBar
    protected void MediaLaunch() {

        //  launch CIT Now if configured
        if (settings.isCitNowConfigured()) {
            // When an external recording tool is configured in settings, the registration,
            // customer name and booking id are handed to it and the method returns without any of
            // the checks below and without saving.
            Utilities.LaunchCitNow(this,
                    settings.getRegNo(),
                    settings.getCustName(),
                    String.valueOf(settings.getBookingId()));
            return;
        }
        //  check for camera capability
        if (!Utilities.isCameraAvailable(getApplicationContext())) {
            // The first of four refusals checked in order: camera hardware, a non-empty media
            // security key, a loaded inspection, then camera permission. Each shows its own toast
            // and stops.
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return;
        }
        //  test that mediaSecurityKey
        if (settings.getMediaSecurityKey().equals("")) {
            Toast.makeText(this, R.string.media_not_configured, Toast.LENGTH_LONG).show();
            return;
        }
        //  test whether inspection data loaded
        if (!InspectionLoaded) {
            Toast.makeText(this, R.string.inspection_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }
        //  check camera permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission exists only from Android M; on earlier versions the permission is
            // granted at install and this check is skipped.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();
                return;
            }
        }
        //  if changes have been made save inspection and then continue
        nextAction="MEDIAVID";
        // The capture runs from goAction as MediaVideo. That happens at once when there is nothing
        // to save or the screen is read-only, or after the save reply arrives. If validation
        // fails, the capture does not start.
        saveInspection();
    }

    /**
     * Same checks as MediaLaunch apart from the external tool branch, ending in MediaPicture
     * through goAction.
     */
    protected void MediaImageLaunch() {

        //  check for camera capability
        if (!Utilities.isCameraAvailable(getApplicationContext())) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return;
        }
        //  test that mediaSecurityKey
        if (settings.getMediaSecurityKey().equals("")) {
            Toast.makeText(this, R.string.media_not_configured, Toast.LENGTH_LONG).show();
            return;
        }
        //  test whether inspection data loaded
        if (!InspectionLoaded) {
            Toast.makeText(this, R.string.inspection_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }
        //  check camera permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();
                return;
            }
        }
        //  if changes have been made save inspection and then continue
        nextAction="MEDIAPIC";
        // Stores MEDIAPIC so goAction opens the photo camera once saving is settled.
        saveInspection();
    }

    /**
     * The menu actions below differ only in the code they store; the matching goMenu method does
     * the navigation.
     */
    protected void MenuDashboard() {
        nextAction="DASHBOARD";
        saveInspection();
    }

    protected void MenuSearch() {
        nextAction="SEARCH";
        saveInspection();
    }

    protected void MenuLogOut() {
        nextAction="LOGOUT";
        saveInspection();
    }

    /**
     * Settings is the only menu action that skips saving. It opens on top of this screen without
     * clearing the stack.
     */
    protected void MenuSettings() {
        Intent settingsIntent = new Intent(this, ViewSettingsActivity.class);
        startActivity(settingsIntent);
    }
    //endregion

    //region Inspection Item Links
    public void AllItemsClick(View view) {
        // Layout click handlers for the three category rows. Each stores its code and saves first,
        // and only ALL is also blocked by the forced clock-on flag.
        nextAction="ALL";
        saveInspection();
    }

    public void IdentifiedClick(View view) {
        nextAction="IDENTIFIED";
        saveInspection();
    }

    public void SoldClick(View view) {
        nextAction="SOLD";
        saveInspection();
    }
    //endregion

    public void clearInspection() {
        // Marks the inspection as not loaded first, so media actions are refused while a reload is
        // pending. Then it hides the media and category sections and blanks every field the reply
        // fills in.
        InspectionLoaded = false;
        ((LinearLayout) findViewById(R.id.media_upload_header)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.media_pending_header)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.media_failed_header)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.inspection_categories)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.regno)).setText("");
        ((TextView) findViewById(R.id.txtBookingNo)).setText("");
        ((TextView) findViewById(R.id.txtVehicle)).setText("");
        View imgView = (View) findViewById(R.id.imgDamage);
        imgView.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtCustomer)).setText("");
        ((EditText) findViewById(R.id.txtMileage)).setText("");
        Spinner spnJobType = (Spinner) findViewById(R.id.txtJobType);
        String[] slist = new String[]{getString(R.string.loading)};
        // One single-entry "loading" adapter is shared by both spinners until
        // ReceiveInspectionHeader replaces them. A save at this point sees position 0 and asks for
        // a job type.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, slist);
        spnJobType.setAdapter(adapter);
        spnJobType = (Spinner) findViewById(R.id.txtInspectionType);
        spnJobType.setAdapter(adapter);
        ((TextView) findViewById(R.id.txtCompleted)).setText("");
        ((CheckBox) findViewById(R.id.chkCompleted)).setChecked(false);
        ((TextView) findViewById(R.id.txtStatus)).setText("");
        imgView = (View) findViewById(R.id.imgItems);
        imgView.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtItems)).setText("");
        imgView = (View) findViewById(R.id.imgIdentified);
        imgView.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtIdentified)).setText("");
        imgView = (View) findViewById(R.id.imgSold);
        imgView.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtSold)).setText("");
    }

    /**
     * Shows the registration from settings straight away, then fetches the header in the
     * background when the device is online; the reply arrives in ReceiveInspectionHeader. Offline,
     * both indicators stop and the form stays cleared with InspectionLoaded false.
     */
    public void getInspection() {
        ((TextView) findViewById(R.id.regno)).setText(settings.getRegNo());

        if (Utilities.isDeviceOnline(this)) {
            //  get inspection details
            APIClient.getInspectionHeader ih = new APIClient().new getInspectionHeader();
            ih.setOnResultsListener(this);
            ih.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the screen from a header reply. A success with a value sets InspectionLoaded and
     * CurrentInspection, counts local media, applies the read-only lock, and fills both spinners,
     * the mileage, the completion state, the elapsed time, the category badges and the clocking
     * icon.
     */
    @Override
    public void ReceiveInspectionHeader(APIResponseResult<InspectionHeader> result) {
        //  hide any progressbar
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        // Cleared before the status check so a failed or empty reply cannot leave an old clock-on
        // block in place.
        blnMustClockOn = false;
        // Any status other than success shows the server message and leaves
        // InspectionLoaded false, so media actions stay refused.
        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {
            // A success with no value returns quietly: the indicators are already stopped and
            // InspectionLoaded stays false.
            if (result.Value == null) {
                return;
            }
            InspectionLoaded = true;
            CurrentInspection = result.Value;
            // Six counters: uploaded, failed and pending, each split into photos and videos. A
            // file name whose upper-cased form contains the R.string.mp4 text counts as video, and
            // anything else counts as photo.
            if (!settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
                //  count media uploads for this inspection
                Integer fpc = 0;
                Integer fvc = 0;
                Integer upc = 0;
                Integer uvc = 0;
                Integer ppc = 0;
                Integer pvc = 0;
                DatabaseHandler dbHandler;
                Integer inspID = settings.getInspectionId();
                dbHandler = new DatabaseHandler(this);
                try {
                    Iterator<MediaItem> items;
                    // Every stored media row is read and filtered in memory for the current
                    // inspection id.
                    items = dbHandler.createMediaUploadsTableHelper().getAllMediaItems().iterator();
                    try {
                        while (items.hasNext()) {
                            MediaItem item = items.next();
                            // only count inspection-level media of the current inspection
                            if (item.getInspectionId() == inspID  && item.getItemId() <= 0) {
                                // Order decides the bucket: a completed upload counts as uploaded
                                // whatever its failures, then rows at the failure limit count as
                                // failed, and the rest count as pending.
                                if (item.isUploadCompleted()) {
                                    if (item.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                        uvc++;
                                    } else {
                                        upc++;
                                    }
                                } else {
                                    if (item.isMaxFailedAttempts()) {
                                        if (item.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                            fvc++;
                                        } else {
                                            fpc++;
                                        }
                                    } else {
                                        if (item.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                            pvc++;
                                        } else {
                                            ppc++;
                                        }
                                    }
                                }
                            }
                        }
                    } catch(Exception ex) {
                        //  do nothing
                    }
                } catch (Exception e) {
                    //  do nothing
                } finally {
                    // Any database error stops counting with whatever totals were reached; the
                    // handler is closed in all cases.
                    dbHandler.close();
                }
                //  upload header
                if (upc > 0 || uvc > 0) {
                    ((LinearLayout) findViewById(R.id.media_upload_header)).setVisibility(View.VISIBLE);
                    // Each header appears only when one of its two counts is non-zero, since
                    // clearInspection hid them all. For example, 2 photos and 1 video show as
                    // "<Media_photos> 2   <Media_videos> 1".
                    TextView txtCount = ((TextView) findViewById(R.id.txtMedia_upload));
                    txtCount.setText(getString(R.string.Media_photos) + " " + upc + "   " + getString(R.string.Media_videos) + " " + uvc);
                }
                //  failed header
                if (fpc > 0 || fvc > 0) {
                    ((LinearLayout) findViewById(R.id.media_failed_header)).setVisibility(View.VISIBLE);
                    TextView txtCount = ((TextView) findViewById(R.id.txtMedia_failed));
                    txtCount.setText(getString(R.string.Media_photos) + " " + fpc + "   " + getString(R.string.Media_videos) + " " + fvc);
                }
                //  pending header
                if (ppc > 0 || pvc > 0) {
                    ((LinearLayout) findViewById(R.id.media_pending_header)).setVisibility(View.VISIBLE);
                    TextView txtCount = ((TextView) findViewById(R.id.txtMedia_pending));
                    txtCount.setText(getString(R.string.Media_photos) + " " + ppc + "   " + getString(R.string.Media_videos) + " " + pvc);
                }
            }

            //  Mileage
            EditText txtMileage = ((EditText) findViewById(R.id.txtMileage));

            //  hold mileage for clocking
            EditText txtMileageLatest = ((EditText) findViewById(R.id.txtMileageLatest));

            //  Complete
            CheckBox chkCompleted = ((CheckBox) findViewById(R.id.chkCompleted));

            //  Job Type
            Utilities u = new Utilities();
            // getDate converts the server values. Both an empty result and the placeholder date
            // string that the code compares against are treated as "not set" throughout.
            String strClosedDate = u.getDate(result.Value.Closed);
            String strCompletedDate = u.getDate(result.Value.Completed);
            Boolean blnReadOnly = settings.getReadOnly();
            Spinner spnJobType = (Spinner) findViewById(R.id.txtJobType);
            Spinner spnInspectionType = (Spinner) findViewById(R.id.txtInspectionType);
            //  ensure we have lockdown in place if complete or completed
            if ((!blnReadOnly) && (strCompletedDate.equals("") == false && strCompletedDate.equals("01/01/1900") == false ||
                    strClosedDate.equals("") == false && strClosedDate.equals("01/01/1900") == false)) {
                // An editable inspection that has a completed or a closed date becomes read-only,
                // and the flag is stored in settings so saveInspection stops posting. Nothing in
                // this method clears the flag again.
                blnReadOnly = true;
                settings.putReadOnly(true);
            }
            // disable fields that are read only
            if (blnReadOnly) {
                // Only mileage, the checkbox and the job type are toggled here; the inspection
                // type spinner's state is set by the check type branch below.
                txtMileage.setEnabled(false);
                chkCompleted.setEnabled(false);
                spnJobType.setEnabled(false);
            } else {
                txtMileage.setEnabled(true);
                chkCompleted.setEnabled(true);
                spnJobType.setEnabled(true);
            }
            ((TextView) findViewById(R.id.txtBookingNo)).setText(String.valueOf(settings.getBookingId()));
            // The inspection type list is offered only when the screen is editable and the server
            // sent check types. The current type is found by name, and a later duplicate name
            // wins.
            if ((!blnReadOnly) && result.Value != null && result.Value.CheckTypes != null && result.Value.CheckTypes.length != 0) {
                // One slot longer than the list, with the last slot never filled. Positions 0 to
                // n-1 match spinner positions 0 to n-1, unlike jobTypes, which has a leading
                // placeholder.
                checkTypes = new CheckTypes[result.Value.CheckTypes.length + 1];
                String[] info = new String[result.Value.CheckTypes.length];
                Integer index = 0;

                // insert the inspection types into table
                for (Integer i = 0; i < result.Value.CheckTypes.length; i++) {
                    if (result.Value.CheckTypes[i].Name.equals(result.Value.InspectionType)) {
                        index = i;
                    }
                    info[i] = result.Value.CheckTypes[i].Name;
                    checkTypes[i] = new CheckTypes();
                    checkTypes[i].Id = result.Value.CheckTypes[i].Id;
                    checkTypes[i].Name = result.Value.CheckTypes[i].Name;
                }
                //  load inspection types in combobox
                ArrayAdapter<String> spnInspectionTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, info);
                spnInspectionType.setAdapter(spnInspectionTypeAdapter);
                spnInspectionType.setClickable(true);
                spnInspectionType.setEnabled(true);
                //  check for selected index
                if (index > 0) {
                    spnInspectionType.setSelection(index);
                }
            } else {
                // Fallback for read-only screens or no list: a single disabled entry showing the
                // current type name with Id 0, which saveInspection then posts as 0.
                String[] info = new String[1];
                info[0] = result.Value.InspectionType;
                checkTypes = new CheckTypes[1];
                checkTypes[0] = new CheckTypes();
                checkTypes[0].Id = 0;
                checkTypes[0].Name = result.Value.InspectionType;
                ArrayAdapter<String> spnInspectionTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, info);
                spnInspectionType.setAdapter(spnInspectionTypeAdapter);
                spnInspectionType.setClickable(false);
                spnInspectionType.setEnabled(false);
            }
            ((TextView) findViewById(R.id.txtVehicle)).setText(result.Value.Vehicle);
            View imgView = (View) findViewById(R.id.imgDamage);
            imgView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCustomer)).setText(result.Value.Customer);
            Integer mileage;
            try {
                // Parsing through String.valueOf turns a null mileage into "null", which throws
                // and becomes 0. Zero is shown as blank, so a later save asks for a mileage; a
                // value of 45210 shows as "45210".
                mileage = Integer.parseInt(String.valueOf(result.Value.Mileage));
            } catch (Exception ex) {
                mileage = 0;
            }
            if (mileage == 0) {
                txtMileage.setText("");
            } else {
                txtMileage.setText(String.valueOf(mileage));
            }
            try {
                // The latest mileage follows the same rule: zero or unreadable values leave the
                // field blank.
                mileage = Integer.parseInt(String.valueOf(result.Value.MileageLatest));
            } catch (Exception ex) {
                mileage = 0;
            }
            if (mileage == 0) {
                txtMileageLatest.setText("");
            } else {
                txtMileageLatest.setText(String.valueOf(mileage));
            }

            TextView txtCompleted = ((TextView) findViewById(R.id.txtCompleted));
            // The box is ticked exactly when a real completed date exists, the same test
            // saveInspection uses to detect a change.
            chkCompleted.setChecked(!strCompletedDate.equals("") && !strCompletedDate.equals("01/01/1900"));

            String strTimeElapsed = "";
            //  get the attendance logs
            String strStartedDate = u.getDate(result.Value.Started);
            // The elapsed time runs from start to completion when both are set, or from start to
            // now when the inspection is neither completed nor closed. It stays blank otherwise,
            // including when no start date is set.
            if ((!strStartedDate.equals("")) && (!strStartedDate.equals("01/01/1900"))) {
                if ((!strCompletedDate.equals("")) && (!strCompletedDate.equals("01/01/1900"))) {
                    strTimeElapsed = u.getTimeDiffString(result.Value.Started, result.Value.Completed);
                } else {
                    //  because the web service sometime inserts 01/01/1900 for dates
                    try {
                        if ((strClosedDate.equals("")) || (strClosedDate.equals("01/01/1900"))) {
                            SimpleDateFormat sdf;
                            // The current time is formatted in the yyyy-MM-dd'T'HH:mm pattern and
                            // passed as the end time; any exception leaves the text blank.
                            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                            String strNow = sdf.format(new Date());
                            strTimeElapsed = u.getTimeDiffString(result.Value.Started, strNow);
                        }
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            }
            txtCompleted.setText(strTimeElapsed);

            TextView txtStatus = ((TextView) findViewById(R.id.txtStatus));
            txtStatus.setText(result.Value.Status);


            RelativeLayout rlCategories = (RelativeLayout) findViewById(R.id.inspection_categories);
            TextView txtItems = (TextView) findViewById(R.id.txtItems);
            TextView lblItems = (TextView) findViewById(R.id.items);
            imgView = (View) findViewById(R.id.imgItems);

            // An untouched, editable inspection hides the categories and shows a grey badge with a
            // start prompt. A read-only inspection shows the categories even with zero items.
            if (result.Value.ItemsInspected == 0 && !blnReadOnly) {
                rlCategories.setVisibility(View.GONE);
                imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey));
                imgView.setVisibility(View.VISIBLE);
                txtItems.setText(getString(R.string.start_inspection));
                lblItems.setText(result.Value.ItemsInspected + " " + getString(R.string.inspection_items));
            } else {
                rlCategories.setVisibility(View.VISIBLE);
                imgView.setVisibility(View.VISIBLE);
                imgView = (View) findViewById(R.id.imgIdentified);
                imgView.setVisibility(View.VISIBLE);
                imgView = (View) findViewById(R.id.imgSold);
                imgView.setVisibility(View.VISIBLE);
                // Missing colour codes default differently: items inspected falls back to "0",
                // which lands on grey, while identified and sold fall back to "3", which is green.
                // "1" means red, "2" amber and "3" green.
                if (result.Value.ItemsInspectedRAG == null) {
                    result.Value.ItemsInspectedRAG = "0";
                }
                imgView = (View) findViewById(R.id.imgItems);
                //  set colour for ItemsInspected
                switch (result.Value.ItemsInspectedRAG) {
                    case "1":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragRed));
                        break;
                    case "2":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragAmber));
                        break;
                    case "3":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragGreen));
                        break;
                    default:
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey));
                        break;
                }
                if (result.Value.ItemsIdentifiedRAG == null) {
                    result.Value.ItemsIdentifiedRAG = "3";
                }
                imgView = (View) findViewById(R.id.imgIdentified);
                //  set colour for ItemsIdentified
                switch (result.Value.ItemsIdentifiedRAG) {
                    case "1":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragRed));
                        break;
                    case "2":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragAmber));
                        break;
                    case "3":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragGreen));
                        break;
                    default:
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey));
                        break;
                }

                if (result.Value.ItemsSoldRAG == null) {
                    result.Value.ItemsSoldRAG = "3";
                }
                imgView = (View) findViewById(R.id.imgSold);
                //  set colour for this RAG
                switch (result.Value.ItemsSoldRAG) {
                    case "1":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragRed));
                        break;
                    case "2":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragAmber));
                        break;
                    case "3":
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragGreen));
                        break;
                    default:
                        imgView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey));
                        break;
                }
                // Counts are shown with their label, so 12 inspected items read "12 <inspected>",
                // and the prompt label switches to the all-items text.
                txtItems.setText(result.Value.ItemsInspected + " " + getString(R.string.inspected));
                txtItems = (TextView) findViewById(R.id.txtIdentified);
                txtItems.setText(result.Value.ItemsIdentified + " " + getString(R.string.items));
                txtItems = (TextView) findViewById(R.id.txtSold);
                txtItems.setText(result.Value.ItemsSold + " " + getString(R.string.items));
                lblItems.setText(getString(R.string.all_items));
            }

            //  Check clocking
            ImageView img = (ImageView) findViewById(R.id.clocking);
            imgView = (View) findViewById(R.id.imgClocking);
            // With PDA clocking off in settings, or no clocking line in the reply, both clocking
            // views are hidden and clockingIntent keeps its previous value.
            if (!settings.getPDAClocking() || result.Value.ClockingHealthCheckLine == null) {
                img.setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);
            } else {
                Double allowedTime = 0.0;
                // A technician already clocked on gets the clock-off screen and the target time.
                // Otherwise the icon is clock-on, the target is the switch-line screen or the
                // clock-on screen with VIN, brand and email extras, and the allowed time is used.
                if (result.Value.ClockingHealthCheckLine.TechClockedOn == true) {
                    img.setImageResource(R.drawable.clock_off);
                    clockingIntent = new Intent(this, ClockOffActivity.class);
                    allowedTime = result.Value.ClockingHealthCheckLine.TargetTime;
                } else {
                    img.setImageResource(R.drawable.clock_on);
                    if (result.Value.SwitchLine) {
                        clockingIntent = new Intent(this, SwitchLineActivity.class);
                    } else {
                        clockingIntent = new Intent(this, ClockOnActivity.class);
                        clockingIntent.putExtra("vin", result.Value.Chassis);
                        clockingIntent.putExtra("ocwBrand", result.Value.OCWBrand);
                        clockingIntent.putExtra("email", result.Value.Email);
                    }
                    allowedTime = result.Value.ClockingHealthCheckLine.Allowed;
                    // if marked as never inspected and not readonly, we MUST clock on
                    if (result.Value.ItemsInspected == 0 && !blnReadOnly) {
                        // Forced clock-on applies only to an untouched, editable inspection, and
                        // then only when the server's ForceVHCClocking flag is set.
                        blnMustClockOn = result.Value.ForceVHCClocking;
                    }
                }
                // save the details in the settings
                settings.putLabourDetails(
                        result.Value.ClockingHealthCheckLine.LineId,
                        result.Value.ClockingHealthCheckLine.RepairCodeId,
                        result.Value.ClockingHealthCheckLine.Note1,
                        allowedTime,
                        result.Value.ClockingHealthCheckLine.ClockedOn,
                        result.Value.ClockingHealthCheckLine.RegularWork,
                        result.Value.ClockingHealthCheckLine.AuthorityLabour,
                        0,
                        true);
                //  check authorise flag if not null
                if (result.Value.ClockingHealthCheckLine.Authorise != null) {
                    // A null Authorise flag shows the clocking views, 1 shows them, and any other
                    // value hides them.
                    if (result.Value.ClockingHealthCheckLine.Authorise != 1) {
                        img.setVisibility(View.GONE);
                        imgView.setVisibility(View.GONE);
                    } else {
                        img.setVisibility(View.VISIBLE);
                        imgView.setVisibility(View.VISIBLE);
                    }
                } else {
                    img.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
            // Job types are shifted by one behind a "please select" entry at position 0. For
            // example, [Service, Repair] with current "Repair" gives [prompt, Service, Repair] and
            // index 2.
            if (result.Value != null && result.Value.JobTypes.length != 0) {
                jobTypes = new WorkType[result.Value.JobTypes.length + 1];
                String[] info = new String[result.Value.JobTypes.length + 1];
                int index = 0;
                info[0] = getString(R.string.please_select);
                // insert the job types into table
                for (int i = 1; i < result.Value.JobTypes.length + 1; i++) {
                    if (result.Value.JobTypes[i - 1].Description.equals(result.Value.JobType)) {
                        index = i;
                    }
                    info[i] = result.Value.JobTypes[i - 1].Description;
                    jobTypes[i] = new WorkType();
                    jobTypes[i].Id = result.Value.JobTypes[i - 1].Id;
                    jobTypes[i].Description = result.Value.JobTypes[i - 1].Description;
                }
                //  load jobtypes in combobox
                ArrayAdapter<String> jobTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, info);
                spnJobType.setAdapter(jobTypeAdapter);
                spnJobType.setClickable(true);

                //  check for previous setting
                if (index > 0) {
                    spnJobType.setSelection(index);
                }
                //  set up the click event to allow completed to be marked
                chkCompleted.setOnClickListener(new View.OnClickListener() {
                    // The completed checkbox only gets its confirmation handler in this branch,
                    // when job types were sent.
                    @Override
                    public void onClick(View v) {
                        confirmComplete();
                    }
                });
                //  hide keyboard if still visible
                txtMileage.clearFocus();
                // Focus is cleared first, then the keyboard is hidden using the focused window's
                // token, or null if nothing has focus.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // With no job types, a single "no data" entry sits at position 0, so
                // saveInspection always reports that a job type must be selected.
                String[] info = new String[1];
                info[0] = getString(R.string.no_data);
                //  set adapter showing no data
                ArrayAdapter<String> jobTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, info);
                spnJobType.setAdapter(jobTypeAdapter);
            }

        }
    }

    /**
     * Decides whether to post the header before running nextAction. A read-only screen goes
     * straight to goAction. Otherwise the form is validated and compared with CurrentInspection:
     * invalid changes show a message and stay, valid changes post when online, and no change runs
     * goAction at once.
     */
    public void saveInspection() {

        if (settings.getReadOnly()) {
            goAction();
            return;
        }

        SaveInspectionHeaderRequest SIHR = new SaveInspectionHeaderRequest();
        postInspectionHeader postIH = new postInspectionHeader();

        Boolean updateBookingDetails = false;
        String strMessage = "";
        Integer jobType = 0;
        Integer inspectionType = 0;
        Integer mileage = 0;

        //  mandatory job type
        Integer index = 0;
        index = ((Spinner) findViewById(R.id.txtJobType)).getSelectedItemPosition();
        // Position 0 is the prompt. If the loaded header already had a job type, leaving it
        // unselected counts as a change, so the missing-job-type message blocks the action.
        if (index == 0) {
            if ((CurrentInspection != null)
                    && CurrentInspection.JobType != null)  {
                if (!CurrentInspection.JobType.equals("")) {
                    updateBookingDetails = true;
                }
            }
            strMessage = getString(R.string.select_job_type);
        } else {
            try {
                // jobTypes slots line up with spinner positions, so position 2 reads jobTypes[2],
                // the second real entry. A differing description marks a change.
                jobType = Integer.parseInt(String.valueOf(jobTypes[index].Id));
                if (CurrentInspection != null && CurrentInspection.JobType != null) {
                    if (!CurrentInspection.JobType.equals(jobTypes[index].Description)) {
                        updateBookingDetails = true;
                    }
                }
            } catch (NumberFormatException ex) {
                //  return message
                jobType = 0;
            }
            if (jobType == 0) {
                strMessage = getString(R.string.select_job_type);
            }
        }

        //  mandatory inspection type
        index = ((Spinner) findViewById(R.id.txtInspectionType)).getSelectedItemPosition();
        // Inspection type positions map straight onto checkTypes with no placeholder. In the
        // single-entry fallback the Id is 0, so 0 is posted unchanged. Before any header has
        // loaded there are no check types, and 0 is kept.
        if (checkTypes != null) {
            try {
                inspectionType = Integer.parseInt(String.valueOf(checkTypes[index].Id));
                if (CurrentInspection != null && CurrentInspection.InspectionType != null) {
                    if (!CurrentInspection.InspectionType.equals(checkTypes[index].Name)) {
                        updateBookingDetails = true;
                    }
                }
            } catch (NumberFormatException ex) {
                //  return message
                inspectionType = 0;
            }
        }

        //  test for mileage and that numeric
        EditText txtMileage = (EditText) findViewById(R.id.txtMileage);
        // A blank, zero or non-numeric mileage sets the enter-mileage message; "abc" parses to 0
        // and gets the same message.
        if (txtMileage.getText().toString().equals("")) {
            strMessage = getString(R.string.enter_mileage);
        } else {
            try {
                mileage = Integer.parseInt(String.valueOf(txtMileage.getText()));
            } catch (NumberFormatException ex) {
                //  return message
                mileage = 0;
            }
            if (mileage == 0) {
                strMessage = getString(R.string.enter_mileage);
            }
        }
        // Compared as strings so the stored value's type does not matter; a stored 45210 and a
        // typed 45210 compare equal.
        if (CurrentInspection != null && CurrentInspection.Mileage != null) {
            if (!String.valueOf(CurrentInspection.Mileage).equals(String.valueOf(mileage))) {
                updateBookingDetails = true;
            }
        }
        //  always save a mileage once the inspection has been retrieved
        if (CurrentInspection != null && mileage != 0) {
            // As a result, once a header has loaded with a usable mileage, nearly every action
            // posts a save before moving on.
            updateBookingDetails = true;
        }


        //  work out completed flag
        CheckBox chkCompleted = (CheckBox) findViewById(R.id.chkCompleted);
        if (CurrentInspection != null) {
            Utilities u = new Utilities();
            String strCompletedDate = u.getDate(CurrentInspection.Completed);
            // A change is also marked when the checkbox disagrees with whether the server holds a
            // real completed date.
            if (chkCompleted.isChecked() != (strCompletedDate.equals("") == false && strCompletedDate.equals("01/01/1900") == false)) {
                updateBookingDetails = true;
            }
        }

        // A validation message only surfaces when something changed; an untouched form with
        // missing values still lets the user leave.
        if (updateBookingDetails && !strMessage.equals("")) {
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
            //  restore state of the check box if message has been given
            if (nextAction.equals("COMPLETE")) {
                chkCompleted.setChecked(false);
                chkCompleted.setEnabled(true);
            }
        } else {
            if (updateBookingDetails) {
                if (Utilities.isDeviceOnline(this) == true) {
                    progress.setVisibility(View.VISIBLE);
                    // The posted body carries the inspection type id, job type id, mileage and
                    // completed flag, plus the inspection id and API header from settings.
                    postIH.TypeId = inspectionType;
                    postIH.JobType = jobType;
                    postIH.Mileage = mileage;

                    //  test if chcecked
                    postIH.InputCompleted = chkCompleted.isChecked();

                    SIHR.APIHeader = settings.createApiHeader();
                    SIHR.InspectionHeader = postIH;
                    SIHR.InspectionHeader.InspectionId = settings.getInspectionId();
                    APIClient.saveInspectionHeader ih = new APIClient().new saveInspectionHeader();
                    ih.setOnResultsListener(this);
                    // The call is asynchronous, and goAction runs later from
                    // ReceiveSaveInspectionHeader rather than here.
                    ih.execute(SIHR);
                } else {
                    progress.setVisibility(View.INVISIBLE);
                    //  restore state of the check box if message has been given
                    if (nextAction.equals("COMPLETE")) {
                        chkCompleted.setChecked(false);
                        chkCompleted.setEnabled(true);
                    }
                    // Offline with changes, no action runs; the user stays on this screen with the
                    // message.
                    Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
                }
            } else {
                goAction();
            }
        }
    }

    /**
     * Runs once a save reply arrives. goAction is called on both outcomes, so a failed save still
     * carries on with the pending action after showing the server message.
     */
    @Override
    public void ReceiveSaveInspectionHeader(APIResponseResult<Boolean> result) {
        //  hide any progressbar
        progress.setVisibility(View.INVISIBLE);
        if (!result.Status.equals(StatusCodes.success)) {
            if (nextAction.equals("COMPLETE")) {
                CheckBox chkCompleted = ((CheckBox) findViewById(R.id.chkCompleted));
                chkCompleted.setChecked(false);
                chkCompleted.setEnabled(true);
            }
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {
            // A successful completion locks the form, stores read-only in settings and sets the
            // status text locally without reloading the header.
            if (nextAction.equals("COMPLETE")) {
                CheckBox chkCompleted = ((CheckBox) findViewById(R.id.chkCompleted));
                chkCompleted.setChecked(true);
                EditText txtMileage = ((EditText) findViewById(R.id.txtMileage));
                Spinner spnJobType = (Spinner) findViewById(R.id.txtJobType);
                Spinner spnInspectionType = (Spinner) findViewById(R.id.txtInspectionType);

                //  disable fields and set booking to readonly mode
                spnInspectionType.setEnabled(false);
                settings.putReadOnly(true);
                txtMileage.setEnabled(false);
                chkCompleted.setEnabled(false);
                spnJobType.setEnabled(false);
                TextView txtStatus = ((TextView) findViewById(R.id.txtStatus));
                txtStatus.setText("Complete");
            }
            Toast.makeText(this, R.string.details_saved, Toast.LENGTH_LONG).show();
        }
        goAction();
    }

    //region Inspection Damage
    public void damageClick(View view) {
        //  if changes have been made save inspection and then continue
        nextAction="DAMAGE";
        // Damage and clocking also save first; the navigation happens in goMenuDamage and
        // goMenuClocking.
        saveInspection();
    }
    //endregion

    //region Clock On
    public void clockingClick(View view) {
        //  if changes have been made save inspection and then continue
        nextAction="CLOCKING";
        saveInspection();
    }
    //endregion

    public void goAction() {

        // Unknown codes, including "COMPLETE" and the empty default, do nothing. nextAction is
        // never reset here, so it keeps its value until the next button sets it.
        switch (nextAction) {
            case "DASHBOARD":
                goMenuDashboard();
                break;
            case "MEDIAVID":
                MediaVideo();
                break;
            case "MEDIAPIC":
                MediaPicture();
                break;
            case "SEARCH":
                goMenuSearch();
                break;
            case "LOGOUT":
                goMenuLogOut();
                break;
            case "BACK":
                goMenuBack();
                break;
            case "ALL":
                goMenuAll();
                break;
            case "IDENTIFIED":
                goMenuIdentification();
                break;
            case "SOLD":
                goMenuSold();
                break;
            case "DAMAGE":
                goMenuDamage();
                break;
            case "CLOCKING":
                goMenuClocking();
                break;
        }
    }

    //region Go Actions
    public void goMenuBack() {
        // The booking tab is stored before the booking management screen opens over a cleared
        // stack.
        settings.putBookingTab(1);
        Intent bkSearchScreen = new Intent(this, BookingManagementActivity.class);
        bkSearchScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(bkSearchScreen);
    }

    public void goMenuLogOut() {
        Intent mnuScreen = new Intent(this, LoginActivity.class);
        mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mnuScreen);
    }

    public void goMenuAll() {
        // Only the all-items route checks the forced clock-on flag; the identified and sold routes
        // open without it.
        if (blnMustClockOn) {
            Toast.makeText(this, R.string.clocked_on_message, Toast.LENGTH_LONG).show();
            return;
        }
        // The current section is reset to -1 before the details screen opens, and the
        // OPTION_SELECTED extra picks which list it shows.
        settings.putCurrentIsSection(-1);
        Intent mnuScreen = new Intent(this, InspectionDetailsActivity.class);
        mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mnuScreen.putExtra("OPTION_SELECTED", "ALL");
        startActivity(mnuScreen);
    }

    public void goMenuIdentification() {
        settings.putCurrentIsSection(-1);
        Intent mnuScreen = new Intent(this, InspectionDetailsActivity.class);
        mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mnuScreen.putExtra("OPTION_SELECTED", "IDENTIFIED");
        startActivity(mnuScreen);
    }

    public void goMenuSold() {
        settings.putCurrentIsSection(-1);
        Intent mnuScreen = new Intent(this, InspectionDetailsActivity.class);
        mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mnuScreen.putExtra("OPTION_SELECTED", "SOLD");
        startActivity(mnuScreen);
    }

    public void goMenuDashboard() {
        // The dashboard tab is stored as 0 before the dashboard opens.
        settings.putDashboardTab(0);
        Intent dashboardScreen = new Intent(this, DashboardActivity.class);
        dashboardScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashboardScreen);
    }

    public void goMenuSearch() {
        Intent searchScreen = new Intent(this, BookingSearchActivity.class);
        searchScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(searchScreen);
    }

    public void goMenuDamage() {
        Intent mnuScreen = new Intent(this, InspectionDamageActivity.class);
        mnuScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mnuScreen);
    }

    public void goMenuClocking() {
        // Launches the target chosen in ReceiveInspectionHeader, including any extras added there.
        clockingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(clockingIntent);
    }
    //endregion

    @Override
    public void onBackPressed() {
    //  if changes have been made save inspection and then continue
        nextAction="BACK";
        saveInspection();
    }

    //region Media
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Same naming scheme as createImageFile with an .mp4 suffix, also stored in the pictures
        // folder, and it also sets mCurrentMediaPath.
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentMediaPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Proceeds only when some app can handle video capture. A file that cannot be created ends the
     * method without a message, and a failure to start the camera is shown as a toast.
     */
    public void MediaVideo() {
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideo.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                //  file IO error;
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {

                // FileProvider builds a content URI the camera app can write to; the authority
                // must match a provider declared for the app.
                Uri videoURI = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        videoFile);

                takeVideo.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                try {
                    startActivityForResult(takeVideo, REQUEST_VIDEO_CAPTURE);
                } catch (Exception ex) {
                    Toast.makeText(this, "Image capture error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //  activate the camera
    public void MediaPicture() {
        // Same flow as MediaVideo for a still photo, without the try around the launch.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                //  file IO error;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                Uri photoURI = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    //endregion

    //  complete the inspection test confirmation
    public void confirmComplete() {

        // The not-inspected text replaces the normal completion question when the loaded header is
        // flagged as never inspected.
        String strMsg = getString(R.string.complete_inspection_message);
        if (CurrentInspection.NotInspected)
            strMsg = getString(R.string.not_inspected_message);



        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox chkCompleted = ((CheckBox) findViewById(R.id.chkCompleted));

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        chkCompleted.setEnabled(false);
                        // The box is already ticked by the user's click, so saveInspection sees it
                        // differ from the server and posts. ReceiveSaveInspectionHeader then locks
                        // the form or restores the box.
                        nextAction = "COMPLETE";
                        saveInspection();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        chkCompleted.setChecked(false);
                        break;
                }
            }

        };
        // Only the Yes and No buttons reach the listener. Dismissing the dialog with back or a tap
        // outside it unticks the box as No does.
        new AlertDialog.Builder(this)
                .setMessage(strMsg)
                .setPositiveButton("Yes", ocl)
                .setNegativeButton("No", ocl)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((CheckBox) findViewById(R.id.chkCompleted)).setChecked(false);
                    }
                })
                .show();

    }

}
