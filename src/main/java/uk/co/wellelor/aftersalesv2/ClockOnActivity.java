/*
 * Shows one labour line's details from GlobalSettings, loads work types from the API into a
 * spinner, checks the chosen work type and target time, and sends a clock-on request. Each network
 * step is an asynchronous APIClient task whose result comes back to one of the Receive* callbacks
 * on this activity. The progress bar and the clock-on button's enabled state carry the screen's
 * state between steps. After a clock-on that the server accepts, the activity can check vehicle
 * status using the intent extras ocwBrand, email and vin, offer to enable workshop mode, then open
 * a landing page in WebViewActivity. Most paths end with finish().
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ClockOnRequest;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageResponse;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageUrlRequest;
import uk.co.wellelor.aftersalesv2.API.OCWVehicleStatusRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingListeners;
import uk.co.wellelor.aftersalesv2.Listeners.OCWLandingPageUrlListener;
import uk.co.wellelor.aftersalesv2.Listeners.OCWVehicleStatusListener;
import uk.co.wellelor.aftersalesv2.Model.ClockOn;
import uk.co.wellelor.aftersalesv2.Model.ClockingData;
import uk.co.wellelor.aftersalesv2.Model.DecimalDigitsInputFilter;
import uk.co.wellelor.aftersalesv2.Model.OCWVehicleStatus;
import uk.co.wellelor.aftersalesv2.Model.Scripts;
import uk.co.wellelor.aftersalesv2.Model.WorkType;

/**
 * Implements all three listener interfaces so that the activity itself receives the result of
 * every APIClient task it starts.
 */
public class ClockOnActivity extends BaseAppCompatActivity implements ClockingListeners, OCWVehicleStatusListener, OCWLandingPageUrlListener
{
    public static final String TAG = "ClockOnActivity";
    /**
     * Static, so one tracker entry under TAG is shared by every instance; it is set true in
     * onCreate and false in onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG,false);

    /**
     * Built once in onCreate and reused by getClockingData, so it must be assigned before that
     * call.
     */
    private UserRequest APIParams;
    /**
     * Stays null until ReceiveClockingData fills it. Its indexes match spinner positions, and slot
     * 0 is left null for the placeholder row, so clockClick can index it directly with the
     * selected position.
     */
    private WorkType[] workTypes = null;
    private GlobalSettings settings;

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_on);
        mActivityState.setChangeState(TAG, true);

        settings = GlobalSettings.getInstance(this.getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if( getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        progress = findViewById(R.id.pbLoading);

        final EditText txtTargetTime = findViewById(R.id.txtTargetTime);
        // Android applies input filters to setText as well as to typing, so the stored allowed
        // value written by displayData also passes through this filter.
        txtTargetTime.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3,2) });

        // displayData disables the clock-on button, and only a successful work-type load enables
        // it again, so the order here keeps the button off while loading.
        displayData();

        APIParams = settings.createUserRequestHeader();
        getClockingData();
    }

    @Override
    protected void onResume() {
        // When the stored login date is no longer valid, the date is cleared and LoginActivity is
        // started with CLEAR_TOP. super.onResume still runs afterwards, as the framework requires.
        if(!new Utilities().getLoggedIn(settings.getLoginDate()))
        {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroy(){
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item ids come from booking_search_menu; any other id is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.logout: {
                MenuLogOut();
                return true;
            }
            case R.id.dashboard: {
                MenuDashboard();
                return true;
            }
            case R.id.settings: {
                MenuSettings();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard() {
        // Resets the dashboard to its first tab before returning there; CLEAR_TOP removes
        // activities above an existing DashboardActivity.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings() {
        // No flags are set, so the settings screen opens on top of this one and Back returns here.
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Dealer code, registration and booking id are shown in views, and ClockOn later reads them
     * back from those views rather than from settings.
     */
    public void displayData() {
        Button btnClockOn = findViewById(R.id.btnClockOn);
        btnClockOn.setEnabled(false);

        TextView ffDealerCode = findViewById(R.id.toolbar_title);
        ffDealerCode.setText(settings.getDealerCode());
        TextView ffDealerDesc = findViewById(R.id.toolbar_version);
        ffDealerDesc.setText(settings.getDealerName());
        TextView ffRegNo = findViewById(R.id.txtRegNo);
        ffRegNo.setText(settings.getRegNo());
        TextView ffBookingId = findViewById(R.id.bookingId);
        ffBookingId.setText(String.valueOf(settings.getBookingId()));
        TextView ffLabCode = findViewById(R.id.txtRepairCode);
        ffLabCode.setText(String.valueOf(settings.getLabCode()));
        TextView ffDetails = findViewById(R.id.txtDetails);
        ffDetails.setText(String.valueOf(settings.getLabDetails()));
        EditText ffTargetTime = findViewById(R.id.txtTargetTime);
        ffTargetTime.setText(String.valueOf(settings.getLabAllowed()));

    }

    public void getClockingData() {
        Spinner spinner = findViewById(R.id.txtWorkType);
        // A single "loading" row is shown until the result arrives. When offline, that row stays
        // and the button stays disabled, so the user cannot clock on without work types.
        String[] arrayList = {getString(R.string.loading)};
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_row_right, arrayList);
        spinner.setAdapter(adapter);

        if(Utilities.isDeviceOnline(this)) {
            APIClient.getClockingData getClocking = new APIClient().new getClockingData();
            getClocking.setOnResultsListener(this);
            getClocking.execute(APIParams);
        }
        else
        {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this,R.string.waiting_for_network,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveClockingData(APIResponseResult<ClockingData> clockingData) {
        // On a non-success status only the server message is shown; the spinner keeps its loading
        // row and the button stays disabled.
        if(clockingData.Status.equals(StatusCodes.success)) {
            Spinner spinner = findViewById(R.id.txtWorkType);
            if(clockingData.Value != null && clockingData.Value.WorkTypes.length != 0) {
                // Index 0 is the "please select" placeholder, so work types start at 1
                workTypes = new WorkType[clockingData.Value.WorkTypes.length + 1];
                String[] workTypeStrings = new String[clockingData.Value.WorkTypes.length + 1];
                workTypeStrings[0] = getString(R.string.please_select);
                // 0 means no default. For example, with WorkTypes [A, B, C] and DefaultWorkType
                // equal to B's Id, the loop sets the index to 2 and the spinner selects B. If
                // several entries match, the last one wins; if none match, the placeholder stays
                // selected.
                Integer defaultWorkTypeIndex = 0;
                for (int i = 1; i < clockingData.Value.WorkTypes.length + 1; i++) {
                    workTypeStrings[i] = clockingData.Value.WorkTypes[i - 1].Description;
                    workTypes[i] = new WorkType();
                    workTypes[i].Id = clockingData.Value.WorkTypes[i - 1].Id;
                    workTypes[i].Description = clockingData.Value.WorkTypes[i - 1].Description;
                    if (clockingData.Value.DefaultWorkType != null && clockingData.Value.WorkTypes[i - 1].Id.equals(clockingData.Value.DefaultWorkType)) {
                        defaultWorkTypeIndex = i;
                    }
                }
                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_row_right, workTypeStrings);
                spinner.setAdapter(adapter);
                if (defaultWorkTypeIndex > 0) {
                    spinner.setSelection(defaultWorkTypeIndex);
                }
                // The button is enabled only here, after a non-empty list is loaded.
                spinner.setClickable(true);
                Button btnClockOn = findViewById(R.id.btnClockOn);
                btnClockOn.setEnabled(true);
                EditText txtTargetTime = findViewById(R.id.txtTargetTime);
                // Clears focus from the target-time field and hides the keyboard, so it does not
                // stay open after loading. If nothing has focus, a null token is passed.
                txtTargetTime.clearFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            else
            {
                // A null value or an empty list shows a "no data" row and leaves the button
                // disabled.
                String[] arrayList = {getString(R.string.no_data)};
                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_row_right, arrayList);
                spinner.setAdapter(adapter);
                Toast.makeText(this,R.string.no_data,Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,clockingData.Message,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order: the spinner position, then the mapped work-type Id, then that the
     * target time is present and positive, then the hour ceiling. The first check that fails shows
     * a toast and stops.
     */
    public void clockClick(View view) {
        settings = GlobalSettings.getInstance(this.getApplicationContext());
        String mediaMarque = settings.getMediaMarque();

        Spinner spWorkType = findViewById(R.id.txtWorkType);
        EditText txtTargetTime = findViewById(R.id.txtTargetTime);
        Integer selectedId = spWorkType.getSelectedItemPosition();

        // Position 0 is the "please select" row.
        if (selectedId == 0) {
            Toast.makeText(this, R.string.select_work_type, Toast.LENGTH_SHORT).show();
            return;
        }

        String workType = "";
        // Any exception from the lookup, such as workTypes still being null, is swallowed and
        // leaves workType empty, which the next check rejects.
        try {
            workType = workTypes[selectedId].Id;
        } catch (Exception ex) {
        }

        if (workType.equals("")) {
            Toast.makeText(this, R.string.select_work_type, Toast.LENGTH_LONG).show();
            return;
        }

        // Empty text counts as 0. "7.5" gives 7.5 and passes, while "" or "0" is rejected by the
        // next line.
        double targetCheck = txtTargetTime.getText().toString().length() == 0 ? 0 : Double.parseDouble(txtTargetTime.getText().toString());
        if (txtTargetTime.getText().toString().length() == 0 || (targetCheck <= 0)) {
            Toast.makeText(this, R.string.enter_target_time, Toast.LENGTH_LONG).show();
            return;
        }

        // The comparison is case-insensitive through toUpperCase. For every marque except the two
        // listed, the target is capped at 24 hours: 24 passes and 24.5 is rejected. The two listed
        // marques have no upper limit here.
        if (!mediaMarque.toUpperCase().equals("BMWBLAH") && !mediaMarque.toUpperCase().equals("MINIBLAH")) {
            if (targetCheck > 24) {
                Toast.makeText(this, R.string.enter_target_time, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Showing progress and disabling the button before sending stops a second submit while the
        // request is pending.
        progress.setVisibility(View.VISIBLE);
        Button btnClockOn = findViewById(R.id.btnClockOn);
        btnClockOn.setEnabled(false);

        // The raw text is passed on; the conversion to the request value happens in ClockOn.
        ClockOn(mediaMarque, workType, txtTargetTime.getText().toString());
    }

    /**
     * Dealer id comes from the toolbar title view, which displayData set to the dealer code.
     * Booking id and registration also come from views, while employee number and line come from
     * settings. Allowed is passed through Utilities.checkAWHours together with the marque.
     */
    private void ClockOn(String mediaMarque, String workType, String allowed) {
        TextView ffDealer = findViewById(R.id.toolbar_title);
        TextView ffRegNo = findViewById(R.id.txtRegNo);
        TextView ffBookingId = findViewById(R.id.bookingId);

        Utilities utilities = new Utilities();

        ClockOnRequest clockOnRequest = new ClockOnRequest();
        clockOnRequest.APIHeader = settings.createApiHeader();

        clockOnRequest.ClockOn = new ClockOn();
        clockOnRequest.ClockOn.DealerId = String.valueOf(ffDealer.getText());
        clockOnRequest.ClockOn.EmpNo = String.valueOf(settings.getApiUserName());
        clockOnRequest.ClockOn.BookingId = String.valueOf(ffBookingId.getText());
        clockOnRequest.ClockOn.LineId = String.valueOf(settings.getLabLine());
        clockOnRequest.ClockOn.Allowed = utilities.checkAWHours(allowed, mediaMarque);
        clockOnRequest.ClockOn.WorkType = workType;
        clockOnRequest.ClockOn.RegNo = String.valueOf(ffRegNo.getText());

        if(Utilities.isDeviceOnline(this)) {
            APIClient.clockOnJob clockOn = new APIClient().new clockOnJob();
            clockOn.setOnResultsListener(this);
            clockOn.execute(clockOnRequest);
        }
        else
        {
            // Only the progress bar is reset by this branch before the retry described below.
            progress.setVisibility(View.INVISIBLE);
            // nothing was sent: the button that clockClick disabled is enabled again for a retry
            findViewById(R.id.btnClockOn).setEnabled(true);
            Toast.makeText(this,R.string.waiting_for_network,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveClockBooking(APIResponseResult<String> result) {
        // Success and clocked_on_line_unsigned both count as clocked on, and both go on to the
        // workshop-mode check. When another technician already holds the line, the screen simply
        // closes. Any other status shows a dialog that closes the activity when Ok is pressed. The
        // button is not enabled again on any of these paths.
        progress.setVisibility(View.INVISIBLE);
        if(result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, getString(R.string.clock_on_success), Toast.LENGTH_SHORT).show();
            CheckWorkshopModeEngaged();
            return;
        }
        else if(result.Status.equals(StatusCodes.clocked_on_line_unsigned)) {
            Toast.makeText(this, getString(R.string.clocked_on_line_unsigned), Toast.LENGTH_LONG).show();
            CheckWorkshopModeEngaged();
            return;
        }
        else if(result.Status.equals(StatusCodes.another_technician_already_clocked_to_line)) {
            Toast.makeText(this, getString(R.string.another_technician_already_clocked_to_line), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ClockOnActivity.this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(getString(R.string.error));
        // Only clock_on_disallowed_line_unsigned gets its own text; every other failing status
        // shows the generic clocking error.
        String message = result.Status.equals(StatusCodes.clock_on_disallowed_line_unsigned) ? getString(R.string.clock_on_disallowed_line_unsigned) : getString(R.string.clocking_error);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Goes on only when the workshop-mode check setting is on, the intent carries ocwBrand, and
     * settings has a brand dealer id for that brand; otherwise the activity finishes. When
     * offline, only a toast is shown and the activity stays open.
     */
    private void CheckWorkshopModeEngaged()
    {
        Intent params = getIntent();
        String ocwBrand = params.getStringExtra("ocwBrand");
        if(!settings.getOCWWorkshopModeCheck() || ocwBrand == null || settings.getBrandDealerId(ocwBrand) == null)
        {
            finish();
            return;
        }

        OCWVehicleStatusRequest request = settings.createOCWVehicleStatusRequest();
        request.Brand = ocwBrand;
        request.BrandDealerId = settings.getBrandDealerId(ocwBrand);
        request.Email = params.getStringExtra("email");
        request.Vin = params.getStringExtra("vin");

        if(Utilities.isDeviceOnline(this)) {
            progress.setVisibility(View.VISIBLE);
            APIClient.getOCWVehicleStatus ocwVehicleStatus = new APIClient().new getOCWVehicleStatus();
            ocwVehicleStatus.setOnResultsListener(this);
            ocwVehicleStatus.execute(request);
        }
        else
        {
            Toast.makeText(this,R.string.waiting_for_network,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveOCWVehicleStatus(APIResponseResult<OCWVehicleStatus> result) {
        progress.setVisibility(View.INVISIBLE);

        // A message containing "(400)" closes the screen silently before the status is looked at.
        // Other non-success results show their message first and then close.
        if(result.Message.contains("(400)"))
        {
            finish();
            return;
        }
        else if(!result.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this,result.Message,Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        OCWVehicleStatus value = result.Value;
        // The prompt appears only when the vehicle is connect-capable, is enrolled, and does not
        // already have workshop mode on; every other combination just finishes.
        if(value.IsConnectCapable && value.Enrolled && !value.WorkshopModeEnabled)
        {
            String prompt;
            // Script text from settings takes priority over the built-in string resource when
            // scripts are present.
            Scripts scripts = settings.getScripts();
            if(scripts != null)
            {
                prompt = scripts.WorkshopModeEnablePrompt;
            }
            else
            {
                prompt = getString(R.string.set_workshop_mode_prompt);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ClockOnActivity.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.set_workshop_mode_prompt_title);
            builder.setMessage(prompt);

            // Yes requests the landing page; No closes the screen.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getOCWLandingPageUrl();
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * This is reached only from the Yes button, after CheckWorkshopModeEngaged has passed its
     * checks on the same intent extras, so the brand dealer id looked up again here has already
     * been found once.
     */
    private void getOCWLandingPageUrl()
    {
        if(Utilities.isDeviceOnline(this))
        {
            Intent params = getIntent();
            String ocwBrand = params.getStringExtra("ocwBrand");

            OCWLandingPageUrlRequest request = settings.createOCWLandingPageUrlRequest();
            request.Brand = ocwBrand;
            request.BrandDealerId = settings.getBrandDealerId(ocwBrand);
            request.Email = params.getStringExtra("email");
            request.Vin = params.getStringExtra("vin");

            progress.setVisibility(View.VISIBLE);
            APIClient.getOCWLandingPageUrl ocwLandingPageUrl = new APIClient().new getOCWLandingPageUrl();
            ocwLandingPageUrl.setOnResultsListener(this);
            ocwLandingPageUrl.execute(request);
        }
        else
        {
            Toast.makeText(this,R.string.waiting_for_network,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveOCWLandingPageUrl(APIResponseResult<OCWLandingPageResponse> result) {
        progress.setVisibility(View.INVISIBLE);
        if(!result.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this,result.Message,Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The URL from the response opens in WebViewActivity. finish() follows so that Back from
        // the web view does not return to this form.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", result.Value.Url);
        startActivity(intent);
        finish();
    }
}
