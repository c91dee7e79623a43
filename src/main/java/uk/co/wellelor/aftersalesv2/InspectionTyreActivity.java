package uk.co.wellelor.aftersalesv2;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import uk.co.wellelor.aftersalesv2.Model.InspectionItem;
import uk.co.wellelor.aftersalesv2.Model.Outcome;
import uk.co.wellelor.aftersalesv2.Model.PressureType;
import uk.co.wellelor.aftersalesv2.Model.TyreDetail;
import uk.co.wellelor.aftersalesv2.Model.WorkType;
import uk.co.wellelor.aftersalesv2.Model.postInspectionItem;
import uk.co.wellelor.aftersalesv2.Model.postTyreDetail;

/**
 * Implements InspectionItemListeners so that the APIClient tasks started here can report back
 * through ReceiveInspectionItem, ReceiveSaveInspectionItem and ReceiveDeleteInspectionItem; each
 * task is given this activity as its results listener before it is executed.
 */
public class InspectionTyreActivity extends BaseAppCompatActivity implements InspectionItemListeners {
    public static final String TAG = "InspectionTyreActivity";
    /**
     * Shared tracker keyed by TAG; onCreate marks this screen active and onDestroy marks it
     * inactive, so other code can ask whether an instance currently exists.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    /**
     * Built by setForm from the ids currently stored in GlobalSettings, so it must be rebuilt (by
     * calling setForm) before every getInspectionItemDetails call, including after goNext or
     * goPrevious change the stored ids.
     */
    private InspectionItemRequest APIParams;
    /**
     * txtpressure lists the pressure rows for the first tyre type found by setDetails, while
     * txtValue lists the rows for whichever non-tyre type is selected in txtTyreType; the width,
     * ratio, diameter, load and speed spinners describe the fitted tyre.
     */
    private Spinner txtType,txtInner,txtMiddle,txtOuter,txtTyreType,txtpressure,txtValue,txtwidth,txtratio,txtload,
            txtspeed,txtdiameter,txtmanufacturer;
    private EditText txtDate,txtDetails,txtNumber;
    /**
     * Each of these shares its adapter with the matching inner, middle or outer spinner, so a
     * dropdown position picked here is applied directly as that spinner's selection.
     */
    private AutoCompleteTextView txtInnerAC,txtMiddleAC,txtOuterAC;
    private LinearLayout grpGreen,grpAmber,grpRed,grpDeferred;
    /**
     * Starts as true so nothing is editable until a loaded item says otherwise; while true the RAG
     * toggles ignore taps and SaveItem builds no request, so navigation goes straight to goAction.
     */
    private Boolean ReadOnly = true;
    private Button btnSave;
    private ProgressBar progress;
    /**
     * Last state known to be on the server: set from the loaded item, then overwritten with the
     * sent values after each successful save. SaveItem compares every field against it to decide
     * whether a request is needed.
     */
    private InspectionItem CurrentDetails;
    /**
     * intRAG holds the current colour as setRAG maps it (0 none, 1 red, 2 amber, 3 green); tempRAG
     * carries the loaded RAG into the posted runnable in setDetails; intOptionsValue is the sum of
     * the ids of the checked tyre option boxes.
     */
    private Integer intRAG = 0,tempRAG = 0,intOptionsValue = 0;
    /**
     * tyreTypes lines up one to one with the rows of txtTyreType. manufacturers leaves slot 0
     * empty so that its indexes match txtmanufacturer, whose row 0 is the prompt.
     */
    private WorkType[] tyreTypes,manufacturers;
    /**
     * Slot 0 is a placeholder with ShortName "0" and RAG 0 that stands for the prompt row; slots 1
     * to n match rows 1 to n of the inner, middle and outer spinners.
     */
    private Outcome[] outcomes;
    /**
     * When true the lowest numeric ShortName among the three readings decides the outcome; when
     * false the highest does. setDetails takes it from the loaded item and falls back to true.
     */
    private Boolean blnSetLowest = true;
    private String nextAction = ""; //PREVIOUS,NEXT,BACK,LOGOUT,HEADER,DETAILS,MEDIAPIC,MEDIAVID
    /**
     * Holds only the next and previous navigation ids of the last loaded item, which goNext and
     * goPrevious read.
     */
    private InspectionItem itemDetails;
    /**
     * Row of txtValue whose PressureId matches the stored one, or 0 for the prompt; it is
     * reapplied after the listeners are attached.
     */
    private Integer currentPos;
    /**
     * All three arrays leave index 0 null so that a spinner position can index them directly:
     * pressureTypes holds the rows of the first tyre type, allTypes every other row, and
     * currentTypes the rows of the non-tyre type currently selected.
     */
    private PressureType[] pressureTypes,allTypes,currentTypes;
    /**
     * Kept as a field so that ReceiveSaveInspectionItem can copy the values that were actually
     * sent into CurrentDetails once the server confirms the save.
     */
    private SaveInspectionItemRequest saveItemRequest;
    /**
     * Request codes that onActivityResult uses to tell a finished video capture from a finished
     * photo capture.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Absolute path of the file the camera app was told to write to; set by createImageFile or
     * createVideoFile before the capture starts, and read by uploadFile once the result comes
     * back.
     */
    String mCurrentMediaPath;
    /**
     * Read from settings in onCreate; if it is an empty string, uploadMedia records nothing and
     * starts no service.
     */
    private String mediaUploadURL;
    private DeleteInspectionItemRequest APIParamsDelete;
    private GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_tyre);

        // Marks this screen active in the shared tracker; onDestroy clears the flag.
        mActivityState.setChangeState(TAG, true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the toolbar's own TextViews show the dealer code
        // and name instead.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        txtType = (Spinner)findViewById(R.id.txtType);
        txtNumber = (EditText)findViewById(R.id.txtNumber);
        txtDate = (EditText)findViewById(R.id.txtDate);
        txtInner = (Spinner)findViewById(R.id.txtInner);
        txtMiddle = (Spinner)findViewById(R.id.txtMiddle);
        txtOuter = (Spinner)findViewById(R.id.txtOuter);
        txtInnerAC = (AutoCompleteTextView)findViewById(R.id.txtInnerAC);
        txtMiddleAC = (AutoCompleteTextView)findViewById(R.id.txtMiddleAC);
        txtOuterAC = (AutoCompleteTextView)findViewById(R.id.txtOuterAC);
        grpDeferred = (LinearLayout)findViewById(R.id.grpDeferred);
        grpRed = (LinearLayout)findViewById(R.id.grpRed);
        grpAmber = (LinearLayout)findViewById(R.id.grpAmber);
        grpGreen = (LinearLayout)findViewById(R.id.grpGreen);
        txtDetails = (EditText)findViewById(R.id.txtdetails);
        btnSave = (Button)findViewById(R.id.btnSave);
        progress = (ProgressBar)findViewById(R.id.pbLoading);
        txtTyreType = (Spinner)findViewById(R.id.txttyretype);
        txtwidth = (Spinner)findViewById(R.id.txtwidth);
        txtratio = (Spinner)findViewById(R.id.txtratio);
        txtload = (Spinner)findViewById(R.id.txtload);
        txtspeed = (Spinner)findViewById(R.id.txtspeed);
        txtdiameter = (Spinner)findViewById(R.id.txtdiameter);
        txtmanufacturer = (Spinner)findViewById(R.id.txtmanufacturer);
        txtpressure = (Spinner)findViewById(R.id.txtpressure);
        txtValue = (Spinner)findViewById(R.id.txtValue);

        // Shared settings object; it supplies the inspection, section and item ids, the media
        // configuration and the login date used throughout the screen.
        settings = GlobalSettings.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getPrimaryDealerCode());
        ((TextView)findViewById(R.id.toolbar_version)).setText(settings.getDealerName());

        // Captured once here, so a changed upload URL setting takes effect only when the screen is
        // created again.
        mediaUploadURL = settings.getMediaUploadURL();
        // A capture started before the system recreated this screen still needs its file path.
        if (savedInstanceState != null) {
            mCurrentMediaPath = savedInstanceState.getString("mCurrentMediaPath");
        }

        ((TextView)findViewById(R.id.depth)).setText(getString(R.string.tread) + "\n" + getString(R.string.depth));
        ((TextView)findViewById(R.id.pressure)).setText(getString(R.string.tyre_check) + "\n" + getString(R.string.pressure));

        // Expands or collapses the tyre specification panel and swaps the fold icon to match. The
        // header colour is reset to pale grey on every tap, because setDetails and
        // setTyreDescription may have tinted it pale blue.
        findViewById(R.id.imgTyreDetailsClick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout grpTyreDetails = (RelativeLayout) findViewById(R.id.grpTyreDetails);
                ImageView imgTyreDetails = (ImageView) findViewById(R.id.imgTyreDetails);
                RelativeLayout TyreDetails_header = (RelativeLayout) findViewById(R.id.TyreDetails_header);

                TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPaleGrey));

                if (grpTyreDetails.getVisibility()==View.GONE){
                    grpTyreDetails.setVisibility(View.VISIBLE);
                    imgTyreDetails.setImageResource(R.drawable.ic_unfold);
                } else {
                    grpTyreDetails.setVisibility(View.GONE);
                    imgTyreDetails.setImageResource(R.drawable.ic_unfold_more);
                }
            }
        });

        // Switching the tyre type changes which part of the form applies: types whose description
        // contains "TYRE" use the tread-depth outcomes, and every other type uses the value
        // spinner filled from allTypes.
        txtTyreType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String gType = parent.getItemAtPosition(position).toString();

                RelativeLayout grpValues = (RelativeLayout) findViewById(R.id.grpValues);
                RelativeLayout grpExpiry = (RelativeLayout) findViewById(R.id.grpExpiry);
                RelativeLayout workFound_header = (RelativeLayout) findViewById(R.id.workFound_header);

                // Clears the colour, because a RAG chosen for the previous type no longer applies
                // to the new one.
                setRAG("0");

                // Matching is case-insensitive on the description text; "TYRE" shows the
                // work-found header and hides the value and expiry groups.
                if (gType != null && gType.toUpperCase().contains("TYRE")){
                    workFound_header.setVisibility(View.VISIBLE);
                    grpValues.setVisibility(View.GONE);
                    grpExpiry.setVisibility(View.GONE);
                } else {
                    workFound_header.setVisibility(View.GONE);
                    grpValues.setVisibility(View.VISIBLE);
                    // Only descriptions containing "CANISTER" show the expiry date group; SaveItem
                    // then makes an expiry date mandatory for them.
                    if (gType != null && gType.toUpperCase().contains("CANISTER")){
                        grpExpiry.setVisibility(View.VISIBLE);
                    } else {
                        grpExpiry.setVisibility(View.GONE);
                    }
                    // Rebuilds txtValue from allTypes, keeping only the rows whose TyreTypeId
                    // matches the selected type. For example, allTypes [null, A(type 2), B(type
                    // 5), C(type 2)] with selected Id "2" gives intCount 2 and rows [please
                    // select, A, C].
                    if (tyreTypes != null && tyreTypes.length>0){
                        if (allTypes != null && allTypes.length>0) {
                            WorkType selectedType = new WorkType();
                            // position indexes tyreTypes directly, because setDetails built this
                            // spinner's rows from the same array in the same order.
                            selectedType.Id = tyreTypes[position].Id;
                            selectedType.Description = tyreTypes[position].Description;
                            Integer intCount = 0;
                            if (allTypes.length > 0) {
                                // The loop starts at 1 because allTypes[0] is always left null by
                                // setDetails; the numeric TyreTypeId is turned into text so that
                                // it can be compared with the String Id.
                                for (int i = 1; i < allTypes.length; i++) {
                                    if (String.valueOf(allTypes[i].TyreTypeId).equals(selectedType.Id)) intCount++;
                                }
                            }
                            // Replacing currentTypes keeps the txtValue listener's position lookup
                            // aligned with the new rows; slot 0 stays null to match the prompt.
                            currentTypes = new PressureType[intCount+1];
                            String[] valueRows = new String[intCount+1];
                            Integer valuePos = 1;

                            valueRows[0] = getString(R.string.please_select);

                            if (allTypes.length > 0) {
                                for (int i = 1; i < allTypes.length; i++) {
                                    if (String.valueOf(allTypes[i].TyreTypeId).equals(selectedType.Id)) {
                                        valueRows[valuePos] = allTypes[i].PressureDesc;

                                        currentTypes[valuePos] = new PressureType();
                                        currentTypes[valuePos].PressureId = allTypes[i].PressureId;
                                        currentTypes[valuePos].PressureDesc = allTypes[i].PressureDesc;
                                        currentTypes[valuePos].RAG = allTypes[i].RAG;
                                        currentTypes[valuePos].TyreTypeId = allTypes[i].TyreTypeId;

                                        valuePos++;
                                    }
                                }
                            }

                            // Setting a new adapter resets the value selection to the prompt row,
                            // so the user has to pick a value for the new type again.
                            ArrayAdapter adapter = new ArrayAdapter(InspectionTyreActivity.this,
                                    R.layout.spinner_row_right, valueRows);
                            txtValue.setAdapter(adapter);
                        }
                    }

                }


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The order matters: setForm builds APIParams, which getInspectionItemDetails sends
        // straight away.
        setForm();
        getInspectionItemDetails();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the capture path so that a result arriving after the system rebuilds this screen
        // can still be uploaded; onCreate restores it.
        outState.putString("mCurrentMediaPath", mCurrentMediaPath);
    }

    @Override
    protected void onResume() {

        // When the stored login date no longer counts as logged in, the date is cleared and the
        // login screen is opened with CLEAR_TOP, which finishes the activities above it in the
        // task.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())){
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Runs on every resume, so the media counts also refresh after returning from the camera
        // app or from another screen.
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

        // Fetches the settings singleton if the field has not been assigned yet, because
        // getMediaMarque is read on the next line.
        if (settings == null) {
            settings = GlobalSettings.getInstance(getApplicationContext());
        }
        String gMarque = settings.getMediaMarque();

        // When the stored marque contains the Media_marque resource text, both capture actions are
        // hidden. For the same marque, UpdateMedia hides the upload counters and setDetails shows
        // the video-captured checkbox instead.
        if (gMarque.toUpperCase().contains(getString(R.string.Media_marque))){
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
            // Details saves first and leaves through goAction with target BACK; the same path runs
            // when the save is skipped because nothing changed.
            case R.id.action_details:
                MenuDetails();
                return true;
            case R.id.action_media:
                // The capture starts only through the delegate's Invoke, which
                // Utilities.ConfirmPrompt is given together with the confirmation title and
                // message.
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
            // Delete is refused for read-only items; an item that was never saved (item id 0)
            // simply returns to the details screen.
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
     * Counts this item's records in the local upload table and shows three summary rows: uploaded,
     * failed (the record reports max failed attempts) and pending. Each row splits photos from
     * videos by whether the file name contains ".MP4", compared case-insensitively.
     */
    public void UpdateMedia(){
        Integer intPending = 0;
        Integer intPendingV = 0;
        Integer intFailed = 0;
        Integer intFailedV= 0;
        Integer intUploaded = 0;
        Integer intUploadedV = 0;
        String gMarque = settings.getMediaMarque();
        Integer intInspectionId = settings.getInspectionId();
        Integer intItemId = settings.getISItemID();

        LinearLayout media_upload_header = (LinearLayout)findViewById(R.id.media_upload_header);
        LinearLayout media_failed_header = (LinearLayout)findViewById(R.id.media_failed_header);
        LinearLayout media_pending_header = (LinearLayout)findViewById(R.id.media_pending_header);

        // Upload counters do not apply to this marque, so all three rows are hidden and the
        // database is not read.
        if (gMarque.toUpperCase().contains(getString(R.string.Media_marque))){
            media_upload_header.setVisibility(View.GONE);
            media_pending_header.setVisibility(View.GONE);
            media_failed_header.setVisibility(View.GONE);

        } else {

            // A fresh handler on each call, closed in the finally block whether or not reading
            // succeeds.
            DatabaseHandler db = new DatabaseHandler(this);
            try {

                List<MediaItem> items = db.createMediaUploadsTableHelper().getAllMediaItems();

                for (MediaItem item : items) {
                    // Only records for the current inspection and the current item count; item id
                    // 0 never matches, so media recorded before the item was saved is left out.
                    if (item.getInspectionId() == intInspectionId) {
                        if (item.getItemId() != 0 && item.getItemId() == intItemId) {
                            if ( item.isUploadCompleted()) {
                                // Any file name without ".MP4" counts as a photo, so a ".jpg" from
                                // createImageFile counts as a photo and an ".mp4" from
                                // createVideoFile as a video.
                                if (item.getFileName().toUpperCase().contains(".MP4")) {
                                    intUploadedV++;
                                } else {
                                    intUploaded++;
                                }
                            } else {
                                // A record that is not completed counts as failed once it reports
                                // max failed attempts and as pending otherwise, so each record
                                // lands in exactly one of the three groups.
                                if (item.isMaxFailedAttempts()) {
                                    if (item.getFileName().toUpperCase().contains(".MP4")) {
                                        intFailedV++;
                                    } else {
                                        intFailed++;
                                    }
                                } else {
                                    if (item.getFileName().toUpperCase().contains(".MP4")) {
                                        intPendingV++;
                                    } else {
                                        intPending++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Any exception while reading is swallowed, and the counts reached so far are
                // still shown below.
                db.close();
            }

            // A row is shown only when at least one of its two counts is non-zero; with 2 photos
            // and 1 video the text is the photos label, 2, three spaces, the videos label, 1.
            if (intUploaded > 0 || intUploadedV > 0) {
                media_upload_header.setVisibility(View.VISIBLE);
                TextView txtMedia = (TextView) findViewById(R.id.txtMedia_upload);
                txtMedia.setText(getString(R.string.Media_photos) + " " + intUploaded + "   " + getString(R.string.Media_videos) + " " + intUploadedV);
            } else {
                media_upload_header.setVisibility(View.GONE);
            }

            if (intFailed > 0 || intFailedV > 0) {
                media_failed_header.setVisibility(View.VISIBLE);
                TextView txtMedia = (TextView) findViewById(R.id.txtMedia_failed);
                txtMedia.setText(getString(R.string.Media_photos) + " " + intFailed + "   " + getString(R.string.Media_videos) + " " + intFailedV);
            } else {
                media_failed_header.setVisibility(View.GONE);
            }

            if (intPending > 0 || intPendingV > 0) {
                media_pending_header.setVisibility(View.VISIBLE);
                TextView txtMedia = (TextView) findViewById(R.id.txtMedia_pending);
                txtMedia.setText(getString(R.string.Media_photos) + " " + intPending + "   " + getString(R.string.Media_videos) + " " + intPendingV);
            } else {
                media_pending_header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logging out goes through SaveItem so that unsaved edits are sent, or confirmed as discarded,
     * before goAction opens the login screen.
     */
    protected void MenuLogOut() {
        nextAction = "LOGOUT";
        SaveItem();
    }

    /**
     * Details also serves as the previous-button fallback when the item has no previous section.
     */
    protected void MenuDetails() {
        nextAction = "BACK";
        SaveItem();
    }

    /**
     * Opens settings without saving; this screen stays underneath and UpdateMedia runs again on
     * return.
     */
    protected void MenuSettings() {
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the upload service for one file unless the URL is empty or the service's static
     * registry already lists that path.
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
     * Records the just-captured file in the upload table and starts its upload; it does nothing
     * unless external storage is mounted and writable.
     */
    private void uploadFile() {
        if (Utilities.isExternalStorageAvailable() && !Utilities.isExternalStorageReadOnly()) {
            String gFile = mCurrentMediaPath;

            // A file already being uploaded is skipped entirely, including the database insert.
            if (!UploadMediaService.contains(gFile)) {
                File mFile = new File(gFile);

                // A missing or zero-length file, for example when the camera app wrote nothing,
                // produces the zero-byte warning instead of an upload record.
                if (mFile.exists() && mFile.length() != 0) {
                    //Create MediaItem to store in SQLite
                    String gMediaUID = settings.getMediaUID();
                    String gMarque = settings.getMediaMarque();
                    Integer intInspectionId = settings.getInspectionId();
                    String gCompany = settings.getDealerName();
                    String gSiteCode = settings.getDealerCode();
                    String gSite = settings.getSiteName();
                    String gKey = settings.getMediaSecurityKey();
                    String gReg = settings.getRegNo();
                    Integer intBookingId = settings.getBookingId();
                    String gCustomer = settings.getCustName();
                    Integer intItemId = settings.getISItemID();

                    // The agent number is the API user name when that parses as an integer;
                    // otherwise it stays 0.
                    Integer intAgentNumber = 0;
                    try {
                        intAgentNumber = Integer.parseInt(String.valueOf(settings.getApiUserName()));
                    } catch (NumberFormatException e) {
                    }

                    // Chunk progress, media id, failed attempts and unique booking id all start at
                    // 0; chunk size comes from settings, so the uploader resumes in pieces of that
                    // size.
                    MediaItem media = new MediaItem();
                    media.setFileName(gFile);
                    media.setItemId(intItemId);
                    media.setSiteName(gSite);
                    media.setInspectionId(intInspectionId);
                    media.setUniqueBookingId(0);
                    media.setDealerCode(gSiteCode);
                    media.setDealerName(gCompany);
                    media.setDealerMarque(gMarque);
                    media.setDealerUid(gMediaUID);
                    media.setSecurityKey(gKey);
                    media.setLastChunk(0);
                    media.setMediaId(0);
                    media.setErrorMessage("");
                    media.setFailedAttempts(0);
                    media.setBooking(intBookingId);
                    media.setDetails("");
                    media.setRegNo(gReg);
                    media.setCustomerName(gCustomer);
                    media.setAgentNumber(intAgentNumber);
                    media.setChunkSize(settings.getFileChunkSize());

                    DatabaseHandler db = new DatabaseHandler(this);
                    try {
                        MediaUploadsTable uploadTable = db.createMediaUploadsTableHelper();

                        // Inserts only when no record exists for this path yet, so the same file
                        // is never stored twice; the upload is started either way.
                        if (!uploadTable.mediaItemExists(gFile)) {
                            //Add new file to db
                            uploadTable.addMediaItem(media);
                        }
                    } catch (Exception e) {
                    } finally {
                        db.close();
                    }

                    // Uses the application context so that the service start does not depend on
                    // this activity staying alive.
                    uploadMedia(getApplicationContext(), mediaUploadURL, gFile);
                } else {
                    // An empty or missing capture file is reported to the user and nothing is
                    // stored.
                    Toast.makeText(this, R.string.media_zero_byte_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A video result is dropped if the capture path was lost, for example when the screen was
        // rebuilt without saved state.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            if (mCurrentMediaPath == null) return;

            uploadFile();
        }
        // Cancelled captures (any result other than RESULT_OK) are ignored, so the empty temp file
        // created beforehand is never recorded.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            uploadFile();
        }
    }

    private File createImageFile() throws IOException {
        // The name is the timestamp pattern yyyyMMdd_HHmmss plus an underscore, and createTempFile
        // appends unique digits and ".jpg" so that repeated captures within one second still get
        // distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        // App-specific pictures directory on external storage; it needs no storage permission and
        // the FileProvider can share it with the camera app.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for uploading after capture
        mCurrentMediaPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column, closing the cursor
     * in every case.
     */
    public String getMediaPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            return path;
        }
        catch (Exception e){
            // Any failure, including a null cursor or a missing column, falls back to the Uri path
            // with "/root" removed, so "/root/storage/a.jpg" becomes "/storage/a.jpg".
            return contentUri.getPath().replace("/root", "");
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Checks, in order, that a camera exists, that a media security key is configured and, from
     * Android M on, that the camera permission is already granted; each failure shows a message
     * and stops, and no permission is requested here.
     */
    protected void MediaLaunch() {
        if (!Utilities.isCameraAvailable(getApplicationContext())){
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();

            return;
        }

        if (settings.getMediaSecurityKey().equals("")){
            Toast.makeText(this, R.string.media_not_configured, Toast.LENGTH_LONG).show();

            return;
        }

        //Check camera permissions if android M or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();

                return;
            }
        }

        // Media is filed against the item id, so an item that has never been saved (id 0) is saved
        // first with target MEDIAVID; goAction starts the capture after the save, or at once if
        // nothing needed saving.
        if (settings.getISItemID() == 0) {
            nextAction = "MEDIAVID";
            SaveItem();
        } else {
            MediaVideo();
        }
    }

    /**
     * Same checks and save-first rule as MediaLaunch, but it ends with a still photo through
     * target MEDIAPIC.
     */
    protected void MediaImageLaunch() {
        if (!Utilities.isCameraAvailable(getApplicationContext())){
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();

            return;
        }

        if (settings.getMediaSecurityKey().equals("")){
            Toast.makeText(this, R.string.media_not_configured, Toast.LENGTH_LONG).show();

            return;
        }

        //Check camera permissions if android M or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();

                return;
            }
        }

        if (settings.getISItemID() == 0) {
            nextAction = "MEDIAPIC";
            SaveItem();
        } else {
            MediaPicture();
        }
    }

    /**
     * These handlers take a View parameter for use from layout click attributes; they do nothing
     * while the item is read-only.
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
     * Clears all three highlights and hides the deferred group, then highlights the chosen box, so
     * exactly one colour (or none) is shown at a time.
     */
    public void setRAG(String gRAG) {
        grpGreen.setBackgroundColor(Color.TRANSPARENT);
        grpAmber.setBackgroundColor(Color.TRANSPARENT);
        grpRed.setBackgroundColor(Color.TRANSPARENT);
        grpDeferred.setVisibility(View.INVISIBLE);

        // Any text other than "1", "2" or "3" sets 0, including "0" and the text "null" that
        // String.valueOf gives for a null RAG.
        switch(gRAG) {
            default:
                intRAG = 0;

                break;
            // Red, amber and green are shown by a black background on the chosen group rather than
            // by a change of colour.
            case "1":
                intRAG = 1;
                grpRed.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

                break;
            // Only amber shows the deferred group, whose count, unit and date SaveItem then
            // requires and sends.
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

    /**
     * One dialog field is shared by the follow-up date and the expiry date, so neither picker can
     * open while the other is showing.
     */
    public DatePickerDialog datePickerDialog;
    public void dateClick(View v) {
        EditText txtDate = (EditText)findViewById(R.id.txtDate);
        // Ignores repeated taps while a picker is already open.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();

        Date defaultDate;

        // Starts the picker on the date already in the field, read as dd/MM/yyyy; empty or
        // unparsable text starts it on today.
        try {
            if (!txtDate.getText().toString().equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                defaultDate = dateFormat.parse(txtDate.getText().toString());
            } else {
                defaultDate = new Date(currentTimeMillis);
            }
        } catch (Exception e) {
            defaultDate = new Date(currentTimeMillis);
        }

        String gDay       = (String) DateFormat.format("dd",   defaultDate);
        String gMonth     = (String) DateFormat.format("MM",   defaultDate);
        String gYear      = (String) DateFormat.format("yyyy", defaultDate);

        // DatePickerDialog takes 0-based months, so "03" from the MM pattern becomes 2.
        int intMonth = Integer.valueOf(gMonth) - 1;
        int intYear = Integer.valueOf(gYear);
        int intDay = Integer.valueOf(gDay);

        datePickerDialog = new DatePickerDialog(InspectionTyreActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                EditText txtDate = (EditText) findViewById(R.id.txtDate);
                // Writes the picked date back zero-padded as dd/MM/yyyy; day 7 with month index 0
                // gives "07/01/" followed by the year.
                txtDate.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",(monthOfYear + 1)) + "/" + year);
            }
        }, intYear, intMonth , intDay);
        datePickerDialog.show();
    }

    /**
     * Same picker flow as dateClick, but it reads and writes txtExpiry, the date SaveItem requires
     * for canister types.
     */
    public void expiryClick(View v) {
        EditText txtExpiry = (EditText)findViewById(R.id.txtExpiry);
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();

        Date defaultDate;

        try {
            if (!txtExpiry.getText().toString().equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                defaultDate = dateFormat.parse(txtExpiry.getText().toString());
            } else {
                defaultDate = new Date(currentTimeMillis);
            }
        } catch (Exception e) {
            defaultDate = new Date(currentTimeMillis);
        }

        String gDay       = (String) DateFormat.format("dd",   defaultDate);
        String gMonth     = (String) DateFormat.format("MM",   defaultDate);
        String gYear      = (String) DateFormat.format("yyyy", defaultDate);

        int intMonth = Integer.valueOf(gMonth) - 1;
        int intYear = Integer.valueOf(gYear);
        int intDay = Integer.valueOf(gDay);

        datePickerDialog = new DatePickerDialog(InspectionTyreActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                EditText txtExpiry = (EditText) findViewById(R.id.txtExpiry);
                txtExpiry.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",(monthOfYear + 1)) + "/" + year);
            }
        }, intYear, intMonth , intDay);
        datePickerDialog.show();

    }

    /**
     * Resets the screen to a loading state for the item whose ids are stored in settings; it runs
     * at creation and whenever goNext or goPrevious reload this same screen for another tyre item.
     */
    public void setForm() {
        // Captures the current section, subsection and item ids, so it must run after
        // settings.putInspectionIDs when navigating.
        APIParams = settings.createInspectionItemRequest();

        progress.setVisibility(View.VISIBLE);

        RelativeLayout video_captured_header = (RelativeLayout) findViewById(R.id.video_captured_header);
        video_captured_header.setVisibility(View.GONE);

        RelativeLayout grpValues = (RelativeLayout) findViewById(R.id.grpValues);
        RelativeLayout grpExpiry = (RelativeLayout) findViewById(R.id.grpExpiry);
        RelativeLayout workFound_header = (RelativeLayout) findViewById(R.id.workFound_header);

        workFound_header.setVisibility(View.GONE);
        grpValues.setVisibility(View.VISIBLE);
        grpExpiry.setVisibility(View.GONE);


        // An empty item until the load finishes, so a SaveItem during loading finds no stored
        // values to compare against.
        CurrentDetails = new InspectionItem();

        RelativeLayout grpTyreDetails = (RelativeLayout) findViewById(R.id.grpTyreDetails);
        ImageView imgTyreDetails = (ImageView) findViewById(R.id.imgTyreDetails);

        // Collapses the tyre specification panel so that each item opens with it folded.
        if (grpTyreDetails.getVisibility()==View.VISIBLE){
            grpTyreDetails.setVisibility(View.GONE);
            imgTyreDetails.setImageResource(R.drawable.ic_unfold_more);
        }

        // Follow-up units in the fixed order days, weeks, months; position + 1 is passed to
        // getDeferredDate and sent as FollType, so this order must match the codes the server
        // expects.
        String[] strRows = new String[3];

        strRows[0] = getString(R.string.c_days);
        strRows[1] = getString(R.string.c_weeks);
        strRows[2] = getString(R.string.c_months);

        ArrayAdapter adapter = new ArrayAdapter(this,R.layout.spinner_row_center, strRows);
        txtType.setAdapter(adapter);

        grpDeferred.setVisibility(View.INVISIBLE);

        final Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        final Button btnNext = (Button) findViewById(R.id.btnNext);

        // Save stays disabled until setDetails enables it for an editable item.
        btnSave.setEnabled(false);

        RelativeLayout previouslyIdentified_header = (RelativeLayout) findViewById(R.id.previouslyIdentified_header);
        previouslyIdentified_header.setVisibility(View.GONE);

        // The outcome entry boxes are disabled and emptied while loading; setDetails enables them
        // again unless the item is read-only.
        txtInnerAC.setEnabled(false);
        txtMiddleAC.setEnabled(false);
        txtOuterAC.setEnabled(false);

        txtInnerAC.setText("");
        txtMiddleAC.setText("");
        txtOuterAC.setText("");

        // Both the type and the value spinner show a single loading row until the real lists
        // arrive.
        final String[] strActions = new String[1];
        strActions[0] = getString(R.string.loading);

        final ArrayAdapter adaptLoading = new ArrayAdapter(this,R.layout.spinner_row_right, strActions);
        txtTyreType.setAdapter(adaptLoading);
        txtValue.setAdapter(adaptLoading);

        TextView mTitle = (TextView) findViewById(R.id.subsection);
        mTitle.setText(getString(R.string.details));

        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getDealerCode());
        ((TextView) findViewById(R.id.toolbar_version)).setText(settings.getDealerName());
        ((TextView) findViewById(R.id.regno)).setText(settings.getRegNo());
    }

    /**
     * Starts the asynchronous fetch; its result arrives through ReceiveInspectionItem because this
     * activity is set as the results listener.
     */
    public void getInspectionItemDetails() {
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getInspectionItem vTask = new APIClient().new getInspectionItem();
            vTask.setOnResultsListener(this);
            vTask.execute(APIParams);
        } else {
            // Offline, the form stays in its loading state with Save disabled, and only the
            // spinner is hidden.
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveInspectionItem(APIResponseResult<InspectionItem> responseValue) {
        progress.setVisibility(View.INVISIBLE);

        // Any status other than success shows the server's message and leaves the
        // loading state in place with Save disabled.
        if (!responseValue.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, responseValue.Message, Toast.LENGTH_LONG).show();
            return;
        }

        // A successful status with no value leaves the form as setForm left it.
        if (responseValue.Value == null) return;

        setDetails(responseValue.Value);
    }

    /**
     * Fills the whole form from a loaded item and attaches every change listener; it is the only
     * place that sets ReadOnly, the lookup arrays and the navigation ids.
     */
    public void setDetails(InspectionItem value) {

        Integer intPreselectedType = 0;
        String strTyre = "";
        Integer intType = 0;

        TextView mTitle = (TextView) findViewById(R.id.subsection);
        final Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        final Button btnNext = (Button) findViewById(R.id.btnNext);

        CurrentDetails = value;

        // Missing data falls back to "lowest reading decides".
        if (value.TyreDetails != null && value.TyreDetails.MultiOutcomeLowest != null) {
            blnSetLowest = value.TyreDetails.MultiOutcomeLowest;
        } else {
            blnSetLowest = true;
        }

        // Read-only comes from the server; every control enabled below follows this flag.
        ReadOnly = value.ReadOnly;
            //videoStatus adds a check to show and correctly select the video captured box
            if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
                RelativeLayout video_captured_header = (RelativeLayout)findViewById(R.id.video_captured_header);
                CheckBox chkVideo = (CheckBox)findViewById(R.id.chkvideo_captured);
                //Show header
                video_captured_header.setVisibility(View.VISIBLE);

                if (value.VideoStatus != null && value.VideoStatus == 1){
                    chkVideo.setChecked(true);
                } else {
                    chkVideo.setChecked(false);
                }
            }

        mTitle.setText(value.SubSectionName);

        String[] strRows;

        // Builds tyreTypes and the spinner rows. strTyre records the id of the first type whose
        // description contains "TYRE", and intType the position of the stored TyreTypeId. For
        // example, types [{1,"Tyre"},{2,"Canister"}] with stored id 2 give strTyre "1" and intType
        // 1.
        if (value.TyreDetails != null && value.TyreDetails.TyreTypes != null && value.TyreDetails.TyreTypes.length > 0) {
            tyreTypes = new WorkType[value.TyreDetails.TyreTypes.length];
            strRows = new String[value.TyreDetails.TyreTypes.length];

            for (int i = 0; i < value.TyreDetails.TyreTypes.length; i++) {
                strRows[i] = value.TyreDetails.TyreTypes[i].Description;

                tyreTypes[i] = new WorkType();
                tyreTypes[i].Id = value.TyreDetails.TyreTypes[i].Id;
                tyreTypes[i].Description = value.TyreDetails.TyreTypes[i].Description;

                // Remember the id of the first tyre type
                if (strTyre.equals("") && value.TyreDetails.TyreTypes[i].Description.toUpperCase().contains("TYRE")) {
                    strTyre = String.valueOf(value.TyreDetails.TyreTypes[i].Id); // Id e.g. "1"
                }
                // intType stays 0 until a match is found, so when nothing matches the first type
                // is selected.
                if (value.TyreDetails.TyreTypeId != null && intType == 0) {
                    // compare stored id with spinner ids to choose correct one
                    // TyreTypeId => e.g. 1 , can vary per item so this is to preselect stored value
                    if (String.valueOf(value.TyreDetails.TyreTypeId).equals(value.TyreDetails.TyreTypes[i].Id)) {
                        // store position for selection
                        intType = (i);
                    }
                }
            }
        } else {
            strRows = new String[1];
            strRows[0] = getString(R.string.no_data);
        }

        // Without a tyre type list the spinner shows a single no-data row and tyreTypes keeps its
        // previous value.
        final ArrayAdapter adaptTyreTypes = new ArrayAdapter(this,R.layout.spinner_row_right, strRows);
        txtTyreType.setAdapter(adaptTyreTypes);
        // The false argument selects the row without animation.
        txtTyreType.setSelection(intType,false);
        if (ReadOnly){
            txtTyreType.setClickable(false);
            txtTyreType.setEnabled(false);
        } else {
            txtTyreType.setClickable(true);
            txtTyreType.setEnabled(true);
        }

        // First pass: counts the rows for each array so that each can be sized exactly. Rows of
        // the strTyre type go to pressureTypes; every other row goes to allTypes, and those also
        // belonging to the selected type go to currentTypes too.
        Integer intCount = 0;
        Integer intAllCount = 0;
        Integer intCurrentCount = 0;

        if (value.TyreDetails.PressureTypes!=null && value.TyreDetails.PressureTypes.length>0){
            for (int i=0; i<value.TyreDetails.PressureTypes.length; i++){
                if (String.valueOf(value.TyreDetails.PressureTypes[i].TyreTypeId).equals(strTyre)){
                    intCount++;
                } else {
                    intAllCount++;

                    // The selected type is found through intType, so the value list opens on the
                    // stored type rather than on the first one.
                    if (String.valueOf(value.TyreDetails.PressureTypes[i].TyreTypeId).equals(tyreTypes[intType].Id)) {
                        intCurrentCount++;
                    }
                }
            }
        }

        // Each array has one extra slot so that index 0 lines up with the prompt row. For example,
        // rows with type ids [1,2,1,3], strTyre "1" and selected type "2" give pressureRows
        // [prompt,p0,p2], allTypes [null,p1,p3] and valueRows [prompt,p1].
        pressureTypes = new PressureType[intCount+1];
        allTypes = new PressureType[intAllCount+1];
        currentTypes = new PressureType[intCurrentCount+1];

        String[] pressureRows = new String[intCount+1];
        String[] valueRows = new String[intCurrentCount+1];

        Integer pressurePos = 1;
        Integer valuePos = 1;
        Integer posAll = 1;
        currentPos = 0;

        pressureRows[0] = getString(R.string.please_select);
        valueRows[0] = getString(R.string.please_select);

        if (value.TyreDetails.PressureTypes!=null && value.TyreDetails.PressureTypes.length>0){
            // The loop runs from 1 so that the write positions start after the prompt slot; i - 1
            // reads the source row.
            for (int i=1; i<value.TyreDetails.PressureTypes.length + 1; i++){
                if (String.valueOf(value.TyreDetails.PressureTypes[i-1].TyreTypeId).equals(strTyre)){
                    pressureRows[pressurePos] = value.TyreDetails.PressureTypes[i-1].PressureDesc;

                    pressureTypes[pressurePos] = new PressureType();
                    pressureTypes[pressurePos].PressureId = value.TyreDetails.PressureTypes[i-1].PressureId;
                    pressureTypes[pressurePos].PressureDesc = value.TyreDetails.PressureTypes[i-1].PressureDesc;
                    pressureTypes[pressurePos].RAG = value.TyreDetails.PressureTypes[i-1].RAG;
                    pressureTypes[pressurePos].TyreTypeId = value.TyreDetails.PressureTypes[i-1].TyreTypeId;

                    // A stored PressureId that matches one of these rows becomes the initial
                    // pressure selection; with no match the prompt stays selected.
                    if (value.TyreDetails.PressureId != null && value.TyreDetails.PressureId==value.TyreDetails.PressureTypes[i-1].PressureId) {
                        intPreselectedType = pressurePos;
                    }

                    pressurePos++;
                } else {
                    allTypes[posAll] = new PressureType();
                    allTypes[posAll].PressureId = value.TyreDetails.PressureTypes[i-1].PressureId;
                    allTypes[posAll].PressureDesc = value.TyreDetails.PressureTypes[i-1].PressureDesc;
                    allTypes[posAll].RAG = value.TyreDetails.PressureTypes[i-1].RAG;
                    allTypes[posAll].TyreTypeId = value.TyreDetails.PressureTypes[i-1].TyreTypeId;
                    posAll++;

                    // A row can be copied into both allTypes and currentTypes, so the tyre type
                    // listener can later rebuild currentTypes from allTypes alone.
                    if (String.valueOf(value.TyreDetails.PressureTypes[i-1].TyreTypeId).equals(tyreTypes[intType].Id)) {
                        valueRows[valuePos] = value.TyreDetails.PressureTypes[i-1].PressureDesc;

                        currentTypes[valuePos] = new PressureType();
                        currentTypes[valuePos].PressureId = value.TyreDetails.PressureTypes[i-1].PressureId;
                        currentTypes[valuePos].PressureDesc = value.TyreDetails.PressureTypes[i-1].PressureDesc;
                        currentTypes[valuePos].RAG = value.TyreDetails.PressureTypes[i-1].RAG;
                        currentTypes[valuePos].TyreTypeId = value.TyreDetails.PressureTypes[i-1].TyreTypeId;

                        if (value.TyreDetails.PressureId != null && value.TyreDetails.PressureId==value.TyreDetails.PressureTypes[i-1].PressureId) {
                            currentPos = valuePos;
                        }

                        valuePos++;
                    }
                }

            }
        }

        // The pressure spinner is used only when the selected type contains "TYRE"; SaveItem then
        // reads pressureTypes at its position.
        ArrayAdapter adaptTyrePressure = new ArrayAdapter(this,R.layout.spinner_row_right, pressureRows);
        txtpressure.setAdapter(adaptTyrePressure);
        txtpressure.setSelection(intPreselectedType,false);
        if (ReadOnly){
            txtpressure.setClickable(false);
            txtpressure.setEnabled(false);
        } else {
            txtpressure.setClickable(true);
            txtpressure.setEnabled(true);
        }


        ArrayAdapter adaptTyrePressures = new ArrayAdapter(this,R.layout.spinner_row_right, valueRows);
        txtValue.setAdapter(adaptTyrePressures);

        // currentPos is applied here and again in the posted runnable, after the txtValue listener
        // has been attached.
        txtValue.setSelection(currentPos,false);
        if (ReadOnly){
            txtValue.setClickable(false);
            txtValue.setEnabled(false);
        } else {
            txtValue.setClickable(true);
            txtValue.setEnabled(true);
        }

        RelativeLayout previouslyIdentified_header = (RelativeLayout) findViewById(R.id.previouslyIdentified_header);

        // Findings from earlier inspections are shown with a colour chosen by the RAG text: "1"
        // red, "2" amber, "3" green, and anything else grey.
        if (value.PreviousIdentifiedDetails != null){
            previouslyIdentified_header.setVisibility(View.VISIBLE);

            TextView txtpreviouslyidentified = (TextView) findViewById(R.id.txtpreviouslyidentified);
            txtpreviouslyidentified.setText(value.PreviousIdentifiedDetails);

            View imgpreviouslyidentified = findViewById(R.id.imgpreviouslyidentified);
            switch(value.PreviousIdentifiedRAG) {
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

        final String[] strActions;
        Integer intMiddlePosition = 0;
        Integer intInnerPosition = 0;
        Integer intOuterPosition = 0;

        // With no outcomes, all three spinners show a single no-data row and the outcomes field
        // keeps its previous value.
        if (value.OutcomeList == null || value.OutcomeList.length == 0) {
            strActions = new String[1];
            strActions[0] = getString(R.string.no_data);
        } else {
            // One slot larger than the server list so that slot 0 can hold the placeholder that
            // matches the select row.
            this.outcomes = new Outcome[value.OutcomeList.length + 1];
            strActions = new String[value.OutcomeList.length + 1];

            strActions[0] = getString(R.string.select);

            // The placeholder's ShortName "0" parses as a number and its RAG 0 clears the colour,
            // so choosing the select row resets the item through setDeferredRAG.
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

            // Besides copying the outcomes, finds the spinner positions of the stored middle,
            // inner and outer ids, matching on OutcomeId.
            for (int i = 1; i < value.OutcomeList.length + 1; i++) {
                if (value.TyreDetails != null) {
                    if (value.TyreDetails.MiddleId != null && value.OutcomeList[i - 1].OutcomeId == value.TyreDetails.MiddleId) {
                        intMiddlePosition = i;
                    }
                    if (value.TyreDetails.InnerId != null && value.OutcomeList[i - 1].OutcomeId == value.TyreDetails.InnerId) {
                        intInnerPosition = i;
                    }
                    if (value.TyreDetails.OuterId != null && value.OutcomeList[i - 1].OutcomeId == value.TyreDetails.OuterId) {
                        intOuterPosition = i;
                    }
                }

                // The spinner text is the outcome's Details, and checkRAG, setTyresDeferredRAG and
                // SaveItem find the outcome again by comparing the selected text with Details. If
                // two outcomes share a description, the later one wins.
                strActions[i] = value.OutcomeList[i - 1].Details;

                this.outcomes[i] = new Outcome();
                this.outcomes[i].OutcomeId = value.OutcomeList[i - 1].OutcomeId;
                this.outcomes[i].Details = value.OutcomeList[i - 1].Details;
                this.outcomes[i].ShortName = value.OutcomeList[i - 1].ShortName;
                this.outcomes[i].RAG = value.OutcomeList[i - 1].RAG;
                this.outcomes[i].FollNum = value.OutcomeList[i - 1].FollNum;
                this.outcomes[i].FollType = value.OutcomeList[i - 1].FollType;
                this.outcomes[i].PartsAssistance = value.OutcomeList[i - 1].PartsAssistance;
                this.outcomes[i].NoLabour = value.OutcomeList[i - 1].NoLabour;
                this.outcomes[i].NoParts = value.OutcomeList[i - 1].NoParts;
            }
        }

        // Each spinner shares an adapter with its entry box, so a dropdown position picked in the
        // box is valid as the spinner position.
        final ArrayAdapter innerAA = new ArrayAdapter(this, R.layout.spinner_row_center, strActions);
        txtInner.setAdapter(innerAA);
        txtInnerAC.setAdapter(innerAA);

        final ArrayAdapter middleAA = new ArrayAdapter(this, R.layout.spinner_row_center, strActions);
        txtMiddle.setAdapter(middleAA);
        txtMiddleAC.setAdapter(middleAA);

        final ArrayAdapter outerAA = new ArrayAdapter(this, R.layout.spinner_row_center, strActions);
        txtOuter.setAdapter(outerAA);
        txtOuterAC.setAdapter(outerAA);

        txtMiddle.setSelection(intMiddlePosition,false);
        txtInner.setSelection(intInnerPosition,false);
        txtOuter.setSelection(intOuterPosition,false);

        // Read-only items lock the three spinners and their entry boxes together.
        if (ReadOnly){
            txtMiddle.setClickable(false);
            txtInner.setClickable(false);
            txtOuter.setClickable(false);
            txtMiddle.setEnabled(false);
            txtInner.setEnabled(false);
            txtOuter.setEnabled(false);
            txtInnerAC.setEnabled(false);
            txtMiddleAC.setEnabled(false);
            txtOuterAC.setEnabled(false);
        } else {
            txtMiddle.setClickable(true);
            txtInner.setClickable(true);
            txtOuter.setClickable(true);
            txtMiddle.setEnabled(true);
            txtInner.setEnabled(true);
            txtOuter.setEnabled(true);
            txtInnerAC.setEnabled(true);
            txtMiddleAC.setEnabled(true);
            txtOuterAC.setEnabled(true);
        }

        // Tapping the entry box opens the full dropdown, so a choice can be made without typing.
        txtMiddleAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtMiddleAC.showDropDown();
            }
        });

        // Picking from the dropdown moves the matching spinner to the same row and recalculates
        // the outcome with that spinner as the source.
        txtMiddleAC.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                txtMiddle.setSelection(pos);
                setTyresDeferredRAG(txtMiddle);
            }
        });

        // Any text change in the three entry boxes reruns checkRAG, which reads the spinner
        // selections rather than the typed text.
        txtOuterAC.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRAG();
            }

        });
        txtInnerAC.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRAG();
            }

        });
        txtMiddleAC.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRAG();
            }

        });

        txtInnerAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtInnerAC.showDropDown();
            }
        });

        txtInnerAC.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                txtInner.setSelection(pos);
                setTyresDeferredRAG(txtInner);
            }
        });

        txtOuterAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtOuterAC.showDropDown();
            }
        });

        txtOuterAC.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                txtOuter.setSelection(pos);
                setTyresDeferredRAG(txtOuter);
            }
        });

        // A new pressure choice reruns checkRAG, because the pressure RAG can override the tread
        // outcome's colour.
        txtpressure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (pressureTypes != null && pressureTypes.length > 0){
                    checkRAG();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The DOT code is plain text and SaveItem sends it unchanged; an empty box is sent as
        // null.
        EditText txtDOTCode = (EditText)findViewById(R.id.txtDOTCode);

        if (value.TyreDetails == null || value.TyreDetails.DOTCodeDate == null) {
            txtDOTCode.setText("");
        } else {
            txtDOTCode.setText(value.TyreDetails.DOTCodeDate);
        }
        if (ReadOnly){
            txtDOTCode.setEnabled(false);
        } else {
            txtDOTCode.setEnabled(true);
        }

        EditText txtExpiry = (EditText)findViewById(R.id.txtExpiry);

        // The stored expiry is read in the server format yyyy-MM-dd'T'HH:mm and shown as
        // dd/MM/yyyy; text that fails to parse leaves the box empty.
        if (value.TyreDetails == null || value.TyreDetails.ExpiryDate == null) {
            txtExpiry.setText("");
        } else {
            String gDateFormat = "yyyy-MM-dd'T'HH:mm";
            SimpleDateFormat format = new SimpleDateFormat(gDateFormat, Locale.getDefault());

            String gNewDate = "";
            Date newdate;
            try {
                newdate = format.parse(value.TyreDetails.ExpiryDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                gNewDate = dateFormat.format(newdate);
            } catch (Exception e) {
            }

            txtExpiry.setText(gNewDate);
        }
        if (ReadOnly){
            txtExpiry.setClickable(false);
            txtExpiry.setEnabled(false);
        } else {
            txtExpiry.setClickable(true);
            txtExpiry.setEnabled(true);
        }

        // Tyre sizes arrive as one list tagged by TypeId: "0" width, "1" ratio, "2" diameter, "3"
        // load index; other ids are ignored. A first pass counts each group so the row arrays can
        // be sized.
        Integer intWidth = 0;
        Integer intRatio = 0;
        Integer intDiameter = 0;
        Integer intLoad = 0;

        final String[] widthRows;
        final String[] ratioRows;
        final String[] diameterRows;
        final String[] loadRows;

        if (value.TyreDetails == null || value.TyreDetails.TyreSizes == null || value.TyreDetails.TyreSizes.length == 0){
            widthRows = new String[1];
            widthRows[0] = getString(R.string.no_data);
            ratioRows = new String[1];
            ratioRows[0] = getString(R.string.no_data);
            diameterRows = new String[1];
            diameterRows[0] = getString(R.string.no_data);
            loadRows = new String[1];
            loadRows[0] = getString(R.string.no_data);
        } else {
            for (int i = 0; i < value.TyreDetails.TyreSizes.length; i++) {
                switch (value.TyreDetails.TyreSizes[i].TypeId){
                    case "0":
                        intWidth++;

                        break;
                    case "1":
                        intRatio++;

                        break;
                    case "2":
                        intDiameter++;

                        break;
                    case "3":
                        intLoad++;

                        break;
                }
            }

            // Each group gets a select row at 0; SaveItem treats position 0 as nothing chosen.
            widthRows = new String[intWidth+1];
            widthRows[0] = getString(R.string.select);
            Integer posWidth = 1;
            ratioRows = new String[intRatio+1];
            ratioRows[0] = getString(R.string.select);
            Integer posRatio = 1;
            diameterRows = new String[intDiameter+1];
            diameterRows[0] = getString(R.string.select);
            Integer posDiameter = 1;
            loadRows = new String[intLoad+1];
            loadRows[0] = getString(R.string.select);
            Integer posLoad = 1;

            for (int i = 0; i < value.TyreDetails.TyreSizes.length; i++) {
                switch (value.TyreDetails.TyreSizes[i].TypeId){
                    case "0":
                        // ".00" is removed so that "205.00" shows as "205", which matches
                        // String.valueOf of the stored integer for preselection and parses as an
                        // integer in SaveItem.
                        widthRows[posWidth] = value.TyreDetails.TyreSizes[i].Size.replace(".00", "");
                        posWidth++;

                        break;
                    case "1":
                        ratioRows[posRatio] = value.TyreDetails.TyreSizes[i].Size.replace(".00", "");
                        posRatio++;

                        break;
                    case "2":
                        diameterRows[posDiameter] = value.TyreDetails.TyreSizes[i].Size.replace(".00", "");
                        posDiameter++;

                        break;
                    case "3":
                        loadRows[posLoad] = value.TyreDetails.TyreSizes[i].Size.replace(".00", "");
                        posLoad++;

                        break;
                }
            }
        }

        ArrayAdapter adaptTyreWidth = new ArrayAdapter(this,R.layout.spinner_row_center, widthRows);
        txtwidth.setAdapter(adaptTyreWidth);

        // getPosition returns -1 when the stored value is not in the list; that case falls back to
        // the select row.
        int position = adaptTyreWidth.getPosition(String.valueOf(value.TyreDetails.WidthValue));

        // The same lookup and fallback repeat below for ratio, diameter and load.
        if (position == -1) position = 0;
        txtwidth.setSelection(position,false);
        if (ReadOnly){
            txtwidth.setClickable(false);
            txtwidth.setEnabled(false);
        } else {
            txtwidth.setClickable(true);
            txtwidth.setEnabled(true);
        }


        ArrayAdapter adaptTyreRatio = new ArrayAdapter(this,R.layout.spinner_row_center, ratioRows);
        txtratio.setAdapter(adaptTyreRatio);

        position = adaptTyreRatio.getPosition(String.valueOf(value.TyreDetails.RatioValue));
        if (position == -1) position = 0;
        txtratio.setSelection(position,false);
        if (ReadOnly){
            txtratio.setClickable(false);
            txtratio.setEnabled(false);
        } else {
            txtratio.setClickable(true);
            txtratio.setEnabled(true);
        }

        ArrayAdapter adaptTyreDiameter = new ArrayAdapter(this,R.layout.spinner_row_center, diameterRows);
        txtdiameter.setAdapter(adaptTyreDiameter);

        position = adaptTyreDiameter.getPosition(String.valueOf(value.TyreDetails.DiameterValue));
        if (position == -1) position = 0;
        txtdiameter.setSelection(position,false);
        if (ReadOnly){
            txtdiameter.setClickable(false);
            txtdiameter.setEnabled(false);
        } else {
            txtdiameter.setClickable(true);
            txtdiameter.setEnabled(true);
        }

        ArrayAdapter adaptTyreLoad = new ArrayAdapter(this,R.layout.spinner_row_center, loadRows);
        txtload.setAdapter(adaptTyreLoad);

        position = adaptTyreLoad.getPosition(String.valueOf(value.TyreDetails.LoadIndex));
        if (position == -1) position = 0;
        txtload.setSelection(position,false);
        if (ReadOnly){
            txtload.setClickable(false);
            txtload.setEnabled(false);
        } else {
            txtload.setClickable(true);
            txtload.setEnabled(true);
        }

        // Speed ratings arrive as plain strings and are offered after a select row.
        final String[] speedRows;

        if (value.TyreDetails == null || value.TyreDetails.SpeedRatingList == null || value.TyreDetails.SpeedRatingList.length == 0) {
            speedRows = new String[1];
            speedRows[0] = getString(R.string.no_data);
        } else {
            speedRows = new String[value.TyreDetails.SpeedRatingList.length+1];

            speedRows[0] = getString(R.string.select);
            for (int i = 1; i < value.TyreDetails.SpeedRatingList.length+1; i++) {
                speedRows[i] = value.TyreDetails.SpeedRatingList[i-1];
            }
        }

        ArrayAdapter adaptTyreSpeed = new ArrayAdapter(this,R.layout.spinner_row_center, speedRows);
        txtspeed.setAdapter(adaptTyreSpeed);

        // Speed is matched as text, with no integer conversion as for the size groups.
        position = adaptTyreSpeed.getPosition(value.TyreDetails.SpeedRatingValue);
        if (position == -1) position = 0;
        txtspeed.setSelection(position,false);
        if (ReadOnly){
            txtspeed.setClickable(false);
            txtspeed.setEnabled(false);
        } else {
            txtspeed.setClickable(true);
            txtspeed.setEnabled(true);
        }

        // Manufacturer ids are Strings and are compared with the stored numeric ids turned into
        // text; the current and the previous tyre positions are both recorded.
        Integer intManufacturerPosition = 0;
        Integer intManufacturerPreviousPosition = 0;
        final String[] manufacturerRows;

        if (value.TyreDetails == null || value.TyreDetails.ManufacturerList == null || value.TyreDetails.ManufacturerList.length == 0) {
            manufacturerRows = new String[1];
            manufacturerRows[0] = getString(R.string.no_data);
        } else {
            // Slot 0 is left null so that positions from the spinner index this array directly.
            this.manufacturers = new WorkType[value.TyreDetails.ManufacturerList.length+1];
            manufacturerRows = new String[value.TyreDetails.ManufacturerList.length+1];
            manufacturerRows[0] = getString(R.string.please_select);

            for (int i = 1; i < value.TyreDetails.ManufacturerList.length+1; i++) {
                if (value.TyreDetails.ManufacturerListId != null && value.TyreDetails.ManufacturerList[i-1].ManufacturerId.equals(String.valueOf(value.TyreDetails.ManufacturerListId))) {
                    intManufacturerPosition = i;
                }

                if (value.TyreDetails.PreviousTyre != null && value.TyreDetails.PreviousTyre.ManufacturerListId != null) {
                    if (value.TyreDetails.ManufacturerList[i-1].ManufacturerId.equals(String.valueOf(value.TyreDetails.PreviousTyre.ManufacturerListId))) {
                        intManufacturerPreviousPosition = i;
                    }
                }

                manufacturerRows[i] = value.TyreDetails.ManufacturerList[i-1].ManufacturerName;

                this.manufacturers[i] = new WorkType();
                this.manufacturers[i].Id = value.TyreDetails.ManufacturerList[i-1].ManufacturerId;
                this.manufacturers[i].Description = value.TyreDetails.ManufacturerList[i-1].ManufacturerName;
            }
        }

        ArrayAdapter adaptTyreManufacturer = new ArrayAdapter(this,R.layout.spinner_row_right, manufacturerRows);
        txtmanufacturer.setAdapter(adaptTyreManufacturer);

        txtmanufacturer.setSelection(intManufacturerPosition,false);
        if (ReadOnly){
            txtmanufacturer.setClickable(false);
            txtmanufacturer.setEnabled(false);
        } else {
            txtmanufacturer.setClickable(true);
            txtmanufacturer.setEnabled(true);
        }

        RelativeLayout TyreDetails_header = (RelativeLayout) findViewById(R.id.TyreDetails_header);
        TextView txtTyreDetails = (TextView) findViewById(R.id.txtTyreDetails);

        // A complete current specification (every size value set and a manufacturer found) is
        // summarised on a pale grey header.
        if (value.TyreDetails.WidthValue != null && value.TyreDetails.RatioValue != null && value.TyreDetails.DiameterValue != null
                && value.TyreDetails.LoadIndex != null && value.TyreDetails.SpeedRatingValue != null
                && intManufacturerPosition != 0) {
            TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPaleGrey));

            txtTyreDetails.setText(this.manufacturers[intManufacturerPosition].Description + " " + String.valueOf(value.TyreDetails.WidthValue) + " " +
                    String.valueOf(value.TyreDetails.RatioValue) + " " + String.valueOf(value.TyreDetails.DiameterValue) + " " +
                    String.valueOf(value.TyreDetails.LoadIndex)  + " " + String.valueOf(value.TyreDetails.SpeedRatingValue));
        } else {
            // Otherwise a complete previous tyre is preloaded into every spinner and summarised on
            // a pale blue header, so the user can confirm it; these selections are only saved if
            // the user saves the form.
            if (value.TyreDetails.PreviousTyre != null && intManufacturerPreviousPosition > 0 &&
                    value.TyreDetails.PreviousTyre.WidthValue != null && value.TyreDetails.PreviousTyre.RatioValue != null && value.TyreDetails.PreviousTyre.DiameterValue != null
                    && value.TyreDetails.PreviousTyre.LoadIndex != null && value.TyreDetails.PreviousTyre.SpeedRatingValue != null) {

                position = adaptTyreWidth.getPosition(String.valueOf(value.TyreDetails.PreviousTyre.WidthValue));
                if (position == -1) position = 0;
                txtwidth.setSelection(position, false);
                position = adaptTyreRatio.getPosition(String.valueOf(value.TyreDetails.PreviousTyre.RatioValue));
                if (position == -1) position = 0;
                txtratio.setSelection(position, false);
                position = adaptTyreDiameter.getPosition(String.valueOf(value.TyreDetails.PreviousTyre.DiameterValue));
                if (position == -1) position = 0;
                txtdiameter.setSelection(position, false);
                position = adaptTyreLoad.getPosition(String.valueOf(value.TyreDetails.PreviousTyre.LoadIndex));
                if (position == -1) position = 0;
                txtload.setSelection(position, false);
                position = adaptTyreSpeed.getPosition(value.TyreDetails.PreviousTyre.SpeedRatingValue);
                if (position == -1) position = 0;
                txtspeed.setSelection(position, false);
                txtmanufacturer.setSelection(intManufacturerPreviousPosition, false);

                TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));

                txtTyreDetails.setText(this.manufacturers[intManufacturerPreviousPosition].Description + " " + String.valueOf(value.TyreDetails.PreviousTyre.WidthValue) + " " +
                        String.valueOf(value.TyreDetails.PreviousTyre.RatioValue) + " " + String.valueOf(value.TyreDetails.PreviousTyre.DiameterValue) + " " +
                        String.valueOf(value.TyreDetails.PreviousTyre.LoadIndex)  + " " + String.valueOf(value.TyreDetails.PreviousTyre.SpeedRatingValue));
            } else {
                // With neither specification complete, the header asks the user to select the
                // details.
                TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPaleGrey));

                txtTyreDetails.setText(getString(R.string.please_select));
            }
        }

        // A Details value equal to the enter_details text is shown as a hint and not as content,
        // so it is not sent back as the user's own text.
        if (value.Details == null) {
            txtDetails.setText("");
            txtDetails.setHint("");
        } else {
            if (value.Details.equals(getString(R.string.enter_details)))
            {
                txtDetails.setText("");
                txtDetails.setHint(getString(R.string.enter_details));
            } else {
                txtDetails.setText(value.Details);
                txtDetails.setHint("");
            }
        }

        // Split the stored options value into its power-of-two flags
        ArrayList<String> selectedOptions = new ArrayList<String>();
        Integer remainder;
        Integer intCheckValue;

        // Breaks the stored options value into powers of two: powCount doubles past the value,
        // then halves, and each power that fits is subtracted and recorded. For 13: powCount
        // reaches 16, then 8 fits (5 left), 4 fits (1 left), 2 does not, 1 fits, so the selected
        // ids are "8","4","1".
        Integer powCount = 1;
        remainder = 0;


        // Starts at 0 so that an item with no options saves 0, and the checkbox handlers adjust
        // this running total.
        intOptionsValue = 0;
        if (value.TyreDetails != null) {
            if (value.TyreDetails.TyreOptionsValue != null && value.TyreDetails.TyreOptionsValue > 0){
                remainder = value.TyreDetails.TyreOptionsValue;
                intOptionsValue = value.TyreDetails.TyreOptionsValue;

                while (powCount <= remainder.intValue()) {
                    powCount *= 2;
                }

                // The loop ends once remainder reaches 0; each accepted power satisfies power <=
                // remainder < 2 * power, so every power is used at most once.
                while (remainder.intValue()>0){
                    powCount/=2;
                    intCheckValue = powCount;

                    if (remainder.intValue() >= intCheckValue && remainder.intValue() < intCheckValue*2) {
                        remainder = remainder - powCount;

                        selectedOptions.add(String.valueOf(powCount));
                    }
                }
            }
        }

        // Old option rows are removed because setDetails runs again when navigating between tyre
        // items on this screen.
        LinearLayout listView = (LinearLayout)findViewById(R.id.TyreTypesList);
        listView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());

        if (value.TyreDetails != null && value.TyreDetails.TyreOptionsList != null && value.TyreDetails.TyreOptionsList.length > 0) {
            for (int i = 0; i < value.TyreDetails.TyreOptionsList.length; i++) {
                View row = inflater.inflate(R.layout.tyre_type_item, null);
                TextView txtOpDescription = (TextView) row.findViewById(R.id.txtDescription);
                CheckBox chkOpSelected = (CheckBox) row.findViewById(R.id.chkSelected);
                // The tag is the option's id text. A box is pre-checked when that id appears among
                // the decoded powers, so option ids are expected to be those power-of-two values
                // written as decimals.
                chkOpSelected.setTag(value.TyreDetails.TyreOptionsList[i].Id);

                txtOpDescription.setText(value.TyreDetails.TyreOptionsList[i].Description);

                if (selectedOptions.contains(value.TyreDetails.TyreOptionsList[i].Id)){
                    chkOpSelected.setChecked(true);
                } else {
                    chkOpSelected.setChecked(false);
                }

                if (ReadOnly){
                    chkOpSelected.setClickable(false);
                    chkOpSelected.setEnabled(false);
                } else {
                    chkOpSelected.setClickable(true);
                    chkOpSelected.setEnabled(true);
                }

                // Checking adds the tag's number to intOptionsValue and unchecking subtracts it; a
                // tag that is not numeric counts as 0. With 13 stored, unchecking "4" leaves 9.
                chkOpSelected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Integer intTag = 0;
                        try {
                            intTag = Integer.parseInt((String) v.getTag());
                        } catch (NumberFormatException e) {}

                        if (((CheckBox) v).isChecked()) {
                            intOptionsValue+=intTag;
                        } else {
                            intOptionsValue-=intTag;
                        }
                      }
                });

                //Add this view to the container view TyreTypesList
                listView.addView(row);
            }
        }

        // The follow-up count and unit are reset before the date is set, so a stored date is not
        // recomputed from them.
        txtNumber.setText("0");
        txtType.setSelection(0);

        String gDate = "";
        // A null date or the sentinel "1900-01-01T00:00:00" means no follow-up date, so one is
        // computed from the count and unit; a real date is shown as dd/MM/yyyy.
        if (value.FollDate == null || value.FollDate.equals("1900-01-01T00:00:00")){
            setDeferredDate();
        } else {
            String gDateFormat = "yyyy-MM-dd'T'HH:mm";
            SimpleDateFormat format = new SimpleDateFormat(gDateFormat, Locale.getDefault());

            Date newdate;
            try {
                newdate = format.parse(value.FollDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                gDate = dateFormat.format(newdate);
            } catch (Exception e) {
            }

            txtDate.setText(gDate);
        }

        // Every change to the count recomputes the follow-up date through setDeferredDate.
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

        // Changing the unit (days, weeks, months) also recomputes the follow-up date.
        txtType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDeferredDate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each outcome spinner passes itself to setTyresDeferredRAG, which uses it to decide which
        // blank spinners to fill.
        txtMiddle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyresDeferredRAG(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtInner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyresDeferredRAG(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtOuter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyresDeferredRAG(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Any change to the manufacturer or a size value refreshes the summary line shown in the
        // specification header.
        txtmanufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtwidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtratio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtdiameter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        txtspeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTyreDescription();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The loaded RAG is kept in a field so that the posted runnable can apply it after this
        // method returns.
        if (value.RAG == null) {
            tempRAG = 0;
        } else {
            tempRAG = value.RAG;
        }

        // Runs on the UI thread after the current pass. It reapplies the loaded RAG and value row
        // first, and only then attaches the txtValue listener that maps a value row to its RAG, so
        // those restores do not pass through that mapping.
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                setRAG(tempRAG.toString());

                txtValue.setSelection(currentPos,false);
                txtValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the prompt and leaves the colour unchanged; any other row
                        // takes its RAG from currentTypes at the same position.
                        if (pressureTypes != null && pressureTypes.length > 0 && position > 0){
                            setRAG(String.valueOf(currentTypes[position].RAG));
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        };
        // Posting to btnSave only uses that view's message queue; the runnable does not depend on
        // the button itself.
        btnSave.post(runnable);

        // The button labels are the state that nextClick and previousClick branch on: previous or
        // details, and next or finish.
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
        // The mandatory notice shows when the server reports mandatory subsections.
        if (value.HasMandatorySubSections){
            txtMandatory.setVisibility(View.VISIBLE);
        } else {
            txtMandatory.setVisibility(View.GONE);
        }
        // Read-only also locks the follow-up fields and the free-text details, and keeps Save
        // disabled.
        if (ReadOnly){
            btnSave.setEnabled(false);

            txtNumber.setEnabled(false);
            txtDate.setEnabled(false);

            txtType.setClickable(false);
            txtType.setEnabled(false);

            txtDetails.setEnabled(false);
        } else {
            btnSave.setEnabled(true);

            txtNumber.setEnabled(true);
            txtDate.setEnabled(true);

            txtType.setClickable(true);
            txtType.setEnabled(true);

            txtDetails.setEnabled(true);
        }

        // Keeps only the navigation ids, which goNext and goPrevious read after a save.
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
        // Hides the keyboard; with no focused view a null token is passed.
        imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Rebuilds the specification summary from the current spinner texts, but only while the panel
     * is expanded; while it is collapsed the header keeps its last text.
     */
    public void setTyreDescription() {
        RelativeLayout grpTyreDetails = (RelativeLayout) findViewById(R.id.grpTyreDetails);

        if (grpTyreDetails.getVisibility()!=View.GONE){
            RelativeLayout TyreDetails_header = (RelativeLayout) findViewById(R.id.TyreDetails_header);
            TextView txtTyreDetails = (TextView) findViewById(R.id.txtTyreDetails);

            try {
                // Any spinner still on its prompt row shows the prompt on a pale blue header;
                // otherwise the six selections are joined with spaces on pale grey. Exceptions
                // here are ignored.
                if (txtmanufacturer.getSelectedItemPosition() == 0 || txtwidth.getSelectedItemPosition() == 0 ||
                        txtratio.getSelectedItemPosition() == 0 || txtdiameter.getSelectedItemPosition() == 0 ||
                        txtload.getSelectedItemPosition() == 0 || txtspeed.getSelectedItemPosition() == 0) {
                    TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));

                    txtTyreDetails.setText(getString(R.string.please_select));
                } else {
                    TyreDetails_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPaleGrey));

                    txtTyreDetails.setText(txtmanufacturer.getSelectedItem().toString() + " " + txtwidth.getSelectedItem().toString() + " " +
                            txtratio.getSelectedItem().toString() + " " + txtdiameter.getSelectedItem().toString() + " " +
                            txtload.getSelectedItem().toString() + " " + txtspeed.getSelectedItem().toString());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Computes the follow-up date from the count and unit and writes it to txtDate.
     */
    public void setDeferredDate() {
        String strNumber;
        Integer intNumber = 0;
        strNumber = txtNumber.getText().toString();

        // An empty count is rewritten as "0", which fires the count's text watcher again; this
        // call goes on with 0.
        if (strNumber.equals("")){
            txtNumber.setText("0");
        } else {
            intNumber = Integer.parseInt(strNumber);
        }

        Integer intType;
        // Spinner position + 1 gives the unit code, so days 1, weeks 2 and months 3 in the order
        // setForm lists them.
        intType = txtType.getSelectedItemPosition();
        Utilities mUtilities = new Utilities();
        txtDate.setText(mUtilities.getDeferredDate(intNumber, intType+1));
    }

    /**
     * Recalculates the deciding outcome and colour from the three outcome spinners and the
     * pressure spinner; the entry-box watchers call it.
     */
    public void checkRAG() {
        String strMiddle = "";
        String strInner = "";
        String strOuter = "";
        String strShortName;
        Double dblInner;
        Double dblMiddle;
        Double dblOuter;
        int intInner = 0;
        int intMiddle = 0;
        int intOuter = 0;
        int intWorst = 0;
        int intResult = 0;
        // Empty spinners give empty text, which matches no outcome and leaves that reading unset.
        if (txtMiddle.getCount() > 0) strMiddle = txtMiddle.getSelectedItem().toString();
        if (txtInner.getCount() > 0) strInner = txtInner.getSelectedItem().toString();
        if (txtOuter.getCount() > 0) strOuter = txtOuter.getSelectedItem().toString();

        try {
            // Starts at 1 so that the placeholder never matches; an unmatched spinner stays 0.
            for (int i = 1; i < outcomes.length; i++) {
                if (strMiddle.equals(outcomes[i].Details)) intMiddle = i;
                if (strInner.equals(outcomes[i].Details)) intInner = i;
                if (strOuter.equals(outcomes[i].Details)) intOuter = i;
            }

            // Unset readings parse as 0. A ShortName that is not a number throws
            // NumberFormatException, which is caught at the end, so the colour and the follow-up
            // fields are left as they were.
            strShortName = "0";
            if (intMiddle > 0) strShortName = outcomes[intMiddle].ShortName;
            dblMiddle = Double.parseDouble(strShortName);

            strShortName = "0";
            if (intInner > 0) strShortName = outcomes[intInner].ShortName;
            dblInner = Double.parseDouble(strShortName);

            strShortName = "0";
            if (intOuter > 0) strShortName = outcomes[intOuter].ShortName;
            dblOuter = Double.parseDouble(strShortName);

            // Middle is taken first, then inner and outer replace it when they are lower (or
            // higher when blnSetLowest is false). For ShortNames middle "4", inner "2.5", outer
            // "3" with lowest set, inner wins at 2.5 and outer's 3 does not beat it.
            if (intMiddle > 0) intWorst = intMiddle;
            // dblMiddle is reused as the best value so far, so outer is compared against whichever
            // of middle or inner is currently chosen.
            if (intInner > 0 && (intWorst == 0 || (blnSetLowest && (dblInner < dblMiddle)) || (!blnSetLowest && dblInner > dblMiddle))) {
                intWorst = intInner;
                dblMiddle = dblInner;
            }
            if (intOuter > 0 && (intWorst == 0 || (blnSetLowest && (dblOuter < dblMiddle)) || (!blnSetLowest && dblOuter > dblMiddle))) {
                intWorst = intOuter;
            }

            intResult = intWorst;

            // Result 0 passes the placeholder, which clears the colour and resets the follow-up
            // count, unit and details.
            setDeferredRAG(intResult);

            int intPosition;
            // This local intRAG shadows the field; it holds only the pressure row's RAG.
            int intRAG = 0;
            intPosition = txtpressure.getSelectedItemPosition();
            if (pressureTypes != null && pressureTypes.length > 0 && intPosition > 0){
                intRAG = pressureTypes[intPosition].RAG;
            }

            // By setRAG's numbering a lower number is more severe, so a pressure RAG lower than
            // the outcome's replaces it. With an amber outcome (2) and a red pressure (1) the item
            // turns red; with no outcome any non-zero pressure RAG applies.
            if (intRAG != 0) {
                if (intResult == 0 || intRAG < outcomes[intResult].RAG) setRAG(String.valueOf(intRAG));
            }
        } catch (NumberFormatException e) {
        }

    }

    /**
     * Applies one outcome: its RAG sets the colour, an amber outcome also fills the follow-up
     * count and unit, and its description fills the details box.
     */
    public void setDeferredRAG(int intSelected) {
        // intSelected is an outcomes index, with 0 meaning the placeholder.
        Outcome selectedOutcome = outcomes[intSelected];

        // Only a null slot clears the form; the placeholder at 0 is not null and goes through the
        // branch below with RAG 0 and empty details.
        if (selectedOutcome == null) {
            setRAG("0");
            txtNumber.setText("0");
            txtType.setSelection(0);
            txtDetails.setText("");
        } else {
            if (selectedOutcome.RAG !=null) setRAG(selectedOutcome.RAG.toString());
            // Only amber copies FollNum and FollType; setting the count fires its text watcher,
            // which recomputes the follow-up date.
            if (selectedOutcome.RAG !=null && selectedOutcome.RAG ==2) {
                if (selectedOutcome.FollNum !=null) txtNumber.setText(selectedOutcome.FollNum.toString());
                if (selectedOutcome.FollType !=null) {
                    // FollType is 1-based and applied only when it falls inside the unit list, so
                    // 3 selects the third row (months) and 4 is ignored.
                    if (selectedOutcome.FollType > 0 && txtType.getCount() >= selectedOutcome.FollType) {
                        txtType.setSelection(selectedOutcome.FollType - 1);
                    }
                }
            }

            // The enter_details text becomes a hint; any other description replaces whatever the
            // user had typed.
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
    }

    /**
     * Same calculation as checkRAG, plus filling the blanks. When the spinner that changed (v)
     * holds a real outcome, every other spinner still on its prompt row is set to the deciding
     * outcome. With all three blank, choosing row 3 for middle also sets inner and outer to row 3.
     */
    public void setTyresDeferredRAG(View v) {
        String strMiddle = txtMiddle.getSelectedItem().toString();
        String strInner = txtInner.getSelectedItem().toString();
        String strOuter = txtOuter.getSelectedItem().toString();
        String strShortName;
        Double dblInner;
        Double dblMiddle;
        Double dblOuter;
        int intInner = 0;
        int intMiddle = 0;
        int intOuter = 0;
        int intWorst = 0;
        int intResult = 0;

        try {
            for (int i = 1; i < outcomes.length; i++) {
                if (strMiddle.equals(outcomes[i].Details)) intMiddle = i;
                if (strInner.equals(outcomes[i].Details)) intInner = i;
                if (strOuter.equals(outcomes[i].Details)) intOuter = i;
            }

            strShortName = "0";
            if (intMiddle > 0) strShortName = outcomes[intMiddle].ShortName;
            dblMiddle = Double.parseDouble(strShortName);

            strShortName = "0";
            if (intInner > 0) strShortName = outcomes[intInner].ShortName;
            dblInner = Double.parseDouble(strShortName);

            strShortName = "0";
            if (intOuter > 0) strShortName = outcomes[intOuter].ShortName;
            dblOuter = Double.parseDouble(strShortName);

            if (intMiddle > 0) intWorst = intMiddle;
            if (intInner > 0 && (intWorst == 0 || (blnSetLowest && (dblInner < dblMiddle)) || (!blnSetLowest && dblInner > dblMiddle))) {
                intWorst = intInner;
                dblMiddle = dblInner;
            }
            if (intOuter > 0 && (intWorst == 0 || (blnSetLowest && (dblOuter < dblMiddle)) || (!blnSetLowest && dblOuter > dblMiddle))) {
                intWorst = intOuter;
            }

            intResult = intWorst;

            // Copy the chosen outcome to the positions that are still unset
            if ((v == txtMiddle && intMiddle > 0) ||
                    (v == txtInner && intInner > 0) ||
                    (v == txtOuter && intOuter > 0)){
                    // Spinners that already hold an outcome are left alone; only prompt rows take
                    // the result.
                    if (v != txtMiddle && intMiddle == 0) txtMiddle.setSelection(intResult);
                    if (v != txtInner && intInner == 0) txtInner.setSelection(intResult);
                    if (v != txtOuter && intOuter == 0) txtOuter.setSelection(intResult);
            }

            // The colour and follow-up fields come from the deciding outcome even when no blanks
            // were filled.
            setDeferredRAG(intResult);

            int intPosition;
            int intRAG = 0;
            intPosition = txtpressure.getSelectedItemPosition();
            if (pressureTypes != null && pressureTypes.length > 0 && intPosition > 0){
                intRAG = pressureTypes[intPosition].RAG;
            }

            // The pressure override follows the same rule as in checkRAG: a lower, more severe
            // pressure RAG wins.
            if (intRAG != 0) {
                if (intResult == 0 || intRAG < outcomes[intResult].RAG) setRAG(String.valueOf(intRAG));
            }
        } catch (NumberFormatException e) {
        }

    }

    /**
     * With the Next label an editable item is saved before moving on and a read-only one moves on
     * at once; with the Finish label the item is saved and goAction opens the inspection header
     * screen.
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
     * Moves to the next item using the ids copied in setDetails; it does nothing without both a
     * section and a subsection id.
     */
    public void goNext() {
        if (itemDetails == null) return;

        if (itemDetails.NextSectionId == null || itemDetails.NextSubSectionId==null) return;

        // A missing item id is stored as 0, and MediaLaunch and MediaImageLaunch treat an item id
        // of 0 as not yet saved.
        if (itemDetails.NextItemId == null) itemDetails.NextItemId=0;
        settings.putInspectionIDs(itemDetails.NextSectionId,itemDetails.NextSubSectionId,itemDetails.NextItemId);
        settings.putISSubSectionType(itemDetails.NextSubSectionType);

        // Subsection type 3 reloads this screen in place with setForm and a new fetch; any other
        // type opens InspectionItemActivity with CLEAR_TOP.
        if (itemDetails.NextSubSectionType == 3){
            setForm();
            getInspectionItemDetails();
        } else {
            Intent intent = new Intent(this, InspectionItemActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Previous saves before going back one item; when the label shows Details instead, the item
     * has no previous section and it goes to the details screen.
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
     * Mirror of goNext using the previous ids.
     */
    public void goPrevious() {
        if (itemDetails == null) return;

        if (itemDetails.PreviousSectionId == null || itemDetails.PreviousSubSectionId==null) return;

        if (itemDetails.PreviousItemId == null) itemDetails.PreviousItemId=0;
        settings.putInspectionIDs(itemDetails.PreviousSectionId,itemDetails.PreviousSubSectionId,itemDetails.PreviousItemId);
        settings.putISSubSectionType(itemDetails.PreviousSubSectionType);

        if (itemDetails.PreviousSubSectionType == 3){
            setForm();
            getInspectionItemDetails();
        } else {
            Intent intent = new Intent(this, InspectionItemActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * An empty target makes goAction do nothing, so Save keeps the user on this screen.
     */
    public void saveClick(View v) {
        nextAction = "";
        SaveItem();
    }

    /**
     * Builds the save request, checks the required fields and sets the local SaveItem flag when
     * any value differs from CurrentDetails. It then posts the request, or, when nothing changed
     * or the item is read-only, goes straight to goAction.
     */
    public void SaveItem() {
        // Save stays disabled while a request is in flight; every early return below enables it
        // again.
        btnSave.setEnabled(false);

        // The flag starts false, so an unchanged form sends nothing.
        Boolean SaveItem = false;

        progress.setVisibility(View.VISIBLE);

        // Read-only items skip everything below; the flag stays false and navigation happens
        // through goAction.
        if (!ReadOnly) {
            saveItemRequest = new SaveInspectionItemRequest();
            saveItemRequest.InspectionItem = new postInspectionItem();
            saveItemRequest.InspectionItem.TyreDetails = new postTyreDetail();
            Utilities mUtilities = new Utilities();

            // The spinner position indexes tyreTypes directly because both come from the same
            // list; an Id that is not numeric is sent as 0.
            WorkType gTyreType = tyreTypes[txtTyreType.getSelectedItemPosition()];
            Integer gTyreTypeId = 0;
            try {
                gTyreTypeId = Integer.parseInt(gTyreType.Id);
            } catch (NumberFormatException e) {
            }

            saveItemRequest.InspectionItem.TyreDetails.TyreTypeId = gTyreTypeId;

            // A stored tyre type id that differs from the chosen one marks the item changed; with
            // no stored id the type alone does not.
            if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.TyreTypeId != null && gTyreTypeId != CurrentDetails.TyreDetails.TyreTypeId) {
                SaveItem = true;
            }
            // "TYRE" types need all three tread outcomes, the DOT code, the full size
            // specification and a pressure; any other type needs a value row instead.
            if (gTyreType.Description != null && gTyreType.Description.toUpperCase().contains("TYRE")) {
                String strMiddle = txtMiddle.getSelectedItem().toString();
                String strInner = txtInner.getSelectedItem().toString();
                String strOuter = txtOuter.getSelectedItem().toString();
                Integer intMiddle, intInner, intOuter;
                intMiddle = 0;
                intInner = 0;
                intOuter = 0;

                // Outcomes are found by matching the spinner texts against Details, starting after
                // the placeholder.
                for (int i = 1; i < outcomes.length; i++) {
                    if (strMiddle.equals(outcomes[i].Details)) intMiddle = i;
                    if (strInner.equals(outcomes[i].Details)) intInner = i;
                    if (strOuter.equals(outcomes[i].Details)) intOuter = i;
                }
                // All three positions must hold an outcome; if any is still on its prompt, the
                // else branch stops the save.
                if (intMiddle > 0 && intInner > 0 && intOuter > 0) {
                    saveItemRequest.InspectionItem.TyreDetails.MiddleId = outcomes[intMiddle].OutcomeId;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.MiddleId != null && outcomes[intMiddle].OutcomeId != CurrentDetails.TyreDetails.MiddleId) {
                        SaveItem = true;
                    }
                    saveItemRequest.InspectionItem.TyreDetails.InnerId = outcomes[intInner].OutcomeId;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.InnerId != null && outcomes[intInner].OutcomeId != CurrentDetails.TyreDetails.InnerId) {
                        SaveItem = true;
                    }
                    saveItemRequest.InspectionItem.TyreDetails.OuterId = outcomes[intOuter].OutcomeId;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.OuterId != null && outcomes[intOuter].OutcomeId != CurrentDetails.TyreDetails.OuterId) {
                        SaveItem = true;
                    }

                    Double dblInner = 0.0;
                    Double dblMiddle = 0.0;
                    Double dblOuter = 0.0;
                    int intResult = 0;
                    Boolean blnNumeric = true;

                    // A ShortName that is not a number turns off the comparison, and the middle
                    // outcome is then sent as the item's outcome.
                    try {
                        if (intMiddle > 0) dblMiddle = Double.parseDouble(outcomes[intMiddle].ShortName);
                        if (intInner > 0) dblInner = Double.parseDouble(outcomes[intInner].ShortName);
                        if (intOuter > 0) dblOuter = Double.parseDouble(outcomes[intOuter].ShortName);
                    } catch (NumberFormatException e) {
                        blnNumeric = false;
                    }

                    if (!blnNumeric) {
                        saveItemRequest.InspectionItem.OutcomeId = saveItemRequest.InspectionItem.TyreDetails.MiddleId;
                    } else {
                        // The same lowest-or-highest choice as checkRAG, applied to decide which
                        // OutcomeId is sent for the whole item.
                        if (intMiddle > 0) intResult = intMiddle;
                        if (intInner > 0 && (intResult == 0 || (blnSetLowest && (dblInner < dblMiddle)) || (!blnSetLowest && dblInner > dblMiddle))) {
                            intResult = intInner;
                            dblMiddle = dblInner;
                        }
                        if (intOuter > 0 && (intResult == 0 || (blnSetLowest && (dblOuter < dblMiddle)) || (!blnSetLowest && dblOuter > dblMiddle))) {
                            intResult = intOuter;
                        }

                        saveItemRequest.InspectionItem.OutcomeId = outcomes[intResult].OutcomeId;
                    }

                    if (CurrentDetails.OutcomeId != null && saveItemRequest.InspectionItem.OutcomeId != CurrentDetails.OutcomeId) {
                        SaveItem = true;
                    }

                    // String.valueOf never returns null here, so an item whose stored Details was
                    // null always counts as changed.
                    saveItemRequest.InspectionItem.Details = String.valueOf(txtDetails.getText());
                    if (CurrentDetails.Details != null && saveItemRequest.InspectionItem.Details != null) {
                        if (!saveItemRequest.InspectionItem.Details.equals(CurrentDetails.Details)) {
                            SaveItem = true;
                        }
                    }
                    if (CurrentDetails.Details == null && saveItemRequest.InspectionItem.Details != null) {
                        SaveItem = true;
                    }

                    EditText txtDOTCode = (EditText)findViewById(R.id.txtDOTCode);
                    // An empty DOT code is sent as null and counts as a change only if one was
                    // stored before.
                    if (txtDOTCode.getText().toString().equals("")){
                        saveItemRequest.InspectionItem.TyreDetails.DOTCodeDate = null;
                        if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.DOTCodeDate != null) {
                            SaveItem = true;
                        }
                    } else {
                        saveItemRequest.InspectionItem.TyreDetails.DOTCodeDate = String.valueOf(txtDOTCode.getText());
                        if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.DOTCodeDate != null) {
                            if (!saveItemRequest.InspectionItem.TyreDetails.DOTCodeDate.equals(CurrentDetails.TyreDetails.DOTCodeDate)) {
                                SaveItem = true;
                            }
                        }
                    }

                    // Tyre types carry no expiry date.
                    saveItemRequest.InspectionItem.TyreDetails.ExpiryDate = null;

                    // Required in this order: manufacturer, width, ratio, diameter, load, speed,
                    // pressure; the first one still on its prompt stops the save.
                    int intPosition = txtmanufacturer.getSelectedItemPosition();
                    if (intPosition == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        // When leaving (BACK, LOGOUT, HEADER, DETAILS) a failed check offers to
                        // leave without saving; for other targets a message is shown and the user
                        // stays.
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // Manufacturer ids are parsed from the String Id; text that is not numeric is
                    // sent as 0.
                    int intManufacturerId = 0;
                    try {
                        intManufacturerId = Integer.parseInt(manufacturers[intPosition].Id);
                    } catch (NumberFormatException e) {
                    }

                    saveItemRequest.InspectionItem.TyreDetails.ManufacturerId = intManufacturerId;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.ManufacturerListId != null) {
                        if (intManufacturerId != CurrentDetails.TyreDetails.ManufacturerListId) {
                            SaveItem = true;
                        }
                    }

                    // Width, ratio, diameter and load are parsed from the row text; a row that is
                    // not a whole number, such as "17.5", is sent as 0.
                    if (txtwidth.getSelectedItemPosition() == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    int intValue = 0;
                    try {
                        intValue = Integer.parseInt(txtwidth.getSelectedItem().toString());
                    } catch (NumberFormatException e) {
                    }
                    saveItemRequest.InspectionItem.TyreDetails.WidthValue = intValue;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.WidthValue != null) {
                        if (intValue != CurrentDetails.TyreDetails.WidthValue) {
                            SaveItem = true;
                        }
                    }


                    if (txtratio.getSelectedItemPosition() == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    intValue = 0;
                    try {
                        intValue = Integer.parseInt(txtratio.getSelectedItem().toString());
                    } catch (NumberFormatException e) {
                    }
                    saveItemRequest.InspectionItem.TyreDetails.RatioValue = intValue;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.RatioValue != null) {
                        if (intValue != CurrentDetails.TyreDetails.RatioValue) {
                            SaveItem = true;
                        }
                    }

                    if (txtdiameter.getSelectedItemPosition() == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    intValue = 0;
                    try {
                        intValue = Integer.parseInt(txtdiameter.getSelectedItem().toString());
                    } catch (NumberFormatException e) {
                    }
                    saveItemRequest.InspectionItem.TyreDetails.DiameterValue = intValue;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.DiameterValue != null) {
                        if (intValue != CurrentDetails.TyreDetails.DiameterValue) {
                            SaveItem = true;
                        }
                    }

                    if (txtload.getSelectedItemPosition() == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    intValue = 0;
                    try {
                        intValue = Integer.parseInt(txtload.getSelectedItem().toString());
                    } catch (NumberFormatException e) {
                    }
                    // The load index is sent as LoadIndexValue but compared with, and later stored
                    // in, CurrentDetails as LoadIndex.
                    saveItemRequest.InspectionItem.TyreDetails.LoadIndexValue = intValue;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.LoadIndex != null) {
                        if (intValue != CurrentDetails.TyreDetails.LoadIndex) {
                            SaveItem = true;
                        }
                    }

                    // Speed is sent as its row text without conversion.
                    if (txtspeed.getSelectedItemPosition() == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_tyre_details, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    saveItemRequest.InspectionItem.TyreDetails.SpeedRatingValue = txtspeed.getSelectedItem().toString();
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.SpeedRatingValue != null) {
                        if (!saveItemRequest.InspectionItem.TyreDetails.SpeedRatingValue.equals(CurrentDetails.TyreDetails.SpeedRatingValue)) {
                            SaveItem = true;
                        }
                    }

                    // Position 0 of txtpressure is the prompt and its pressureTypes slot is null,
                    // so it must be rejected before indexing.
                    intPosition = txtpressure.getSelectedItemPosition();
                    if (intPosition == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_pressure, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // The chosen pressure row supplies the PressureId; its RAG has already been
                    // applied by checkRAG.
                    saveItemRequest.InspectionItem.TyreDetails.PressureId = pressureTypes[intPosition].PressureId;
                    if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.PressureId != null) {
                        if (pressureTypes[intPosition].PressureId != CurrentDetails.TyreDetails.PressureId) {
                            SaveItem = true;
                        }
                    }
                } else {
                    // Reached when any of the three outcomes is missing; the message asks for the
                    // tyre measurements.
                    progress.setVisibility(View.INVISIBLE);
                    btnSave.setEnabled(true);

                    if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                        confirmAction();
                    } else {
                        Toast.makeText(this, R.string.tyre_measurements, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else {
                // Non-tyre branch: a value row is required, and its PressureId and description are
                // sent as the item's pressure and details.
                int intPosition = txtValue.getSelectedItemPosition();
                if (intPosition == 0) {
                    progress.setVisibility(View.INVISIBLE);
                    btnSave.setEnabled(true);
                    if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                        confirmAction();
                    } else {
                        Toast.makeText(this, R.string.select_details, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // currentTypes matches txtValue's rows, including after the tyre type listener has
                // rebuilt both.
                saveItemRequest.InspectionItem.TyreDetails.PressureId = currentTypes[intPosition].PressureId;
                saveItemRequest.InspectionItem.Details = currentTypes[intPosition].PressureDesc;
                if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.PressureId != null) {
                    if (currentTypes[intPosition].PressureId != CurrentDetails.TyreDetails.PressureId) {
                        SaveItem = true;
                    }
                }
                // The value description replaces the free-text details for these types, so a
                // different row counts as a change.
                if (CurrentDetails.Details != null) {
                    if (!currentTypes[intPosition].PressureDesc.equals(CurrentDetails.Details)) {
                        SaveItem = true;
                    }
                }
                // Canister types also need an expiry date, converted by Utilities.formatDate from
                // dd/MM/yyyy into the format the server expects.
                if (gTyreType.Description != null && gTyreType.Description.toUpperCase().contains("CANISTER")) {
                    EditText txtExpiry = (EditText) findViewById(R.id.txtExpiry);
                    if (txtExpiry.getText().toString().equals("")) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.enter_expiry, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else {
                        //do expiry save
                        saveItemRequest.InspectionItem.TyreDetails.ExpiryDate = mUtilities.formatDate(String.valueOf(txtExpiry.getText()));
                        // The converted text is compared with the stored expiry string as is, so a
                        // difference in format alone counts as a change.
                        if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.ExpiryDate != null) {
                            if (!saveItemRequest.InspectionItem.TyreDetails.ExpiryDate.equals(CurrentDetails.TyreDetails.ExpiryDate)) {
                                SaveItem = true;
                            }
                        }

                    }
                } else {
                    // Other non-tyre types carry no expiry.
                    saveItemRequest.InspectionItem.TyreDetails.ExpiryDate = null;
                }
                // Non-tyre saves clear the tread outcomes with 0 and the tyre specification with
                // null, so values left from an earlier tyre type are not sent.
                saveItemRequest.InspectionItem.TyreDetails.MiddleId = 0;
                saveItemRequest.InspectionItem.TyreDetails.InnerId = 0;
                saveItemRequest.InspectionItem.TyreDetails.OuterId = 0;

                saveItemRequest.InspectionItem.OutcomeId = 0;

                saveItemRequest.InspectionItem.TyreDetails.DOTCodeDate = null;

                saveItemRequest.InspectionItem.TyreDetails.ManufacturerId = null;

                saveItemRequest.InspectionItem.TyreDetails.WidthValue = null;

                saveItemRequest.InspectionItem.TyreDetails.RatioValue = null;

                saveItemRequest.InspectionItem.TyreDetails.DiameterValue = null;

                saveItemRequest.InspectionItem.TyreDetails.LoadIndexValue = null;

                saveItemRequest.InspectionItem.TyreDetails.SpeedRatingValue = null;
            }
            // The header and the inspection, section and item ids come from settings, so the save
            // goes to the item whose ids are currently stored there.
            saveItemRequest.APIHeader = settings.createApiHeader();

            saveItemRequest.InspectionItem.BrakeMeasurements = null;
            saveItemRequest.InspectionItem.InspectionId = settings.getInspectionId();
            // NumberFormatException from the stored ids is caught and the id falls back to 0.
            try {
                saveItemRequest.InspectionItem.ItemId = settings.getISItemID();
            } catch (NumberFormatException e) {
                saveItemRequest.InspectionItem.ItemId = 0;
            }

            try {
                saveItemRequest.InspectionItem.SectionId = settings.getISSectionID();
            } catch (NumberFormatException e) {
                saveItemRequest.InspectionItem.SectionId = 0;
            }
            try {
                saveItemRequest.InspectionItem.SubSectionId = settings.getISSubSectionID();
            } catch (NumberFormatException e) {
                saveItemRequest.InspectionItem.SubSectionId = 0;
            }

            // Tyre items are always sent without parts.
            saveItemRequest.InspectionItem.NoParts = false;

            // A colour is required; setRAG sets intRAG through the outcome, the value row or the
            // toggles.
            if (intRAG == 0) {
                progress.setVisibility(View.INVISIBLE);
                btnSave.setEnabled(true);
                if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                    confirmAction();
                } else {
                    Toast.makeText(this, R.string.select_rag, Toast.LENGTH_LONG).show();
                }
                return;
            } else {
                // RAG counts as changed when it differs from the stored value or when none was
                // stored.
                saveItemRequest.InspectionItem.RAG = intRAG;
                if (CurrentDetails.RAG != null) {
                    if (saveItemRequest.InspectionItem.RAG != null) {
                        if (!saveItemRequest.InspectionItem.RAG.equals(CurrentDetails.RAG)) {
                            SaveItem = true;
                        }
                    }
                }
                if (CurrentDetails.RAG == null && saveItemRequest.InspectionItem.RAG != null) {
                    SaveItem = true;
                }

                // Amber needs a follow-up date; the count (0 if not numeric), the unit code
                // (position + 1) and the converted date are sent with it.
                if (intRAG == 2) {
                    String gtxtDate = String.valueOf(txtDate.getText());
                    if (gtxtDate.equals("")) {
                        progress.setVisibility(View.INVISIBLE);
                        btnSave.setEnabled(true);
                        if (nextAction.equals("BACK") || nextAction.equals("LOGOUT") || nextAction.equals("HEADER") || nextAction.equals("DETAILS")) {
                            confirmAction();
                        } else {
                            Toast.makeText(this, R.string.select_deferred_date, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    try {
                        saveItemRequest.InspectionItem.FollNum = Integer.parseInt(String.valueOf(txtNumber.getText()));
                    } catch (NumberFormatException e) {
                        saveItemRequest.InspectionItem.FollNum = 0;
                    }
                    saveItemRequest.InspectionItem.FollType = txtType.getSelectedItemPosition() + 1;

                    saveItemRequest.InspectionItem.FollDate = mUtilities.formatDate(String.valueOf(txtDate.getText()));
                } else {
                    // Any other colour clears the follow-up count, unit and date.
                    saveItemRequest.InspectionItem.FollNum = 0;
                    saveItemRequest.InspectionItem.FollType = 0;
                    saveItemRequest.InspectionItem.FollDate = null;
                }

                // The sentinel date is treated as no date, so a never-set date still equal to null
                // on both sides does not count as a change.
                if (CurrentDetails.FollDate != null) {
                    if (CurrentDetails.FollDate.equals("1900-01-01T00:00:00")){
                        CurrentDetails.FollDate = null;
                    }
                }
                // Adding, removing or changing the follow-up date each mark the item changed.
                if (CurrentDetails.FollDate == null && saveItemRequest.InspectionItem.FollDate != null) {
                    SaveItem = true;
                }
                if (CurrentDetails.FollDate != null && saveItemRequest.InspectionItem.FollDate == null) {
                    SaveItem = true;
                }
                if (CurrentDetails.FollDate != null && saveItemRequest.InspectionItem.FollDate != null) {
                    if (!saveItemRequest.InspectionItem.FollDate.equals(CurrentDetails.FollDate)) {
                        SaveItem = true;
                    }
                }
            }

            // Sends the running option total built by the checkbox handlers; a difference from the
            // stored total marks a change.
            saveItemRequest.InspectionItem.TyreDetails.TyreOptionsValue = intOptionsValue;
            if (CurrentDetails.TyreDetails != null && CurrentDetails.TyreDetails.TyreOptionsValue != null) {
                if (intOptionsValue != CurrentDetails.TyreDetails.TyreOptionsValue) {
                    SaveItem = true;
                }
            }

            //Update video value
            if (settings.getMediaMarque().toUpperCase().contains(getString(R.string.Media_marque))) {
                CheckBox chkVideo = (CheckBox)findViewById(R.id.chkvideo_captured);

                // For the Media_marque dealers the video-captured checkbox is sent as 1 or 0;
                // everyone else always sends 0.
                if (chkVideo.isChecked()){
                    saveItemRequest.InspectionItem.VideoStatus = 1;
                } else {
                    saveItemRequest.InspectionItem.VideoStatus = 0;
                }

                if (CurrentDetails.VideoStatus != null) {
                    if (saveItemRequest.InspectionItem.VideoStatus != null) {
                        if (saveItemRequest.InspectionItem.VideoStatus != CurrentDetails.VideoStatus) {
                            SaveItem = true;
                        }
                    }
                }
                if (CurrentDetails.VideoStatus == null && saveItemRequest.InspectionItem.VideoStatus != null) {
                    SaveItem = true;
                }
            } else {
                saveItemRequest.InspectionItem.VideoStatus = 0;
            }
        }

        // Only a changed item is posted, and only when online; ReceiveSaveInspectionItem then runs
        // the stored target.
        if (SaveItem) {
            if (Utilities.isDeviceOnline(this)) {
                APIClient.saveInspectionItem vTask = new APIClient().new saveInspectionItem();
                vTask.setOnResultsListener(this);
                vTask.execute(saveItemRequest);
            } else {
                // Offline, nothing is sent and no navigation happens; Save is enabled again so the
                // user can retry.
                progress.setVisibility(View.INVISIBLE);
                btnSave.setEnabled(true);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        } else {
            // Nothing changed, so the stored target runs at once without a request.
            progress.setVisibility(View.INVISIBLE);
            btnSave.setEnabled(true);
            goAction();
        }
    }

    /**
     * Handles the save result: on failure the user can still leave if a leaving target was
     * requested, and on success CurrentDetails takes the sent values and the stored target runs.
     */
    @Override
    public void ReceiveSaveInspectionItem(APIResponseResult<String> responseValue) {
        btnSave.setEnabled(true);

        progress.setVisibility(View.INVISIBLE);

        // A failed save shows the server's message; for the leaving targets the user is asked
        // whether to continue without saving, while NEXT, PREVIOUS and the media targets simply
        // stay.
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

                    // The dialog is built with this activity, so it is shown over the current
                    // screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.not_saved_continue).setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();

                    break;
                }
            }
            // The failed-save path ends here, so goAction runs only if the user confirms.
            return;
        }

        Toast.makeText(this, R.string.details_saved, Toast.LENGTH_LONG).show();
        // A fresh TyreDetail replaces the old one, so only the fields copied below remain for the
        // next comparison.
        CurrentDetails.TyreDetails = new TyreDetail();
        CurrentDetails.TyreDetails.TyreTypeId = saveItemRequest.InspectionItem.TyreDetails.TyreTypeId;
        CurrentDetails.TyreDetails.MiddleId = saveItemRequest.InspectionItem.TyreDetails.MiddleId;
        CurrentDetails.TyreDetails.InnerId = saveItemRequest.InspectionItem.TyreDetails.InnerId;
        CurrentDetails.TyreDetails.OuterId = saveItemRequest.InspectionItem.TyreDetails.OuterId;
        CurrentDetails.TyreDetails.DOTCodeDate = saveItemRequest.InspectionItem.TyreDetails.DOTCodeDate;
        CurrentDetails.TyreDetails.ManufacturerListId = saveItemRequest.InspectionItem.TyreDetails.ManufacturerId;
        CurrentDetails.TyreDetails.WidthValue = saveItemRequest.InspectionItem.TyreDetails.WidthValue;
        CurrentDetails.TyreDetails.RatioValue = saveItemRequest.InspectionItem.TyreDetails.RatioValue;
        CurrentDetails.TyreDetails.DiameterValue = saveItemRequest.InspectionItem.TyreDetails.DiameterValue;
        CurrentDetails.TyreDetails.LoadIndex = saveItemRequest.InspectionItem.TyreDetails.LoadIndexValue;
        CurrentDetails.TyreDetails.SpeedRatingValue = saveItemRequest.InspectionItem.TyreDetails.SpeedRatingValue;
        CurrentDetails.TyreDetails.PressureId = saveItemRequest.InspectionItem.TyreDetails.PressureId;
        CurrentDetails.TyreDetails.ExpiryDate = saveItemRequest.InspectionItem.TyreDetails.ExpiryDate;
        CurrentDetails.TyreDetails.TyreOptionsValue = saveItemRequest.InspectionItem.TyreDetails.TyreOptionsValue;
        CurrentDetails.OutcomeId = saveItemRequest.InspectionItem.OutcomeId;
        CurrentDetails.Details = saveItemRequest.InspectionItem.Details;
        CurrentDetails.RAG = saveItemRequest.InspectionItem.RAG;
        CurrentDetails.FollDate = saveItemRequest.InspectionItem.FollDate;

        // The response value is the server's item id; a new item gets its id here, which is why
        // MediaLaunch saves before capturing. Text that is not numeric is stored as 0.
        if (responseValue.Value != null) {
            Integer gItem = 0;
            try {
                gItem = Integer.parseInt(String.valueOf(responseValue.Value));
            } catch (NumberFormatException e) {
            }
            settings.putISItemID(gItem);
        }

        // Runs the target stored before the save; after MEDIAPIC or MEDIAVID the capture now has a
        // saved item id.
        goAction();
    }

    /**
     * Same naming as createImageFile, but the ".mp4" suffix makes UpdateMedia count the file as a
     * video.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        // Videos also go into the app's pictures directory, so both capture kinds share one
        // FileProvider path.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File video = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for uploading after capture
        mCurrentMediaPath = video.getAbsolutePath();

        return video;
    }

    /**
     * Creates the target file first and then asks the camera app to record into it; the result
     * arrives in onActivityResult with REQUEST_VIDEO_CAPTURE.
     */
    public void MediaVideo(){
        Intent takeVideoIntent;
        takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // resolveActivity returns null when no app handles the capture intent; in that case
        // nothing happens.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
            }

            // If the file could not be created, the IOException above was swallowed and the
            // capture is not started.
            if (videoFile != null) {
                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri videoURI = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        videoFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);

                // A failure to launch is shown to the user with the exception message.
                try {
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                } catch (Exception e) {
                    Toast.makeText(this, "Image capture error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Photo counterpart of MediaVideo; its result arrives with REQUEST_TAKE_PHOTO, and the launch
     * has no extra error handling.
     */
    public void MediaPicture(){
        Intent takePictureIntent;
        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Returns to the inspection details screen with CLEAR_TOP, asking it through OPTION_SELECTED
     * to show all items.
     */
    public void goMenuDetails() {
        Intent intent = new Intent(this, InspectionDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OPTION_SELECTED", "ALL");
        startActivity(intent);
    }

    /**
     * Opens the login screen with CLEAR_TOP; the stored login date is not cleared here.
     */
    public void goMenuLogOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The back key does not finish this screen directly; it saves first and leaves through
     * goAction to the details screen.
     */
    @Override
    public void onBackPressed() {
        nextAction = "BACK";
        SaveItem();
    }

    /**
     * Opens the inspection header screen, the target used by the Finish button.
     */
    public void goMenuHeader() {
        Intent intent = new Intent(this, InspectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Offered when a required field is missing while leaving; Yes runs the stored target without
     * saving and No keeps the user on the form.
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
     * Runs the target stored in nextAction; an empty or unknown target does nothing. BACK and
     * DETAILS both lead to the details screen.
     */
    public void goAction(){
        switch(nextAction) {
            case "BACK":
                goMenuDetails();
                break;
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

    /**
     * Deletes the item on the server and then always returns to the details screen, whether the
     * delete succeeded or not.
     */
    protected void DeleteItem() {
        progress.setVisibility(View.VISIBLE);
        // Read-only items cannot be deleted; the progress spinner is hidden again straight away.
        if (ReadOnly){
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.item_readonly, Toast.LENGTH_LONG).show();
        } else {
            // Item id 0 means nothing was ever saved for this item, so there is nothing to delete
            // on the server.
            if (settings.getISItemID() == 0){
                goMenuDetails();
            } else {
                if (Utilities.isDeviceOnline(this)) {
                    // The delete request takes its ids from settings, so it targets the item whose
                    // ids are currently stored.
                    APIParamsDelete = settings.deleteInspectionItemRequest();
                    APIClient.deleteInspectionItem vTask = new APIClient().new deleteInspectionItem();
                    vTask.setOnResultsListener(this);
                    vTask.execute(APIParamsDelete);
                } else {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The server's message or the deleted notice is shown either way before leaving.
     */
    @Override
    public void ReceiveDeleteInspectionItem(APIResponseResult<Boolean> responseValue) {
        progress.setVisibility(View.INVISIBLE);
        if (!responseValue.Status.equals(StatusCodes.success)){
            Toast.makeText(this, responseValue.Message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_LONG).show();
        }
        // Leaves even after a failed delete, so the user is never left on an item whose delete
        // state is unknown.
        goMenuDetails();
    }
}
