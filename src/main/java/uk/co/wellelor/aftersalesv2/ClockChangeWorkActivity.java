/*
 * Moves the current booking line onto a different work type and target time. On create it fills
 * the read-only fields from GlobalSettings, builds the user request header, then asks the API for
 * clocking data. The reply fills a spinner whose positions line up with the workTypes array, where
 * position 0 is a prompt, and stores the default sale type. Pressing the change-work button checks
 * the selection and target hours, then builds a SwitchLineRequest from settings and the form and
 * sends it; SwitchListener reports the outcome and closes the screen. The change button stays
 * disabled until work types arrive, and again while a switch request runs.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.SwitchLineRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingListeners;
import uk.co.wellelor.aftersalesv2.Listeners.SwitchLineListeners;
import uk.co.wellelor.aftersalesv2.Model.ClockingData;
import uk.co.wellelor.aftersalesv2.Model.DecimalDigitsInputFilter;
import uk.co.wellelor.aftersalesv2.Model.SwitchLine;
import uk.co.wellelor.aftersalesv2.Model.SwitchLineData;
import uk.co.wellelor.aftersalesv2.Model.WorkType;

public class ClockChangeWorkActivity extends BaseAppCompatActivity implements ClockingListeners {

    public static final String TAG = "ClockChangeWorkActivity";
    /**
     * Static, so it is shared by every instance of this class; onCreate sets this screen's flag to
     * true and onDestroy sets it back to false.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    private GlobalSettings settings;

    private ProgressBar progress;
    /**
     * Built in onCreate before getClockingData runs, because getClockingData passes it to the API
     * call.
     */
    private UserRequest APIParams;

    /**
     * Parallel to the spinner rows: index 0 stays null for the prompt row, and index i holds the
     * work type shown at position i. It stays null until clocking data with at least one work type
     * arrives.
     */
    private WorkType[] workTypes = null;
    /**
     * Set in the same branch that enables the change button, so it is filled before any switch
     * request can be sent; it is copied into the request unchanged.
     */
    private String _defaultSaleType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_worktype);

        mActivityState.setChangeState(TAG,true);
        settings = GlobalSettings.getInstance(getApplicationContext());

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        progress = findViewById(R.id.pbLoading);

        EditText target = findViewById(R.id.txtTargetTime);
        // The filter is attached before displayData runs, so the stored allowed time written into
        // this field also passes through it.
        target.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(3,2)});

        // Among other things, this disables the change button until work types load.
        displayData();

        APIParams = settings.createUserRequestHeader();

        getClockingData();
    }

    @Override
    protected void onResume() {

        Utilities utilities = new Utilities();

        // When the stored login date no longer counts as logged in, the date is cleared and the
        // user is sent to the login screen; super.onResume still runs afterwards.
        if (!utilities.getLoggedIn(settings.getLoginDate())) {
            //logged out, redirect to login page

            settings.putLoginDate("");

            Intent loginIntent = new Intent(ClockChangeWorkActivity.this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        }

        super.onResume();
    }

    public void onDestroy() {
        mActivityState.setChangeState(TAG,false);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.booking_search_menu, menu);

        return true;

    }

    public boolean onOptionsItemSelected(@NonNull MenuItem menu_item) {

        // Dashboard, logout and settings are handled here; any other item falls through to the
        // base class.
        switch (menu_item.getItemId()) {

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

                return super.onOptionsItemSelected(menu_item);
        }
    }

    protected void MenuDashboard() {

        // Stores dashboard tab index 0 before opening the dashboard.
        settings.putDashboardTab(0);

        Intent LoadDashboardIntent = new Intent(
                ClockChangeWorkActivity.this, DashboardActivity.class);

        // With CLEAR_TOP, if a dashboard is already in the back stack, the activities above it,
        // including this one, are finished.
        LoadDashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(LoadDashboardIntent);

    }

    protected void MenuLogOut() {

        // Only navigates to login; unlike onResume, it does not clear the stored login date.
        Intent logoutIntent = new Intent(ClockChangeWorkActivity.this, LoginActivity.class);
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(logoutIntent);
    }

    protected void MenuSettings() {

        Intent settingsIntent = new Intent(
                ClockChangeWorkActivity.this, ViewSettingsActivity.class);

        startActivity(settingsIntent);

    }

    public void displayData() {

        // The button stays off until ReceiveClockingData has real work types to choose from.
        findViewById(R.id.btnClockChangeWork).setEnabled(false);

        ((TextView)findViewById(R.id.toolbar_title)).setText(
                settings.getDealerCode());

        ((TextView)findViewById(R.id.toolbar_version)).setText(
                settings.getDealerName());

        ((TextView)findViewById(R.id.txtRegNo)).setText(
                settings.getRegNo());

        ((TextView)findViewById(R.id.bookingId)).setText(
                String.valueOf(settings.getBookingId()));

        ((TextView)findViewById(R.id.txtRepairCode)).setText(
                String.valueOf(settings.getLabCode()));

        ((TextView)findViewById(R.id.txtDetails)).setText(
                String.valueOf(settings.getLabDetails()));

        ((EditText)findViewById(R.id.txtTargetTime)).setText(
                String.valueOf(settings.getLabAllowed()));
    }

    /**
     * Shows a single loading row in the spinner, then starts the request; the reply comes back to
     * ReceiveClockingData because this activity is the listener. When offline, the spinner keeps
     * the loading row and the change button stays disabled.
     */
    public void getClockingData() {

        Spinner workType = findViewById(R.id.txtWorkType);

        String[] items =
                {getString(R.string.loading)};

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        ClockChangeWorkActivity.this, R.layout.spinner_row_right, items);

        workType.setAdapter(adapter);

        if (Utilities.isDeviceOnline(this)) {
            APIClient apiClient = new APIClient();
            // The request type is an inner class of APIClient, so it needs an APIClient instance
            // to be created.
            APIClient.getClockingData clockingData = apiClient.new getClockingData();
            clockingData.setOnResultsListener(this);
            clockingData.execute(APIParams);

        } else {

            progress.setVisibility(View.INVISIBLE);

            Toast.makeText(
                    ClockChangeWorkActivity.this,
                    R.string.waiting_for_network,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveClockingData(APIResponseResult<ClockingData> result) {

        // On failure, the server's message is shown and the spinner keeps its loading row.
        if (!result.Status.equals(StatusCodes.success)) {

            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {

            // bind the work types to the spinner

            Spinner workType = findViewById(R.id.txtWorkType);

            // Position 0 is the prompt row, which is used when no default work type matches.
            Integer defaultWorkTypePosition = 0;
            if (result.Value != null && result.Value.WorkTypes.length != 0) {

                // Both arrays get one extra slot for the prompt. With 3 work types, items holds
                // the prompt plus 3 descriptions at 1 to 3, and workTypes[1..3] copy those entries
                // while workTypes[0] stays null.
                workTypes = new WorkType[result.Value.WorkTypes.length+1];

                String[] items = new String[result.Value.WorkTypes.length+1];
                items[0] = getString(R.string.please_select);

                for (int i=1; i<result.Value.WorkTypes.length+1; i++) {

                    items[i] = result.Value.WorkTypes[i-1].Description;

                    workTypes[i] = new WorkType();
                    workTypes[i].Id = result.Value.WorkTypes[i-1].Id;
                    workTypes[i].Description = result.Value.WorkTypes[i-1].Description;

                    // note the position of the default work type, if one exists

                    if (result.Value.DefaultWorkType != null && result.Value.WorkTypes[i-1].Id.equals(result.Value.DefaultWorkType)) {

                        // If the default id matches the second entry returned, i is 2, which is
                        // that entry's spinner position; a later match would overwrite an earlier
                        // one.
                        defaultWorkTypePosition = i;
                    }
                }

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(
                                ClockChangeWorkActivity.this, R.layout.spinner_row_right, items);

                workType.setAdapter(adapter);
                // The default work type noted above is the starting choice; with none, the prompt
                // row is, and the user must pick a work type explicitly.
                workType.setSelection(defaultWorkTypePosition);
                workType.setClickable(true);

                findViewById(R.id.btnClockChangeWork).setEnabled(true);

                // Remembered for ChangeWorkClick, which sends it as the request's sale type.
                _defaultSaleType = result.Value.DefaultSaleType;

                EditText txtTargetTime = findViewById(R.id.txtTargetTime);

                // Clears focus from the target field and hides the soft keyboard. If nothing has
                // focus afterwards, a null window token is passed.
                txtTargetTime.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } else {

                // Reached when Value is null or has no work types. The spinner shows a single
                // no-data row and the button stays disabled.
                String[] items = {getString(R.string.no_data)};

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(
                                ClockChangeWorkActivity.this, R.layout.spinner_row_right, items);

                workType.setAdapter(adapter);

                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks run in order: a work type must be chosen, then the target time must be present and
     * above zero, then at most 24 unless the marque is exempt. Only then is the request built and
     * sent.
     */
    public void ChangeWorkClick(View v) {

        Double targetDouble;

        // Fetches the settings instance again before reading the marque.
        settings = GlobalSettings.getInstance(getApplicationContext());

        String makeCode = settings.getMediaMarque();

        // ensure work type has been selected

        Spinner workType = findViewById(R.id.txtWorkType);
        EditText target = findViewById(R.id.txtTargetTime);

        Integer whichWorkTypeSelected = workType.getSelectedItemPosition();

        // Position 0 is the prompt row, so nothing real has been chosen.
        if(whichWorkTypeSelected == 0) {

            Toast.makeText(ClockChangeWorkActivity.this,
                    R.string.select_work_type,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        String workTypeId;

        try {

            // Any exception here, such as workTypes still being null, falls back to an empty id,
            // which the next check rejects.
            workTypeId = workTypes[whichWorkTypeSelected].Id;

        } catch (Exception e) {

            workTypeId = "";
        }

        if (workTypeId.equals("")) {

            Toast.makeText(ClockChangeWorkActivity.this,
                    R.string.select_work_type, Toast.LENGTH_LONG).show();

            return;
        }

        // Empty text becomes 0.0 and is then rejected, as is "0"; "7.5" parses to 7.5 and passes
        // this check.
        targetDouble = target.getText().toString().length() == 0 ? 0.0 : Double.parseDouble(target.getText().toString());

        if ((target.getText().toString().length() == 0) || (targetDouble <= 0)) {

            Toast.makeText(ClockChangeWorkActivity.this,
                    R.string.enter_target_time,
                    Toast.LENGTH_LONG).show();

            return;
        }

        // unless the marque is exempt, target time cannot be greater than 24 hours

        if (!makeCode.toUpperCase().equals("BMWBLAH") && !makeCode.toUpperCase().equals("MINIBLAH")) {
            // A target of 25 is rejected here, but accepted when the upper-cased marque matches
            // either exempt code.
            if (targetDouble > 24) {

                Toast.makeText(ClockChangeWorkActivity.this,
                        R.string.enter_target_time,
                        Toast.LENGTH_LONG).show();

                return;
            }
        }

        // The button is disabled so the request cannot be sent twice; only the offline branch
        // turns it back on, while the listener closes the screen instead.
        progress.setVisibility(View.VISIBLE);

        findViewById(R.id.btnClockChangeWork).setEnabled(false);

        TextView dealerCode = findViewById(R.id.toolbar_title);
        TextView workRegNo = findViewById(R.id.txtRegNo);
        TextView bookingReference = findViewById(R.id.bookingId);
        EditText notes = findViewById(R.id.txtNotes);

        Utilities utilities = new Utilities();

        // setup the request to switch the line

        SwitchLineRequest switchLineRequest = new SwitchLineRequest();

        // This uses the API header from settings, not the user request header used for loading
        // clocking data.
        switchLineRequest.APIHeader = settings.createApiHeader();

        switchLineRequest.SwitchLine = new SwitchLine();
        switchLineRequest.SwitchLine.DealerId = settings.getDealerCode();
        switchLineRequest.SwitchLine.EmpNo = String.valueOf(settings.getApiUserName());
        switchLineRequest.SwitchLine.BookingId = String.valueOf(settings.getBookingId());
        switchLineRequest.SwitchLine.Taken = "0";

        // default sale type as returned with the clocking data

        switchLineRequest.SwitchLine.SaleType = _defaultSaleType;

        switchLineRequest.SwitchLine.Notes = notes.getText().toString();
        switchLineRequest.SwitchLine.LineId = String.valueOf(settings.getLabLine());
        // The raw target text and the marque are passed to Utilities.checkAWHours, and its result
        // is sent instead of the parsed double.
        switchLineRequest.SwitchLine.Target = utilities.checkAWHours(target.getText().toString(), makeCode);
        switchLineRequest.SwitchLine.WorkType = workTypeId;
        switchLineRequest.SwitchLine.RegNo = settings.getRegNo();
        switchLineRequest.SwitchLine.BookingStatus = settings.getBookingStatus();

        LinearLayout grpNextDue = findViewById(R.id.grpNextDue);
        // NextDue is always sent as an empty string.
        switchLineRequest.SwitchLine.NextDue = "";

        if (Utilities.isDeviceOnline(this)) {

            APIClient apiClient = new APIClient();

            APIClient.SwitchLine switchData = apiClient.new SwitchLine();

            // The reply goes to a separate SwitchListener, not to this activity's own callbacks.
            switchData.setOnResultsListener(new SwitchListener(this));
            switchData.execute(switchLineRequest);

        } else {

            // Offline: the spinner and button are restored so the user can try again once the
            // network is back.
            progress.setVisibility(View.INVISIBLE);

            findViewById(R.id.btnClockChangeWork).setEnabled(true);

            Toast.makeText(
                    ClockChangeWorkActivity.this,
                    R.string.waiting_for_network,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveClockBooking(APIResponseResult<String> results) {

        // Hides the progress bar, reports success or failure, and closes the screen in both cases.
        progress.setVisibility(View.INVISIBLE);

        if (!results.Status.equals(StatusCodes.success)) {

            Toast.makeText(ClockChangeWorkActivity.this, R.string.clocking_error, Toast.LENGTH_LONG).show();

        } else {

            Toast.makeText(ClockChangeWorkActivity.this, R.string.clock_on_success, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * A non-static inner class, so it can use the outer activity's progress bar and finish(); the
     * stored activity serves as the Toast context.
     */
    public class SwitchListener implements SwitchLineListeners {

        private ClockChangeWorkActivity _thisActivity;

        public SwitchListener(ClockChangeWorkActivity c) {_thisActivity = c;}

        @Override
        public void ReceiveSwitchLine(APIResponseResult<String> results) {

            progress.setVisibility(View.INVISIBLE);

            if (!results.Status.equals(StatusCodes.success)) {

                Toast.makeText(_thisActivity, R.string.clocking_error, Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(_thisActivity, R.string.clock_on_success, Toast.LENGTH_SHORT).show();
            }

            // The screen closes after a failure as well as a success, so the user returns to the
            // previous screen either way.
            finish();
        }

        @Override
        public void ReceiveSwitchLineData(APIResponseResult<SwitchLineData> result) {
        }
    }
}
