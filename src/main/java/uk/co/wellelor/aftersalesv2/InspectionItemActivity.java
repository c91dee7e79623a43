package uk.co.wellelor.aftersalesv2;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.DeleteInspectionItemRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionItemRequest;
import uk.co.wellelor.aftersalesv2.API.SaveInspectionItemRequest;
import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Common.ActionDelegate;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadsTable;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionItemListeners;
import uk.co.wellelor.aftersalesv2.Model.BrakeMeasurement;
import uk.co.wellelor.aftersalesv2.Model.InspectionItem;
import uk.co.wellelor.aftersalesv2.Model.Outcome;
import uk.co.wellelor.aftersalesv2.Model.postBrakeMeasurements;
import uk.co.wellelor.aftersalesv2.Model.postInspectionItem;

/**
 * Edits one normal (non-tyre) inspection item: an outcome, or four brake outcomes when the item
 * has brake measurements, no-parts flag, RAG with deferral, notes, and photo or video capture.
 * The item identity comes from GlobalSettings. Every exit path saves first when something has
 * changed.
 */
public class InspectionItemActivity extends BaseAppCompatActivity implements InspectionItemListeners {
    public static final String TAG = "InspectionItemActivity";
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private InspectionItemRequest APIParams;
    private Spinner txtType,txtworkFound,txtInnerNS,txtOuterNS,txtInnerOS,txtOuterOS;
    private EditText txtDate,txtDetails,txtNumber;
    private CheckBox chknoParts;
    private LinearLayout grpGreen,grpAmber,grpRed,grpDeferred;
    private Boolean ReadOnly = true;
    private Button btnSave;
    private ProgressBar progress;
    /**
     * Baseline from the last load or successful save. SaveItem sends only when the form differs
     * from it.
     */
    private InspectionItem CurrentDetails;
    /**
     * intRAG is 0 for none and 1 to 3 for red, amber and green.
     */
    private Integer intRAG = 0;
    private Outcome[] outcomes;
    /**
     * True when the item has brake measurements: the four brake spinners replace the single
     * outcome spinner.
     */
    private Boolean blnBrakes = false;
    private Boolean blnSetLowest = true;
    private String nextAction = ""; //PREVIOUS,NEXT,BACK,LOGOUT,HEADER,DETAILS,MEDIAPIC,MEDIAVID
    private InspectionItem itemDetails;
    private SaveInspectionItemRequest saveItemRequest;
    static final int REQUEST_VIDEO_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 2;
    String mCurrentMediaPath;
    private String mediaUploadURL;
    private DeleteInspectionItemRequest APIParamsDelete;
    private GlobalSettings settings;

    /**
     * Shared by the unit, outcome and brake spinners. Each spinner's tag holds the position last
     * applied, so the selections made in setForm and setDetails, which the spinner reports again
     * once laid out, do not replace the loaded RAG, deferral and notes.
     */
    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (Integer.valueOf(position).equals(parent.getTag())) return;
            parent.setTag(position);

            if (parent == txtType) {
                setDeferredDate();
            } else if (parent == txtworkFound) {
                setDeferredRAG(position);
            } else {
                checkBrakes();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_item);

        // Marks this screen active in the shared tracker; onDestroy clears the mark.
        mActivityState.setChangeState(TAG, true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        txtType = (Spinner)findViewById(R.id.txtType);
        txtNumber = (EditText)findViewById(R.id.txtNumber);
        txtDate = (EditText)findViewById(R.id.txtDate);
        txtworkFound = (Spinner)findViewById(R.id.txtworkFound);
        txtInnerNS = (Spinner)findViewById(R.id.txtInnerNS);
        txtOuterNS = (Spinner)findViewById(R.id.txtOuterNS);
        txtInnerOS = (Spinner)findViewById(R.id.txtInnerOS);
        txtOuterOS = (Spinner)findViewById(R.id.txtOuterOS);
        chknoParts = (CheckBox)findViewById(R.id.chknoParts);
        grpDeferred = (LinearLayout)findViewById(R.id.grpDeferred);
        grpRed = (LinearLayout)findViewById(R.id.grpRed);
        grpAmber = (LinearLayout)findViewById(R.id.grpAmber);
        grpGreen = (LinearLayout)findViewById(R.id.grpGreen);
        txtDetails = (EditText)findViewById(R.id.txtdetails);
        btnSave = (Button)findViewById(R.id.btnSave);
        progress = (ProgressBar)findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getPrimaryDealerCode());
        ((TextView)findViewById(R.id.toolbar_version)).setText(settings.getDealerName());

        mediaUploadURL = settings.getMediaUploadURL();
        // A capture started before the system recreated this screen still needs its file path.
        if (savedInstanceState != null) {
            mCurrentMediaPath = savedInstanceState.getString("mCurrentMediaPath");
        }

        txtType.setOnItemSelectedListener(spinnerListener);
        txtworkFound.setOnItemSelectedListener(spinnerListener);
        txtInnerNS.setOnItemSelectedListener(spinnerListener);
        txtOuterNS.setOnItemSelectedListener(spinnerListener);
        txtInnerOS.setOnItemSelectedListener(spinnerListener);
        txtOuterOS.setOnItemSelectedListener(spinnerListener);

        txtNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                setDeferredDate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setForm();
        getInspectionItemDetails();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentMediaPath", mCurrentMediaPath);
    }

    @Override
    protected void onResume() {

        // An expired login clears the stored date and opens the login screen.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())){
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        UpdateMedia();

        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inspection_item_menu, menu);

        // For the marque matching Media_marque the media actions are hidden. That marque records
        // video with a checkbox instead (see setDetails and SaveItem).
        if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))){
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                int gid = mi.getItemId();

                if (gid == R.id.action_media || gid == R.id.action_mediaImage) {
                    mi.setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_details:
                MenuDetails();
                return true;
            case R.id.action_media:
                Utilities.ConfirmPrompt(this,R.string.media_confirm_inspection_title,
                        R.string.media_confirm_inspection, new ActionDelegate() {
                            @Override
                            public void Invoke() {
                                MediaLaunch();
                            }
                        }
                );
                return true;
            case R.id.action_mediaImage:
                Utilities.ConfirmPrompt(this,R.string.media_confirm_inspection_title,
                        R.string.media_confirm_inspection, new ActionDelegate() {
                            @Override
                            public void Invoke() {
                                MediaImageLaunch();
                            }
                        }
                );
                return true;
            case R.id.delete_item:
                DeleteItem();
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
     * Counts this item's uploads by state for the three headers: completed, failed at the attempt
     * limit, and pending. Names containing ".MP4" count as videos and everything else as photos.
     */
    public void UpdateMedia(){
        Integer intPending = 0;
        Integer intPendingV = 0;
        Integer intFailed = 0;
        Integer intFailedV= 0;
        Integer intUploaded = 0;
        Integer intUploadedV = 0;
        Integer intInspectionId = settings.getInspectionId();
        Integer intItemId = settings.getISItemID();

        LinearLayout media_upload_header = (LinearLayout)findViewById(R.id.media_upload_header);
        LinearLayout media_failed_header = (LinearLayout)findViewById(R.id.media_failed_header);
        LinearLayout media_pending_header = (LinearLayout)findViewById(R.id.media_pending_header);

        if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))){
            media_upload_header.setVisibility(View.GONE);
            media_pending_header.setVisibility(View.GONE);
            media_failed_header.setVisibility(View.GONE);
            return;
        }

        DatabaseHandler db = new DatabaseHandler(this);
        try {
            List<MediaItem> items = db.createMediaUploadsTableHelper().getAllMediaItems();

            for (MediaItem item : items) {
                // Rows with item id 0 are never counted, even when the current item id is 0.
                if (item.getInspectionId() == intInspectionId && item.getItemId() != 0 && item.getItemId() == intItemId) {
                    Boolean blnVideo = item.getFileName().toUpperCase().contains(".MP4");

                    if (item.isUploadCompleted()) {
                        if (blnVideo) intUploadedV++; else intUploaded++;
                    } else if (item.isMaxFailedAttempts()) {
                        if (blnVideo) intFailedV++; else intFailed++;
                    } else {
                        if (blnVideo) intPendingV++; else intPending++;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            db.close();
        }

        setMediaHeader(media_upload_header, R.id.txtMedia_upload, intUploaded, intUploadedV);
        setMediaHeader(media_failed_header, R.id.txtMedia_failed, intFailed, intFailedV);
        setMediaHeader(media_pending_header, R.id.txtMedia_pending, intPending, intPendingV);
    }

    private void setMediaHeader(LinearLayout header, int textId, Integer intPhotos, Integer intVideos) {
        if (intPhotos > 0 || intVideos > 0) {
            header.setVisibility(View.VISIBLE);
            TextView txtMedia = (TextView) findViewById(textId);
            txtMedia.setText(getString(R.string.Media_photos) + " " + intPhotos + "   " + getString(R.string.Media_videos) + " " + intVideos);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Logout saves first. LOGOUT is one of the actions allowed to leave without saving.
     */
    protected void MenuLogOut() {
        nextAction = "LOGOUT";
        SaveItem();
    }

    protected void MenuDetails() {
        nextAction = "BACK";
        SaveItem();
    }

    protected void MenuSettings() {
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * An empty URL skips the upload, while the SQLite row added by uploadFile remains.
     */
    private void uploadMedia(Context mContext, String uploadURL, String gFile){
        if (!uploadURL.equals("")) {
            //Start service to upload image/video
            if (!UploadMediaService.contains(gFile)) {
                Intent intent = new Intent(mContext, UploadMediaService.class);
                intent.putExtra("SERVICE_URL", uploadURL);
                intent.putExtra("FILE_PATH", gFile);

                UploadMediaService.add(gFile);
                mContext.startService(intent);
            }
        }
    }

    /**
     * Runs after a capture, using mCurrentMediaPath. A file of length 0 means the camera wrote
     * nothing, and a toast is shown instead.
     */
    private void uploadFile() {
        if (Utilities.isExternalStorageAvailable() && !Utilities.isExternalStorageReadOnly()) {
            String gFile = mCurrentMediaPath;

            if (!UploadMediaService.contains(gFile)) {
                File mFile = new File(gFile);

                if (mFile.exists() && mFile.length() != 0) {
                    // The API user name is used as the agent number when it is numeric, otherwise
                    // 0.
                    Integer intAgentNumber = 0;
                    try {
                        intAgentNumber = Integer.parseInt(String.valueOf(settings.getApiUserName()));
                    } catch (NumberFormatException e) {
                    }

                    //Create MediaItem to store in SQLite
                    MediaItem media = new MediaItem();
                    media.setFileName(gFile);
                    media.setItemId(settings.getISItemID());
                    media.setSiteName(settings.getSiteName());
                    media.setInspectionId(settings.getInspectionId());
                    media.setUniqueBookingId(0);
                    media.setDealerCode(settings.getDealerCode());
                    media.setDealerName(settings.getDealerName());
                    media.setDealerMarque(settings.getMediaMarque());
                    media.setDealerUid(settings.getMediaUID());
                    media.setSecurityKey(settings.getMediaSecurityKey());
                    media.setLastChunk(0);
                    media.setMediaId(0);
                    media.setErrorMessage("");
                    media.setFailedAttempts(0);
                    media.setBooking(settings.getBookingId());
                    media.setDetails("");
                    media.setRegNo(settings.getRegNo());
                    media.setCustomerName(settings.getCustName());
                    media.setAgentNumber(intAgentNumber);
                    media.setChunkSize(settings.getFileChunkSize());

                    DatabaseHandler db = new DatabaseHandler(this);
                    try {
                        MediaUploadsTable uploadTable = db.createMediaUploadsTableHelper();

                        // The file path is the key, so the same file is never added twice.
                        if (!uploadTable.mediaItemExists(gFile)) {
                            //Add new file to db
                            uploadTable.addMediaItem(media);
                        }
                    } catch (Exception e) {
                    } finally {
                        db.close();
                    }

                    uploadMedia(getApplicationContext(), mediaUploadURL, gFile);
                } else {
                    Toast.makeText(this, R.string.media_zero_byte_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // mCurrentMediaPath is set when the capture file is created.
        if ((requestCode == REQUEST_VIDEO_CAPTURE || requestCode == REQUEST_TAKE_PHOTO) && resultCode == RESULT_OK) {
            if (mCurrentMediaPath == null) return;

            uploadFile();
        }
    }

    /**
     * The name is a yyyyMMdd_HHmmss stamp, then "_" and a random part from createTempFile, with the
     * given suffix. UpdateMedia counts files as video by the ".mp4" suffix.
     */
    private File createMediaFile(String gSuffix) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File media = File.createTempFile(
                imageFileName,  /* prefix */
                gSuffix,        /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for uploading after capture
        mCurrentMediaPath = media.getAbsolutePath();

        return media;
    }

    /**
     * Checks the camera, the media key and the permission, in that order, each with its own
     * message. The permission is only checked here, never requested.
     */
    private Boolean MediaAvailable() {
        if (!Utilities.isCameraAvailable(getApplicationContext())){
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return false;
        }

        if (settings.getMediaSecurityKey().equals("")){
            Toast.makeText(this, R.string.media_not_configured, Toast.LENGTH_LONG).show();
            return false;
        }

        //Check camera permissions if android M or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    protected void MediaLaunch() {
        if (!MediaAvailable()) return;

        // An item id of 0 means the item has not been saved yet, and media rows are stored with
        // the item id. So the item is saved first, and MEDIAVID makes goAction start the capture
        // afterwards.
        if (settings.getISItemID() == 0) {
            nextAction = "MEDIAVID";
            SaveItem();
        } else {
            MediaVideo();
        }
    }

    protected void MediaImageLaunch() {
        if (!MediaAvailable()) return;

        // Same rule as MediaLaunch, with MEDIAPIC leading to a photo capture.
        if (settings.getISItemID() == 0) {
            nextAction = "MEDIAPIC";
            SaveItem();
        } else {
            MediaPicture();
        }
    }

    public void MediaVideo(){
        MediaCapture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_VIDEO_CAPTURE);
    }

    public void MediaPicture(){
        MediaCapture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_TAKE_PHOTO);
    }

    /**
     * If no capture app can handle the intent nothing happens. The authority must equal the
     * FileProvider declared for this app, or getUriForFile throws.
     */
    private void MediaCapture(String gAction, String gSuffix, int intRequest) {
        Intent takeMediaIntent = new Intent(gAction);

        if (takeMediaIntent.resolveActivity(getPackageManager()) != null) {
            File mediaFile = null;
            try {
                mediaFile = createMediaFile(gSuffix);
            } catch (IOException ex) {
            }

            if (mediaFile != null) {
                Uri mediaURI = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        mediaFile);
                takeMediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaURI);

                try {
                    startActivityForResult(takeMediaIntent, intRequest);
                } catch (Exception e) {
                    Toast.makeText(this, "Image capture error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Bound from the layout. Ignored for read-only items.
     */
    public void toggleRed(View v) {
        if (!ReadOnly) {
            setRAG("1");
        }
    }

    public void toggleAmber(View v) {
        if (!ReadOnly) {
            setRAG("2");
        }
    }

    public void toggleGreen(View v) {
        if (!ReadOnly) {
            setRAG("3");
        }
    }

    /**
     * "1" is red, "2" amber and "3" green. Any other value sets intRAG to 0 with nothing
     * highlighted. Only amber shows the deferral group.
     */
    public void setRAG(String gRAG) {
        grpGreen.setBackgroundColor(Color.TRANSPARENT);
        grpAmber.setBackgroundColor(Color.TRANSPARENT);
        grpRed.setBackgroundColor(Color.TRANSPARENT);
        // INVISIBLE keeps the group's space, so the layout does not move when amber is toggled.
        grpDeferred.setVisibility(View.INVISIBLE);

        switch(gRAG) {
            default:
                intRAG = 0;

                break;
            case "1":
                intRAG = 1;
                grpRed.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

                break;
            case "2":
                intRAG = 2;
                grpAmber.setBackgroundColor(ContextCompat.getColor(this,R.color.black));
                grpDeferred.setVisibility(View.VISIBLE);

                break;
            case "3":
                intRAG = 3;
                grpGreen.setBackgroundColor(ContextCompat.getColor(this,R.color.black));

                break;
        }
    }

    public DatePickerDialog datePickerDialog;
    /**
     * The dialog opens on the field's dd/MM/yyyy date, or on today if the field is blank or
     * unparsable.
     */
    public void dateClick(View v) {
        if (ReadOnly || (datePickerDialog != null && datePickerDialog.isShowing())) {
            return;
        }

        Date defaultDate;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            defaultDate = dateFormat.parse(txtDate.getText().toString());
        } catch (Exception e) {
            defaultDate = new Date(System.currentTimeMillis());
        }

        // DatePickerDialog months are 0-based; onDateSet adds 1 back.
        int intMonth = Integer.valueOf((String) DateFormat.format("MM", defaultDate)) - 1;
        int intYear = Integer.valueOf((String) DateFormat.format("yyyy", defaultDate));
        int intDay = Integer.valueOf((String) DateFormat.format("dd", defaultDate));

        datePickerDialog = new DatePickerDialog(InspectionItemActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                txtDate.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",(monthOfYear + 1)) + "/" + year);
            }
        }, intYear, intMonth , intDay);
        datePickerDialog.show();
    }

    /**
     * Puts the screen into its loading state before a fetch; also used when moving to another item
     * in place. Save stays disabled until setDetails decides.
     */
    public void setForm() {
        APIParams = settings.createInspectionItemRequest();

        progress.setVisibility(View.VISIBLE);

        // A fresh baseline, so nothing from the previous item counts as unchanged.
        CurrentDetails = new InspectionItem();

        ((RelativeLayout) findViewById(R.id.video_captured_header)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.previouslyIdentified_header)).setVisibility(View.GONE);

        // Row order is the deferral unit: position 0 is days, 1 weeks and 2 months.
        // setDeferredDate and SaveItem add 1 to the position.
        String[] strRows = new String[3];

        strRows[0] = getString(R.string.c_days);
        strRows[1] = getString(R.string.c_weeks);
        strRows[2] = getString(R.string.c_months);

        txtType.setAdapter(new ArrayAdapter(this,R.layout.spinner_row_center, strRows));
        txtType.setTag(0);

        grpDeferred.setVisibility(View.INVISIBLE);

        btnSave.setEnabled(false);

        final String[] strActions = new String[1];
        strActions[0] = getString(R.string.loading);

        final ArrayAdapter adaptLoading = new ArrayAdapter(this,R.layout.spinner_row_right, strActions);
        for (Spinner spinner : new Spinner[] {txtworkFound, txtInnerNS, txtOuterNS, txtInnerOS, txtOuterOS}) {
            spinner.setAdapter(adaptLoading);
            spinner.setTag(0);
        }

        ((TextView) findViewById(R.id.subsection)).setText(getString(R.string.details));

        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getDealerCode());
        ((TextView) findViewById(R.id.toolbar_version)).setText(settings.getDealerName());
        ((TextView) findViewById(R.id.regno)).setText(settings.getRegNo());

        // The item ids may have changed, so the media counts are for the item being loaded.
        UpdateMedia();
    }

    /**
     * When offline, the form stays in its loading state; nothing here retries.
     */
    public void getInspectionItemDetails() {
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getInspectionItem vTask = new APIClient().new getInspectionItem();
            vTask.setOnResultsListener(this);
            vTask.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveInspectionItem(APIResponseResult<InspectionItem> responseValue) {
        progress.setVisibility(View.INVISIBLE);

        // Any status other than success shows the server's message and leaves the loading state in
        // place with Save disabled.
        if (!responseValue.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, responseValue.Message, Toast.LENGTH_LONG).show();
            return;
        }

        if (responseValue.Value == null) return;

        setDetails(responseValue.Value);
    }

    /**
     * Fills the whole form from a loaded item and keeps it in CurrentDetails as the baseline
     * SaveItem compares against.
     */
    public void setDetails(InspectionItem value) {
        final Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        final Button btnNext = (Button) findViewById(R.id.btnNext);

        CurrentDetails = value;

        // Set per item by the server. It gates every editable control below, as well as the RAG
        // toggles, saving and deleting.
        ReadOnly = value.ReadOnly != null && value.ReadOnly;

        blnBrakes = value.BrakeMeasurements != null;
        // Decides how the four brake positions combine into one result: true picks the lowest
        // ShortName number, false the highest. A missing value defaults to lowest.
        if (blnBrakes && value.BrakeMeasurements.LeftRightInnerOuterLowest != null) {
            blnSetLowest = value.BrakeMeasurements.LeftRightInnerOuterLowest;
        } else {
            blnSetLowest = true;
        }

        //videoStatus adds a check to show and correctly select the video captured box
        if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
            CheckBox chkVideo = (CheckBox)findViewById(R.id.chkvideo_captured);
            ((RelativeLayout)findViewById(R.id.video_captured_header)).setVisibility(View.VISIBLE);

            chkVideo.setChecked(value.VideoStatus != null && value.VideoStatus == 1);
            chkVideo.setEnabled(!ReadOnly);
        }

        ((TextView) findViewById(R.id.subsection)).setText(value.SubSectionName);

        RelativeLayout previouslyIdentified_header = (RelativeLayout) findViewById(R.id.previouslyIdentified_header);

        if (value.PreviousIdentifiedDetails != null){
            previouslyIdentified_header.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.txtpreviouslyidentified)).setText(value.PreviousIdentifiedDetails);

            View imgpreviouslyidentified = findViewById(R.id.imgpreviouslyidentified);
            switch(String.valueOf(value.PreviousIdentifiedRAG)) {
                case "1":
                    imgpreviouslyidentified.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragRed));
                    break;
                case "2":
                    imgpreviouslyidentified.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragAmber));
                    break;
                case "3":
                    imgpreviouslyidentified.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.ragGreen));
                    break;
                default:
                    imgpreviouslyidentified.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey));
                    break;
            }
        } else {
            previouslyIdentified_header.setVisibility(View.GONE);
        }

        // outcomes[0] is a placeholder for the "select" row, with id 0, RAG 0 and ShortName "0",
        // so the spinner position equals the outcomes index for every outcome spinner.
        final String[] strActions;
        Integer intOutcomePosition = 0;
        Integer intInnerNSPosition = 0;
        Integer intOuterNSPosition = 0;
        Integer intInnerOSPosition = 0;
        Integer intOuterOSPosition = 0;
        Integer intCount = value.OutcomeList == null ? 0 : value.OutcomeList.length;

        this.outcomes = new Outcome[intCount + 1];
        strActions = new String[intCount + 1];

        this.outcomes[0] = new Outcome();
        this.outcomes[0].OutcomeId = 0;
        this.outcomes[0].Details = "";
        this.outcomes[0].ShortName = "0";
        this.outcomes[0].RAG = 0;
        this.outcomes[0].FollNum = 0;
        this.outcomes[0].FollType = 0;
        this.outcomes[0].PartsAssistance = false;
        this.outcomes[0].NoLabour = false;
        this.outcomes[0].NoParts = false;

        if (intCount == 0) {
            strActions[0] = getString(R.string.no_data);
        } else {
            strActions[0] = getString(R.string.select);
        }

        // Loop position i maps to OutcomeList[i-1]. A stored id with no match leaves that spinner
        // on the "select" row.
        for (int i = 1; i < intCount + 1; i++) {
            Outcome outcome = value.OutcomeList[i - 1];

            if (outcome.OutcomeId != null) {
                if (outcome.OutcomeId.equals(value.OutcomeId)) intOutcomePosition = i;
                if (blnBrakes) {
                    if (outcome.OutcomeId.equals(value.BrakeMeasurements.NSInnerId)) intInnerNSPosition = i;
                    if (outcome.OutcomeId.equals(value.BrakeMeasurements.NSOuterId)) intOuterNSPosition = i;
                    if (outcome.OutcomeId.equals(value.BrakeMeasurements.OSInnerId)) intInnerOSPosition = i;
                    if (outcome.OutcomeId.equals(value.BrakeMeasurements.OSOuterId)) intOuterOSPosition = i;
                }
            }

            strActions[i] = outcome.Details;
            this.outcomes[i] = outcome;
        }

        setOutcomeSpinner(txtworkFound, strActions, intOutcomePosition);
        setOutcomeSpinner(txtInnerNS, strActions, intInnerNSPosition);
        setOutcomeSpinner(txtOuterNS, strActions, intOuterNSPosition);
        setOutcomeSpinner(txtInnerOS, strActions, intInnerOSPosition);
        setOutcomeSpinner(txtOuterOS, strActions, intOuterOSPosition);

        if (blnBrakes) {
            findViewById(R.id.grpworkFound).setVisibility(View.GONE);
            findViewById(R.id.grpBrakesworkFound).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.grpworkFound).setVisibility(View.VISIBLE);
            findViewById(R.id.grpBrakesworkFound).setVisibility(View.GONE);
        }

        chknoParts.setChecked(value.NoParts != null && value.NoParts);

        if (value.Details == null) {
            txtDetails.setText("");
            txtDetails.setHint("");
        } else {
            // When the server sends the prompt text itself as Details, it is shown as a hint
            // instead, so it is not saved back as typed text.
            if (value.Details.equals(getString(R.string.enter_details)))
            {
                txtDetails.setText("");
                txtDetails.setHint(getString(R.string.enter_details));
            } else {
                txtDetails.setText(value.Details);
                txtDetails.setHint("");
            }
        }

        // The stored deferral number and unit are restored first; the watcher recomputes the date,
        // and a stored FollDate then replaces it. "1900-01-01T00:00:00" is treated as no date.
        txtNumber.setText(value.FollNum == null ? "0" : value.FollNum.toString());
        Integer intType = 0;
        if (value.FollType != null && value.FollType > 0 && value.FollType <= txtType.getCount()) {
            intType = value.FollType - 1;
        }
        txtType.setSelection(intType, false);
        txtType.setTag(intType);

        if (value.FollDate == null || value.FollDate.equals("1900-01-01T00:00:00")){
            setDeferredDate();
        } else {
            String gDate = "";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());

            try {
                Date newdate = format.parse(value.FollDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                gDate = dateFormat.format(newdate);
            } catch (Exception e) {
            }

            txtDate.setText(gDate);
        }

        setRAG(value.RAG == null ? "0" : value.RAG.toString());

        if (value.PreviousSectionId != null) {
            btnPrevious.setText(getString(R.string.previous));
        } else {
            btnPrevious.setText(getString(R.string.details));
        }

        if (value.NextSectionId != null){
            btnNext.setText(getString(R.string.next));
        } else {
            btnNext.setText(getString(R.string.finish));
        }

        TextView txtMandatory = (TextView) findViewById(R.id.mandatory);
        if (value.HasMandatorySubSections != null && value.HasMandatorySubSections){
            txtMandatory.setVisibility(View.VISIBLE);
        } else {
            txtMandatory.setVisibility(View.GONE);
        }

        btnSave.setEnabled(!ReadOnly);
        chknoParts.setEnabled(!ReadOnly);
        txtNumber.setEnabled(!ReadOnly);
        txtDate.setEnabled(!ReadOnly);
        txtType.setEnabled(!ReadOnly);
        txtDetails.setEnabled(!ReadOnly);

        // Only the navigation ids are kept; goNext and goPrevious read them after a save.
        itemDetails = new InspectionItem();
        itemDetails.NextSectionId = value.NextSectionId;
        itemDetails.NextSubSectionId = value.NextSubSectionId;
        itemDetails.NextItemId = value.NextItemId;
        itemDetails.NextSubSectionType = value.NextSubSectionType;
        itemDetails.PreviousSectionId = value.PreviousSectionId;
        itemDetails.PreviousSubSectionId = value.PreviousSubSectionId;
        itemDetails.PreviousItemId = value.PreviousItemId;
        itemDetails.PreviousSubSectionType = value.PreviousSubSectionType;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Each spinner gets its own adapter over the same labels. The tag records the preselected
     * position so spinnerListener ignores it.
     */
    private void setOutcomeSpinner(Spinner spinner, String[] strActions, Integer intPosition) {
        spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_row_center, strActions));
        spinner.setSelection(intPosition, false);
        spinner.setTag(intPosition);
        spinner.setEnabled(!ReadOnly);
    }

    /**
     * An empty number field is reset to "0", which runs this method again through the watcher.
     * The unit passed on is the spinner position plus one.
     */
    public void setDeferredDate() {
        Integer intNumber = 0;
        String strNumber = txtNumber.getText().toString();

        if (strNumber.equals("")){
            txtNumber.setText("0");
        } else {
            try {
                intNumber = Integer.parseInt(strNumber);
            } catch (NumberFormatException e) {
            }
        }

        Utilities mUtilities = new Utilities();
        txtDate.setText(mUtilities.getDeferredDate(intNumber, txtType.getSelectedItemPosition() + 1));
    }

    /**
     * Applies the combined brake outcome. A non-numeric ShortName leaves the form as it was.
     */
    public void checkBrakes() {
        try {
            setDeferredRAG(getBrakeOutcome());
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Ranks the chosen brake positions by their numeric ShortName, lowest first unless the item
     * says otherwise, and returns the outcomes index that decides the item; 0 when none is chosen.
     * A non-numeric ShortName throws NumberFormatException.
     */
    public int getBrakeOutcome() {
        int intResult = 0;
        Double dblResult = 0.0;

        for (Spinner brake : new Spinner[] {txtInnerNS, txtOuterNS, txtInnerOS, txtOuterOS}) {
            int intPosition = brake.getSelectedItemPosition();

            if (outcomes != null && intPosition > 0 && intPosition < outcomes.length) {
                Double dblValue = Double.parseDouble(String.valueOf(outcomes[intPosition].ShortName));

                if (intResult == 0 || (blnSetLowest && dblValue < dblResult) || (!blnSetLowest && dblValue > dblResult)) {
                    intResult = intPosition;
                    dblResult = dblValue;
                }
            }
        }

        return intResult;
    }

    /**
     * intSelected is an outcomes index. Index 0 is the placeholder, so choosing it clears the RAG
     * and the notes. An amber outcome also prefills the deferral number and unit. The outcome's
     * Details always replace the notes text, and its NoParts sets the no-parts box.
     */
    public void setDeferredRAG(int intSelected) {
        if (outcomes == null || intSelected < 0 || intSelected >= outcomes.length) return;

        Outcome selectedOutcome = outcomes[intSelected];

        if (selectedOutcome.RAG != null) setRAG(selectedOutcome.RAG.toString());
        if (selectedOutcome.RAG != null && selectedOutcome.RAG == 2) {
            if (selectedOutcome.FollNum != null) txtNumber.setText(selectedOutcome.FollNum.toString());
            // FollType is 1-based against the days, weeks and months rows.
            if (selectedOutcome.FollType != null && selectedOutcome.FollType > 0 && txtType.getCount() >= selectedOutcome.FollType) {
                txtType.setSelection(selectedOutcome.FollType - 1);
            }
        }

        if (selectedOutcome.NoParts != null) chknoParts.setChecked(selectedOutcome.NoParts);

        if (selectedOutcome.Details == null) {
            txtDetails.setText("");
            txtDetails.setHint("");
        } else {
            if (selectedOutcome.Details.equals(getString(R.string.enter_details)))
            {
                txtDetails.setText("");
                txtDetails.setHint(getString(R.string.enter_details));
            } else {
                txtDetails.setText(selectedOutcome.Details);
                txtDetails.setHint("");
            }
        }
    }

    /**
     * The button label decides. "next" moves on, saving first unless the item is read-only. Any
     * other label, set when there is no next section, saves and returns to the header.
     */
    public void nextClick(View v) {
        final Button btnNext = (Button) findViewById(R.id.btnNext);
        if (btnNext.getText().equals(getString(R.string.next))) {
            if (ReadOnly) {
                goNext();
            } else {
                nextAction = "NEXT";
                SaveItem();
            }
        } else {
            nextAction = "HEADER";
            SaveItem();
        }
    }

    /**
     * Needs both section ids, and a missing item id is stored as 0. Subsection type 3 opens the
     * tyre screen; other types reload this activity in place.
     */
    public void goNext() {
        if (itemDetails == null) return;

        if (itemDetails.NextSectionId == null || itemDetails.NextSubSectionId==null) return;

        if (itemDetails.NextItemId == null) itemDetails.NextItemId=0;
        settings.putInspectionIDs(itemDetails.NextSectionId,itemDetails.NextSubSectionId,itemDetails.NextItemId);
        settings.putISSubSectionType(itemDetails.NextSubSectionType);

        goItem(itemDetails.NextSubSectionType);
    }

    /**
     * With no previous section the label reads "details", and the click acts like the Details menu
     * item.
     */
    public void previousClick(View v) {
        final Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        if (btnPrevious.getText().equals(getString(R.string.previous))) {
            if (ReadOnly) {
                goPrevious();
            } else {
                nextAction = "PREVIOUS";
                SaveItem();
            }
        } else {
            MenuDetails();
        }
    }

    /**
     * Same rules as goNext, using the previous ids.
     */
    public void goPrevious() {
        if (itemDetails == null) return;

        if (itemDetails.PreviousSectionId == null || itemDetails.PreviousSubSectionId==null) return;

        if (itemDetails.PreviousItemId == null) itemDetails.PreviousItemId=0;
        settings.putInspectionIDs(itemDetails.PreviousSectionId,itemDetails.PreviousSubSectionId,itemDetails.PreviousItemId);
        settings.putISSubSectionType(itemDetails.PreviousSubSectionType);

        goItem(itemDetails.PreviousSubSectionType);
    }

    private void goItem(Integer intSubSectionType) {
        if (intSubSectionType != null && intSubSectionType == 3){
            Intent intent = new Intent(this, InspectionTyreActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            setForm();
            getInspectionItemDetails();
        }
    }

    public void saveClick(View v) {
        nextAction = "";
        SaveItem();
    }

    /**
     * Shows what is missing. When the pending action leaves the screen (BACK, LOGOUT, HEADER,
     * DETAILS), the user is offered to leave without saving instead.
     */
    private void SaveFailed(int intMessage) {
        progress.setVisibility(View.INVISIBLE);
        btnSave.setEnabled(true);
        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
            confirmAction();
        } else {
            Toast.makeText(this, intMessage, Toast.LENGTH_LONG).show();
        }
    }

    private Boolean isChanged(Object newValue, Object oldValue) {
        return newValue == null ? oldValue != null : !newValue.equals(oldValue);
    }

    /**
     * Builds the save request from the form, validates it, and compares it with CurrentDetails.
     * The server is called only when something differs; otherwise goAction runs straight away. A
     * read-only item is never sent.
     */
    public void SaveItem() {
        btnSave.setEnabled(false);

        Boolean SaveItem = false;

        progress.setVisibility(View.VISIBLE);

        if (!ReadOnly) {
            saveItemRequest = new SaveInspectionItemRequest();
            saveItemRequest.InspectionItem = new postInspectionItem();
            Utilities mUtilities = new Utilities();

            int intOutcome;
            if (blnBrakes) {
                // Every brake position must be chosen. If a ShortName is not numeric the positions
                // cannot be ranked, and the near side inner outcome is saved as the item outcome.
                if (txtInnerNS.getSelectedItemPosition() == 0 || txtOuterNS.getSelectedItemPosition() == 0 ||
                        txtInnerOS.getSelectedItemPosition() == 0 || txtOuterOS.getSelectedItemPosition() == 0) {
                    SaveFailed(R.string.select_outcome);
                    return;
                }
                try {
                    intOutcome = getBrakeOutcome();
                } catch (NumberFormatException e) {
                    intOutcome = txtInnerNS.getSelectedItemPosition();
                }

                saveItemRequest.InspectionItem.BrakeMeasurements = new postBrakeMeasurements();
                saveItemRequest.InspectionItem.BrakeMeasurements.NSInnerId = outcomes[txtInnerNS.getSelectedItemPosition()].OutcomeId;
                saveItemRequest.InspectionItem.BrakeMeasurements.NSOuterId = outcomes[txtOuterNS.getSelectedItemPosition()].OutcomeId;
                saveItemRequest.InspectionItem.BrakeMeasurements.OSInnerId = outcomes[txtInnerOS.getSelectedItemPosition()].OutcomeId;
                saveItemRequest.InspectionItem.BrakeMeasurements.OSOuterId = outcomes[txtOuterOS.getSelectedItemPosition()].OutcomeId;

                BrakeMeasurement currentBrakes = CurrentDetails.BrakeMeasurements;
                if (currentBrakes == null
                        || isChanged(saveItemRequest.InspectionItem.BrakeMeasurements.NSInnerId, currentBrakes.NSInnerId)
                        || isChanged(saveItemRequest.InspectionItem.BrakeMeasurements.NSOuterId, currentBrakes.NSOuterId)
                        || isChanged(saveItemRequest.InspectionItem.BrakeMeasurements.OSInnerId, currentBrakes.OSInnerId)
                        || isChanged(saveItemRequest.InspectionItem.BrakeMeasurements.OSOuterId, currentBrakes.OSOuterId)) {
                    SaveItem = true;
                }
            } else {
                intOutcome = txtworkFound.getSelectedItemPosition();
                saveItemRequest.InspectionItem.BrakeMeasurements = null;
            }

            if (outcomes == null || intOutcome <= 0 || intOutcome >= outcomes.length) {
                SaveFailed(R.string.select_outcome);
                return;
            }

            saveItemRequest.InspectionItem.OutcomeId = outcomes[intOutcome].OutcomeId;
            if (isChanged(saveItemRequest.InspectionItem.OutcomeId, CurrentDetails.OutcomeId)) SaveItem = true;

            saveItemRequest.InspectionItem.Details = String.valueOf(txtDetails.getText());
            if (isChanged(saveItemRequest.InspectionItem.Details, CurrentDetails.Details)) SaveItem = true;

            saveItemRequest.InspectionItem.NoParts = chknoParts.isChecked();
            if (isChanged(saveItemRequest.InspectionItem.NoParts, CurrentDetails.NoParts)) SaveItem = true;

            saveItemRequest.APIHeader = settings.createApiHeader();
            saveItemRequest.InspectionItem.TyreDetails = null;
            saveItemRequest.InspectionItem.InspectionId = settings.getInspectionId();
            saveItemRequest.InspectionItem.ItemId = settings.getISItemID();
            saveItemRequest.InspectionItem.SectionId = settings.getISSectionID();
            saveItemRequest.InspectionItem.SubSectionId = settings.getISSubSectionID();

            if (intRAG == 0) {
                SaveFailed(R.string.select_rag);
                return;
            }

            saveItemRequest.InspectionItem.RAG = intRAG;
            if (isChanged(saveItemRequest.InspectionItem.RAG, CurrentDetails.RAG)) SaveItem = true;

            // Amber requires a deferral date. FollType is the unit spinner position plus one:
            // days 1, weeks 2, months 3.
            if (intRAG == 2) {
                if (String.valueOf(txtDate.getText()).equals("")) {
                    SaveFailed(R.string.select_deferred_date);
                    return;
                }

                try {
                    // A blank or non-numeric number is sent as 0.
                    saveItemRequest.InspectionItem.FollNum = Integer.parseInt(String.valueOf(txtNumber.getText()));
                } catch (NumberFormatException e) {
                    saveItemRequest.InspectionItem.FollNum = 0;
                }
                saveItemRequest.InspectionItem.FollType = txtType.getSelectedItemPosition() + 1;
                saveItemRequest.InspectionItem.FollDate = mUtilities.formatDate(String.valueOf(txtDate.getText()));
            } else {
                saveItemRequest.InspectionItem.FollNum = 0;
                saveItemRequest.InspectionItem.FollType = 0;
                saveItemRequest.InspectionItem.FollDate = null;
            }

            // The server's empty date is turned into null so it compares equal to a non-amber
            // save, which also sends null.
            if (CurrentDetails.FollDate != null && CurrentDetails.FollDate.equals("1900-01-01T00:00:00")) {
                CurrentDetails.FollDate = null;
            }
            if (isChanged(saveItemRequest.InspectionItem.FollDate, CurrentDetails.FollDate)) SaveItem = true;

            //Update video value
            if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
                // Only the marque that hides the media menu records video through this checkbox;
                // every other marque always sends 0.
                CheckBox chkVideo = (CheckBox)findViewById(R.id.chkvideo_captured);

                saveItemRequest.InspectionItem.VideoStatus = chkVideo.isChecked() ? 1 : 0;
                if (isChanged(saveItemRequest.InspectionItem.VideoStatus, CurrentDetails.VideoStatus)) SaveItem = true;
            } else {
                saveItemRequest.InspectionItem.VideoStatus = 0;
            }
        }

        // When offline nothing is sent and the pending action does not run.
        if (SaveItem) {
            if (Utilities.isDeviceOnline(this)) {
                APIClient.saveInspectionItem vTask = new APIClient().new saveInspectionItem();
                vTask.setOnResultsListener(this);
                vTask.execute(saveItemRequest);
            } else {
                progress.setVisibility(View.INVISIBLE);
                btnSave.setEnabled(true);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        } else {
            progress.setVisibility(View.INVISIBLE);
            btnSave.setEnabled(!ReadOnly);
            goAction();
        }
    }

    /**
     * On failure, actions that leave the screen ask whether to continue without saving, while
     * NEXT, PREVIOUS and the media actions stay on the screen. On success, the request values
     * become the new baseline and goAction runs.
     */
    @Override
    public void ReceiveSaveInspectionItem(APIResponseResult<String> responseValue) {
        btnSave.setEnabled(true);

        progress.setVisibility(View.INVISIBLE);

        if (!responseValue.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, responseValue.Message, Toast.LENGTH_LONG).show();
            switch(nextAction) {
                case "BACK":
                case "LOGOUT":
                case "HEADER":
                case "DETAILS": {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    goAction();

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.not_saved_continue).setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();

                    break;
                }
            }
            return;
        }

        Toast.makeText(this, R.string.details_saved, Toast.LENGTH_LONG).show();
        // Rebuilt from the request rather than reloaded, so a second save with no further changes
        // is skipped as unchanged.
        CurrentDetails.OutcomeId = saveItemRequest.InspectionItem.OutcomeId;
        CurrentDetails.Details = saveItemRequest.InspectionItem.Details;
        CurrentDetails.NoParts = saveItemRequest.InspectionItem.NoParts;
        CurrentDetails.RAG = saveItemRequest.InspectionItem.RAG;
        CurrentDetails.FollDate = saveItemRequest.InspectionItem.FollDate;
        CurrentDetails.VideoStatus = saveItemRequest.InspectionItem.VideoStatus;
        if (saveItemRequest.InspectionItem.BrakeMeasurements != null) {
            CurrentDetails.BrakeMeasurements = new BrakeMeasurement();
            CurrentDetails.BrakeMeasurements.NSInnerId = saveItemRequest.InspectionItem.BrakeMeasurements.NSInnerId;
            CurrentDetails.BrakeMeasurements.NSOuterId = saveItemRequest.InspectionItem.BrakeMeasurements.NSOuterId;
            CurrentDetails.BrakeMeasurements.OSInnerId = saveItemRequest.InspectionItem.BrakeMeasurements.OSInnerId;
            CurrentDetails.BrakeMeasurements.OSOuterId = saveItemRequest.InspectionItem.BrakeMeasurements.OSOuterId;
        }

        // The returned value is the item id. Storing it lets MediaLaunch and DeleteItem see that
        // the item now exists. A non-numeric value stores 0.
        if (responseValue.Value != null) {
            Integer gItem = 0;
            try {
                gItem = Integer.parseInt(String.valueOf(responseValue.Value));
            } catch (NumberFormatException e) {
            }
            settings.putISItemID(gItem);
        }

        goAction();
    }

    public void goMenuDetails() {
        Intent intent = new Intent(this, InspectionDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OPTION_SELECTED", "ALL");
        startActivity(intent);
    }

    public void goMenuLogOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back saves first, and super is not called, so the screen is left only through goAction.
        nextAction = "BACK";
        SaveItem();
    }

    public void goMenuHeader() {
        Intent intent = new Intent(this, InspectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Yes runs the pending action without saving; No stays on the screen.
     */
    public void confirmAction(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        goAction();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_no_save).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * An empty or unknown nextAction, as set by saveClick, does nothing after saving.
     */
    public void goAction(){
        switch(nextAction) {
            case "BACK":
            case "DETAILS":
                goMenuDetails();
                break;
            case "LOGOUT":
                goMenuLogOut();
                break;
            case "HEADER":
                goMenuHeader();
                break;
            case "NEXT":
                goNext();
                break;
            case "PREVIOUS":
                goPrevious();
                break;
            case "MEDIAPIC":
                MediaPicture();
                break;
            case "MEDIAVID":
                MediaVideo();
                break;
        }
    }

    protected void DeleteItem() {
        if (ReadOnly){
            Toast.makeText(this, R.string.item_readonly, Toast.LENGTH_LONG).show();
            return;
        }

        // An item id of 0 has never been saved, so there is nothing to delete and the screen
        // returns to details.
        if (settings.getISItemID() == 0){
            goMenuDetails();
        } else {
            if (Utilities.isDeviceOnline(this)) {
                progress.setVisibility(View.VISIBLE);
                APIParamsDelete = settings.deleteInspectionItemRequest();
                APIClient.deleteInspectionItem vTask = new APIClient().new deleteInspectionItem();
                vTask.setOnResultsListener(this);
                vTask.execute(APIParamsDelete);
            } else {
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void ReceiveDeleteInspectionItem(APIResponseResult<Boolean> responseValue) {
        progress.setVisibility(View.INVISIBLE);
        if (!responseValue.Status.equals(StatusCodes.success)){
            Toast.makeText(this, responseValue.Message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_LONG).show();
        }
        // Returns to details whether or not the delete succeeded.
        goMenuDetails();
    }
}
