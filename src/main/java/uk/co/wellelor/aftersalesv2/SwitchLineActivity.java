/*
 * Screen that switches a technician's clocking from the line they are on now to the labour line
 * held in the global settings. It shows the current line, which comes from the server, beside the
 * target line, which comes from settings. onCreate resets the form through displayData, builds the
 * user request header and starts a background fetch. The fetch result comes back to
 * ReceiveSwitchLineData, which fills the current-line details, shows or hides the optional groups,
 * stores rule flags in fields and loads four dropdowns. The dropdown arrays keep a placeholder at
 * index 0, so a spinner position indexes them directly; clockClick reads them and the flags back
 * to validate the form, build a SwitchLineRequest and post it. ReceiveSwitchLine reports the
 * outcome and closes the screen whatever the status, and the switch button stays disabled until
 * the fetch succeeds and again while the post runs.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.SwitchLineRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.SwitchLineListeners;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.Model.DecimalDigitsInputFilter;
import uk.co.wellelor.aftersalesv2.Model.LabourClockingStatus;
import uk.co.wellelor.aftersalesv2.Model.SwitchLine;
import uk.co.wellelor.aftersalesv2.Model.SwitchLineData;
import uk.co.wellelor.aftersalesv2.Model.WorkType;

public class SwitchLineActivity extends BaseAppCompatActivity implements SwitchLineListeners{

    public static final String TAG = "SwitchLineActivity";
    /**
     * Built on the first Next Due click only and reused after that; nextDueClick checks it to
     * avoid opening a second copy while one is showing.
     */
    public  DatePickerDialog datePickerDialog;
    /**
     * Shared across instances: marked true in onCreate and false in onDestroy, so the tracker
     * records whether this screen is alive under the TAG key.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private ProgressBar progress;
    /**
     * Sale type texts with the "please select" text at index 0; the selected string itself is what
     * gets posted, not a code.
     */
    private String[] saleTypes = null;
    /**
     * Index 0 is left null to line up with the "please select" row, so spinner position p maps to
     * workTypes[p]; stays null if the server sent no data.
     */
    private WorkType[] workTypes = null;
    /**
     * Same layout as workTypes: a null slot 0, then one copy per status the server returned.
     */
    private BookingStatus[] bookingStatuses = null;
    private LabourClockingStatus[] labourClockingStatuses = null;
    /**
     * True only when the server's current line is on a different booking than the stored one; it
     * decides whether a booking status must be chosen or the stored one is reused.
     */
    public boolean switchBooking = false;
    /**
     * Set from the server flag; when true the claim-hours box is shown, validated and its value
     * sent as Taken, otherwise Taken is sent as "0".
     */
    private Boolean blnClaimHours = false;
    private Boolean blnAuthorityLabour = false;
    /**
     * Server rule for the write-up: above 0 shows the cause box and joins cause and cure into the
     * notes, 2 makes both required, and -1 makes plain notes required.
     */
    private Integer CauseCureWriteUp = 0;
    /**
     * Server rule for labour status: 0 hides that dropdown and sends an empty code, and 2 makes a
     * selection required; any other non-zero value makes it optional.
     */
    private Integer ClockingStatus = 0;

    private UserRequest APIParams;
    private GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_line);

        // Marks the screen as open in the shared tracker; onDestroy clears it again.
        mActivityState.setChangeState(TAG, true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The dealer code and name go into custom toolbar text views (see displayData), so the
        // default title and subtitle are blanked.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        progress = (ProgressBar)findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());

        //Restrict digits/decimals on target time
        EditText etDigits = (EditText)findViewById(R.id.txtTargetTime);
        // Applied before displayData writes the stored allowed time into this box, so typed edits
        // are limited by the filter from the start.
        etDigits.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2, 2)});

        // Must run first: it disables the switch button and shows the loading placeholders until
        // the server data arrives.
        displayData();

        //Build API Header to use in data call
        APIParams = settings.createUserRequestHeader();

        // Needs APIParams built on the line above, since that header is what the fetch sends.
        getClockingData();
    }

    @Override
    protected void onResume() {
        // The stored login date decides whether the session still counts; if not, the date is
        // cleared and login is opened with CLEAR_TOP so the screens above it are dropped from the
        // back stack.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Called whether or not login was launched; this screen is not finished here.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Keeps the tracker in step with onCreate so the screen is no longer reported as open.
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    /**
     * Create top bar menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        // Returning true makes the inflated menu appear; the three ids it contains are handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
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
                // Ids not handled here fall through to the base class so its items still work.
                return super.onOptionsItemSelected(item);
        }
    }

    //Menu selection
    protected void MenuDashboard() {
        // Take to Dashboard
        settings.putDashboardTab(0);
        // The dashboard tab is reset to 0 first, so the dashboard opens on that tab; CLEAR_TOP
        // removes this screen and any above the dashboard.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    protected void MenuLogOut() {
        //Take to Login
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    protected void MenuSettings(){
        // Opened on top of this screen, with no flags, so Back returns here with the form as it
        // was.
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Set initial data values to screen
     */
    public void displayData(){
        // Disabled until ReceiveSwitchLineData succeeds, so nothing can be posted before the
        // dropdown arrays are filled.
        Button button = (Button) findViewById(R.id.btnSwitchLine);
        button.setEnabled(false);

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar's "title" view holds the dealer code and its "version" view the dealer name.
        title.setText(settings.getDealerCode());
        TextView version = (TextView) findViewById(R.id.toolbar_version);
        version.setText(settings.getDealerName());

        TextView regBooking = (TextView) findViewById(R.id.regBooking);
        regBooking.setText("");
        TextView clockonBooking = (TextView) findViewById(R.id.clockonBooking);
        clockonBooking.setText("");
        TextView clockoffBooking = (TextView) findViewById(R.id.clockoffBooking);
        clockoffBooking.setText("");

        TextView lineRepairCode = (TextView) findViewById(R.id.txtRepairCode);
        lineRepairCode.setText("");
        TextView lineDetails = (TextView) findViewById(R.id.txtDetails);
        lineDetails.setText("");
        TextView lineTime = (TextView) findViewById(R.id.txtTakenTime);
        lineTime.setText("");

        TextView lineRepairCodeOn = (TextView) findViewById(R.id.txtRepairCodeOn);
        // The target line's code, details and allowed time come from settings; String.valueOf
        // turns a null into the text "null" rather than failing.
        lineRepairCodeOn.setText(String.valueOf(settings.getLabCode()));
        TextView lineDetailsOn = (TextView) findViewById(R.id.txtDetailsOn);
        lineDetailsOn.setText(String.valueOf(settings.getLabDetails()));
        EditText lineTimeOn = (EditText) findViewById(R.id.txtTargetTime);
        lineTimeOn.setText(String.valueOf(settings.getLabAllowed()));

        EditText notes = (EditText) findViewById(R.id.txtNotes);
        notes.setText("");

        EditText nextDue = (EditText) findViewById(R.id.txtNextDue);
        nextDue.setText("");

        //Initialise drop down lists with loading values
        Spinner workTypeDropDown = (Spinner)findViewById(R.id.txtWorkType);
        Spinner saleTypeDropDown = (Spinner)findViewById(R.id.txtSaleType);
        // One shared "loading" adapter is set on both spinners until the fetch replaces each one.
        String[] items = new String[]{getString(R.string.loading)};

        //create an adapter to describe how the items are displayed
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, items);

        workTypeDropDown.setAdapter(adapter);
        saleTypeDropDown.setAdapter(adapter);

        LinearLayout bookingStatus = (LinearLayout)findViewById(R.id.grpBookingStatus);
        ImageView bookingStatusImg = (ImageView)findViewById(R.id.lineBookingStatus);
        // These optional groups start hidden; ReceiveSwitchLineData shows each one only when the
        // server data calls for it.
        bookingStatus.setVisibility(View.GONE);
        bookingStatusImg.setVisibility(View.GONE);

        LinearLayout nextDueLine = (LinearLayout)findViewById(R.id.grpNextDue);
        ImageView nextDueLineImg = (ImageView)findViewById(R.id.lineNextDue);
        nextDueLine.setVisibility(View.GONE);
        nextDueLineImg.setVisibility(View.GONE);

        LinearLayout claimHours = (LinearLayout)findViewById(R.id.grpClaimHours);
        ImageView claimHoursImg = (ImageView)findViewById(R.id.lineClaimHours);
        claimHours.setVisibility(View.GONE);
        claimHoursImg.setVisibility(View.GONE);
        EditText claimHoursTxt = (EditText)findViewById(R.id.txtClaimHours);
        // Reset together with the flag so a hidden claim box is never validated or sent.
        claimHoursTxt.setText("0.00");
        blnClaimHours = false;
    }

    /**
     * Fire API call for getting data such as dropdowns, clocking status etc
     */
    public void getClockingData(){

        // When offline, the spinner is hidden and a message shown, but the switch button stays
        // disabled from displayData, so this screen cannot post until it is opened again.
        if (Utilities.isDeviceOnline(this)) {
            APIClient client = new APIClient();

            //Start thread to process
            APIClient.getSwitchLineData thread = client.new getSwitchLineData();
            // The activity is the listener, so the fetch result arrives in ReceiveSwitchLineData.
            thread.setOnResultsListener(this);
            thread.execute(APIParams);
        }
        else
        {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(SwitchLineActivity.this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recieve the data from the call
     */
    @Override
    public void ReceiveSwitchLineData(APIResponseResult<SwitchLineData> result) {

        // On a failed status only the message is shown; the button stays disabled and the
        // dropdowns keep their loading text.
        if(!result.Status.equals(StatusCodes.success)){
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        // Stays empty unless the server's current line carries a booking id; empty means "no
        // switch" in the check further down.
        String sBookingId = "";

        if(result.Value != null) {

            // The claim-hours group is only ever revealed here; displayData hid it and cleared the
            // flag.
            if(result.Value.AllowTechToClaimHours) {
                blnClaimHours = true;
                LinearLayout claimHours = (LinearLayout) findViewById(R.id.grpClaimHours);
                ImageView claimHoursImg = (ImageView) findViewById(R.id.lineClaimHours);
                claimHours.setVisibility(View.VISIBLE);
                claimHoursImg.setVisibility(View.VISIBLE);
            }

            if(result.Value.CurrentLine != null)
            {
                Utilities utils = new Utilities();
                // A null booking id is kept as the empty string so the equals checks below cannot
                // fail on null.
                if(result.Value.CurrentLine.BookingId != null){ sBookingId = result.Value.CurrentLine.BookingId; }

                TextView lineRepairCode = (TextView) findViewById(R.id.txtRepairCode);
                lineRepairCode.setText(result.Value.CurrentLine.RepairCodeId);
                TextView lineDetails = (TextView) findViewById(R.id.txtDetails);
                lineDetails.setText(result.Value.CurrentLine.Note1);
                TextView lineTime = (TextView) findViewById(R.id.txtTakenTime);
                // Time taken is worked out from the line's clock-on value by
                // Utilities.getTimeTaken; the raw clock-on value is not shown.
                lineTime.setText(utils.getTimeTaken(result.Value.CurrentLine.ClockedOn));

                // Only regular-work lines show the Next Due group, and clockClick sends a next-due
                // date only while that group is visible.
                if(result.Value.CurrentLine.RegularWork){
                    LinearLayout nextDueLine = (LinearLayout)findViewById(R.id.grpNextDue);
                    ImageView nextDueLineImg = (ImageView)findViewById(R.id.lineNextDue);
                    nextDueLine.setVisibility(View.VISIBLE);
                    nextDueLineImg.setVisibility(View.VISIBLE);
                }

                blnAuthorityLabour = result.Value.CurrentLine.AuthorityLabour;
                CauseCureWriteUp = result.Value.CurrentLine.CauseCureWriteUp;
                // These flags are only refreshed when a current line is present; without one,
                // ClockingStatus keeps its earlier value, which is 0 on a fresh screen.
                ClockingStatus = result.Value.LabourClockStatus;

                if(ClockingStatus == 0)
                {
                    LinearLayout labourStatus = (LinearLayout)findViewById(R.id.grpLabourStatus);
                    labourStatus.setVisibility(View.GONE);
                }

                // A positive value relabels the notes box as the cure and keeps the cause box; 0
                // or less hides the cause box and leaves the notes label as it is.
                if (CauseCureWriteUp> 0) {
                    TextView lblNotes = (TextView) findViewById(R.id.notes);
                    lblNotes.setText(R.string.cure);
                } else {
                    LinearLayout grpCause = (LinearLayout)findViewById(R.id.grpCause);
                    grpCause.setVisibility(View.GONE);
                }
            }

        }

        TextView regBooking = (TextView) findViewById(R.id.regBooking);
        TextView clockonBookingTxt = (TextView) findViewById(R.id.clockonBooking);
        TextView clockoffBookingTxt = (TextView) findViewById(R.id.clockoffBooking);

        String sClockonBooking = String.valueOf(settings.getBookingId());

        // Example: stored booking 1234 and server line booking 5678 shows both ids, reveals the
        // booking status group and sets switchBooking; an empty or matching id shows only the
        // stored id in the single booking field.
        if(!sBookingId.equals("") && !sBookingId.equals(sClockonBooking))
        {
            clockonBookingTxt.setText(sClockonBooking);
            clockoffBookingTxt.setText(sBookingId);

            LinearLayout bookingStatus = (LinearLayout)findViewById(R.id.grpBookingStatus);
            ImageView bookingStatusImg = (ImageView)findViewById(R.id.lineBookingStatus);
            bookingStatus.setVisibility(View.VISIBLE);
            bookingStatusImg.setVisibility(View.VISIBLE);

            switchBooking = true;
        }else
        {
            regBooking.setText(sClockonBooking);
            switchBooking = false;
        }

        //Booking Status dropdown
        Spinner bookingStatusDropDown = (Spinner)findViewById(R.id.txtBookingStatus);
        if(result.Value != null){

            if(result.Value.BookingStatuses.length != 0) {

                // Sized one larger than the server list so slot 0 belongs to "please select"; for
                // 3 statuses both arrays have length 4, and spinner position 2 maps to server
                // entry 1.
                bookingStatuses = new BookingStatus[result.Value.BookingStatuses.length + 1];
                String[] bookingStatusItems = new String[result.Value.BookingStatuses.length + 1];
                bookingStatusItems[0] = getString(R.string.please_select);
                // i runs from 1 to the server length, and i-1 reads the server entry, which gives
                // the one-slot shift.
                for(int i=1;i< result.Value.BookingStatuses.length+ 1;i++){
                    bookingStatusItems[i] = result.Value.BookingStatuses[i-1].Description;
                    bookingStatuses[i] = new BookingStatus();
                    bookingStatuses[i].Code = result.Value.BookingStatuses[i-1].Code;
                    bookingStatuses[i].Description = result.Value.BookingStatuses[i-1].Description;
                    bookingStatuses[i].BackColour = result.Value.BookingStatuses[i-1].BackColour;
                }

                //create an adapter to describe how the items are displayed
                ArrayAdapter<String> bookingStatusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, bookingStatusItems);

                bookingStatusDropDown.setAdapter(bookingStatusAdapter);
                bookingStatusDropDown.setClickable(true);

            }else{
                //No booking statuses so NULL adapter with 'No Data'
                String[] items = new String[]{getString(R.string.no_data)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, items);
                bookingStatusDropDown.setAdapter(adapter);
                // An empty list shows "no data" as the only row; clockClick then sees position 0
                // and refuses, asking for a status.
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Show 'No Data so NULL adapter with 'No Data'
            String[] items = new String[]{getString(R.string.no_data)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, items);
            bookingStatusDropDown.setAdapter(adapter);
            Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
        }

        //Labour Status dropdown
        if(ClockingStatus != 0)
        {
            // Only filled when labour status is in use; with ClockingStatus 0 the group was hidden
            // above and the array stays null.
            Spinner labStatusDropDown = (Spinner)findViewById(R.id.txtLabourStatus);
            if(result.Value != null){

                if(result.Value.LabourClockingStatuses.length != 0) {

                    // Same one-slot shift as booking statuses; the extra clocking flags are copied
                    // too but only Code is read in clockClick.
                    labourClockingStatuses = new LabourClockingStatus[result.Value.LabourClockingStatuses.length + 1];
                    String[] labStatusItems = new String[result.Value.LabourClockingStatuses.length + 1];
                    labStatusItems[0] = getString(R.string.please_select);
                    for(int i=1;i< result.Value.LabourClockingStatuses.length+ 1;i++){
                        labStatusItems[i] = result.Value.LabourClockingStatuses[i-1].Description;
                        labourClockingStatuses[i] = new LabourClockingStatus();
                        labourClockingStatuses[i].Code = result.Value.LabourClockingStatuses[i-1].Code;
                        labourClockingStatuses[i].Description = result.Value.LabourClockingStatuses[i-1].Description;
                        labourClockingStatuses[i].BackColour = result.Value.LabourClockingStatuses[i-1].BackColour;
                        labourClockingStatuses[i].AllowLabourClocking = result.Value.LabourClockingStatuses[i-1].AllowLabourClocking;
                        labourClockingStatuses[i].OnlyPreAllocatedTech = result.Value.LabourClockingStatuses[i-1].OnlyPreAllocatedTech;
                        labourClockingStatuses[i].AllowTechToSelect = result.Value.LabourClockingStatuses[i-1].AllowTechToSelect;
                    }

                    //create an adapter to describe how the items are displayed
                    ArrayAdapter<String> labStatusAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, labStatusItems);

                    labStatusDropDown.setAdapter(labStatusAdapter);
                    labStatusDropDown.setClickable(true);
                }else{
                    //No labour statuses so NULL adapter with 'No Data'
                    String[] items = new String[]{getString(R.string.no_data)};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, items);
                    labStatusDropDown.setAdapter(adapter);
                    Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                //Show 'No Data so NULL adapter with 'No Data'
                String[] items = new String[]{getString(R.string.no_data)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, items);
                labStatusDropDown.setAdapter(adapter);
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        }

        //Work Type dropdown
        Spinner workTypeDropDown = (Spinner)findViewById(R.id.txtWorkType);
        if(result.Value != null){
            if(result.Value.WorkTypes.length != 0) {

                workTypes = new WorkType[result.Value.WorkTypes.length + 1];
                String[] workTypeItems = new String[result.Value.WorkTypes.length + 1];
                workTypeItems[0] = getString(R.string.please_select);
                // Holds the spinner position of the default work type; 0 means none was found, so
                // the "please select" row stays selected.
                Integer workdefault = 0;
                for(int i=1;i< result.Value.WorkTypes.length + 1;i++){
                    workTypeItems[i] = result.Value.WorkTypes[i-1].Description;
                    workTypes[i] = new WorkType();
                    workTypes[i].Id = result.Value.WorkTypes[i-1].Id;
                    workTypes[i].Description = result.Value.WorkTypes[i-1].Description;
                    //Check for default value
                    if(result.Value.DefaultWorkType != null) {
                        // Matched by id, not description; the loop does not stop, so if several
                        // ids match, the last one wins. Example: ids A, B, C with default B gives
                        // position 2.
                        if(result.Value.WorkTypes[i-1].Id.equals(result.Value.DefaultWorkType)) {
                            workdefault = i;
                        }
                    }
                }
                //create an adapter to describe how the items are displayed
                ArrayAdapter<String> workTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, workTypeItems);

                workTypeDropDown.setAdapter(workTypeAdapter);
                //Set default selection
                if(workdefault > 0){
                    workTypeDropDown.setSelection(workdefault);
                }
                workTypeDropDown.setClickable(true);

            }else{
                //No work Types so NULL adapter with 'No Data'
                String [] workInfo = {getString(R.string.no_data)};
                ArrayAdapter<String> workInfoAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, workInfo);
                workTypeDropDown.setAdapter(workInfoAdapter);
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Show 'No Data so NULL adapter with 'No Data'
            String [] workInfo = {getString(R.string.no_data)};
            ArrayAdapter<String> workInfoAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, workInfo);
            workTypeDropDown.setAdapter(workInfoAdapter);
            Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
        }

        //Sale Type dropdown
        Spinner saleTypeDropDown = (Spinner)findViewById(R.id.txtSaleType);
        if(result.Value != null){
            if(result.Value.SaleTypes.length != 0) {
                // Built with the placeholder first and the server list copied in from index 1, so
                // the adapter and the posted value share one array.
                saleTypes = new String[result.Value.SaleTypes.length+1];
                saleTypes[0] = getString(R.string.please_select);
                System.arraycopy(result.Value.SaleTypes, 0, saleTypes, 1, result.Value.SaleTypes.length);

                //create an adapter to describe how the items are displayed
                ArrayAdapter<String> saleTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, saleTypes);
                //Check for default
                Integer saletdefault = 0;
                for(int i=1;i< result.Value.SaleTypes.length + 1;i++){
                    //Check for default value
                    if(result.Value.DefaultSaleType != null) {
                        // Sale types are matched by their text; as with work types, a later match
                        // overrides an earlier one.
                        if(result.Value.SaleTypes[i-1].equals(result.Value.DefaultSaleType)) {
                            saletdefault = i;
                        }
                    }
                }

                saleTypeDropDown.setAdapter(saleTypeAdapter);
                //Set default selection
                if(saletdefault > 0){
                    saleTypeDropDown.setSelection(saletdefault);
                }
                saleTypeDropDown.setClickable(true);


            }else{
                //No sale Types so NULL adapter with 'No Data'
                String [] saleInfo = {getString(R.string.no_data)};
                ArrayAdapter<String> saleInfoAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, saleInfo);
                saleTypeDropDown.setAdapter(saleInfoAdapter);
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Show 'No Data so NULL adapter with 'No Data'
            String [] saleInfo = {getString(R.string.no_data)};
            ArrayAdapter<String> saleInfoAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, saleInfo);
            saleTypeDropDown.setAdapter(saleInfoAdapter);
            Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
        }

        Button button = (Button) findViewById(R.id.btnSwitchLine);
        // Enabled only after every dropdown has an adapter, so clockClick always finds the
        // spinners filled, even if only with "no data".
        button.setEnabled(true);

        EditText etTarget = ((EditText) findViewById(R.id.txtTargetTime));
        etTarget.clearFocus();
        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing focus from the target box first keeps the keyboard from staying up; a null
        // focus passes a null token to the keyboard manager.
        imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 'Clock Line Click' event - Checks data and fires API to clock line
     */
    public void clockClick(View view){
        // Stays 0.0 when claim hours are not in use; only then is the claim box not read for
        // validation.
        Double fClaimHours = 0.0;
        // Re-read so the marque and stored values reflect the current settings at the moment of
        // the click.
        settings  = GlobalSettings.getInstance(getApplicationContext());
        String sMediaMarque = settings.getMediaMarque();

        EditText claimhours = (EditText) findViewById(R.id.txtClaimHours);
        if(blnClaimHours){
            // The value is parsed only when the box is not empty; text that is no number (a lone
            // ".") is refused like an empty box. Zero hours is accepted here, unlike the target
            // time, which must be above zero.
            try {
                fClaimHours = claimhours.getText().toString().length() == 0 ? -1.0 : Double.parseDouble(claimhours.getText().toString());
            } catch (NumberFormatException ex) {
                fClaimHours = -1.0;
            }
            if(fClaimHours < 0.00) {
                Toast.makeText(this, R.string.enter_claim_hours, Toast.LENGTH_LONG).show();
                return;
            }else{
                // Claim hours above 24 are refused unless the upper-cased marque equals one of the
                // two values compared here, for which there is no upper limit.
                if(!sMediaMarque.toUpperCase().equals("BMWBLAH") && !sMediaMarque.toUpperCase().equals("MINIBLAH") && fClaimHours > 24.0) {
                    Toast.makeText(this, R.string.enter_claim_hours, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        EditText notes = (EditText) findViewById(R.id.txtNotes);
        EditText cause = (EditText) findViewById(R.id.txtCause);
        // Checks run in screen order, and the first failing one shows its message and stops;
        // nothing is posted or disabled until all of them pass.
        if(CauseCureWriteUp == 2) {
            if(cause.getText().toString().equals("")){
                Toast.makeText(this, R.string.enter_cause, Toast.LENGTH_LONG).show();
                return;
            }
            if(notes.getText().toString().equals("")){
                Toast.makeText(this, R.string.enter_cure, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // A value of 1 shows the cause box but requires neither box, and 0 requires no notes at
        // all.
        if(CauseCureWriteUp == -1){
            if(notes.getText().toString().equals("")){
                Toast.makeText(this, R.string.enter_writeup_notes, Toast.LENGTH_LONG).show();
                return;
            }
        }

        //Check's against work type dropdown
        Spinner workDdl = (Spinner) findViewById(R.id.txtWorkType);
        EditText Target =  (EditText) findViewById(R.id.txtTargetTime);
        String SelectedId = "";
        Double fTarget = 0.0;
        String sBookingStatusCode = "";
        String sLabourStatusCode = "";

        if (switchBooking) {
            // Position 0 is the "please select" row, and also the lone "no data" row when the list
            // was empty, so both are refused here.
            Integer BookingStatus = ((Spinner) findViewById(R.id.txtBookingStatus)).getSelectedItemPosition();
            if (BookingStatus == 0) {
                //If default is selected then notify and do nothing
                Toast.makeText(this, R.string.select_book_status, Toast.LENGTH_SHORT).show();
                return;
            }
            sBookingStatusCode = "NONE";
            try {
                // A null slot or missing array throws, which the catch swallows, leaving "NONE" to
                // trigger the refusal below.
                sBookingStatusCode = bookingStatuses[BookingStatus].Code;
            } catch (Exception ex) {
                //Do nothing, default value is already set and checked below
            }

            if (sBookingStatusCode.equals("NONE")) {
                //If default is selected then notify and do nothing
                Toast.makeText(this, R.string.select_book_status, Toast.LENGTH_LONG).show();
                return;
            }

        }else{
            //Use the stored booking status
            sBookingStatusCode = settings.getBookingStatus();
        }

        if(ClockingStatus != 0) {
            Integer LabourStatus = ((Spinner) findViewById(R.id.txtLabourStatus)).getSelectedItemPosition();
            // When a status is optional (not 2), leaving "please select" is allowed: slot 0 is
            // null, the lookup throws, and "NONE" is sent as the labour status.
            if (LabourStatus == 0 && ClockingStatus == 2) {
                //If default is selected and required to be selected then notify and do nothing (0 is ---Please Select--- and ClockingStatus = 2 means required)
                Toast.makeText(this, R.string.select_labour_clocking_status, Toast.LENGTH_SHORT).show();
                return;
            }
            sLabourStatusCode = "NONE";
            try {
                // Also throws when the array was never filled because the server sent no statuses;
                // the result is the same "NONE" code.
                sLabourStatusCode = labourClockingStatuses[LabourStatus].Code;
            } catch (Exception ex) {
                //Do nothing, default value is already set and checked below
            }

            if (sLabourStatusCode.equals("NONE") && ClockingStatus == 2) {
                //If default is selected and required to be selected then notify and do nothing
                Toast.makeText(this, R.string.select_labour_clocking_status, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Work type, target time and sale type are checked after the status dropdowns, so the user
        // sees status problems first.
        Integer Position = workDdl.getSelectedItemPosition();

        if(Position == 0)
        {
            //If default is selected then notify and do nothing
            Toast.makeText(this, R.string.select_work_type, Toast.LENGTH_SHORT).show();
            return;
        }

        //Look up the selected work type
        try
        {
            // The id comes from the shifted array, so position p reads the server entry p-1.
            SelectedId = workTypes[Position].Id;
        }catch (Exception ex)
        {
            //Do nothing, default value is already set and checked below
        }

        if(SelectedId.equals("")){
            //If default is selected then notify and do nothing
            Toast.makeText(this, R.string.select_work_type, Toast.LENGTH_LONG).show();
            return;
        }

        // The assignment inside the condition parses only when the box is not empty; zero or less
        // is refused, and the parsed value is kept for the 24-hour check below.
        if(Target.getText().toString().length() == 0 || (fTarget = Double.parseDouble(Target.getText().toString())) <= 0.00) {
            Toast.makeText(this, R.string.enter_target_time, Toast.LENGTH_LONG).show();
            return;
        }else{
            // Same marque rule as the claim hours: over 24 is refused except for the two listed
            // marques.
            if(!sMediaMarque.toUpperCase().equals("BMWBLAH") && !sMediaMarque.toUpperCase().equals("MINIBLAH") && fTarget > 24.0) {
                Toast.makeText(this, R.string.enter_target_time, Toast.LENGTH_LONG).show();
                return;
            }
        }


        //Do the same for SaleType
        Spinner saleDdl = (Spinner) findViewById(R.id.txtSaleType);
        Integer Sposition = saleDdl.getSelectedItemPosition();
        String SSaleId = "";

        if(Sposition == 0)
        {
            //If default is selected then notify and do nothing
            Toast.makeText(SwitchLineActivity.this, R.string.select_sale_type, Toast.LENGTH_SHORT).show();
            return;
        }

        //Look up the selected sale type
        try {
            // The sale type posted is the displayed text itself; an empty string from the server
            // reaches the refusal below.
            SSaleId = saleTypes[Sposition];
        }
        catch (Exception ex)
        {
            //Do nothing, default value is already set and checked below
        }

        if(SSaleId.equals("")){
            //If default is selected then notify and do nothing
            Toast.makeText(SwitchLineActivity.this, R.string.select_sale_type, Toast.LENGTH_LONG).show();
            return;
        }

        TextView takenTime =  (TextView) findViewById(R.id.txtTakenTime);
        EditText nextDue =  (EditText) findViewById(R.id.txtNextDue);

        Utilities utils = new Utilities();
        // The spinner is shown and the button disabled only once every check has passed; the
        // offline branch below reverses both.
        progress.setVisibility(View.VISIBLE);

        //Disable Button
        Button button = (Button) findViewById(R.id.btnSwitchLine);
        button.setEnabled(false);


        //Setup post data to send
        SwitchLineRequest ClockData = new SwitchLineRequest();

        //Setup API Header with User credentials
        ClockData.APIHeader = settings.createApiHeader();

        //All required Info
        ClockData.SwitchLine = new SwitchLine();
        ClockData.SwitchLine.DealerId = settings.getDealerCode();
        ClockData.SwitchLine.EmpNo = String.valueOf(settings.getApiUserName());
        // The target line and booking come from settings, not from the server's current line shown
        // on screen.
        ClockData.SwitchLine.BookingId = String.valueOf(settings.getBookingId());
        if(blnClaimHours){
            // Both hour fields go through Utilities.checkAWHours with the marque before being
            // sent; the claim value is re-read from the box as text rather than taken from
            // fClaimHours.
            ClockData.SwitchLine.Taken = utils.checkAWHours(claimhours.getText().toString(), sMediaMarque);
        }else {
            ClockData.SwitchLine.Taken = "0";
        }

        ClockData.SwitchLine.SaleType = SSaleId;

        String sNotes = notes.getText().toString();
        if(CauseCureWriteUp> 0) {
            // With a cause box in use, the two boxes are joined into one note with CAUSE and CURE
            // labels and a blank line between them; otherwise the notes text is sent as typed.
            sNotes = "CAUSE: " + cause.getText().toString() + "\n\n CURE: " + notes.getText().toString();
        }
        ClockData.SwitchLine.Notes = sNotes;
        ClockData.SwitchLine.LineId = String.valueOf(settings.getLabLine());
        ClockData.SwitchLine.Target = utils.checkAWHours(Target.getText().toString(), sMediaMarque);
        ClockData.SwitchLine.WorkType = SelectedId;
        ClockData.SwitchLine.RegNo = settings.getRegNo();
        ClockData.SwitchLine.BookingStatus = sBookingStatusCode;
        // Empty when labour status is not in use, "NONE" when it is optional and left unselected,
        // otherwise the chosen code.
        ClockData.SwitchLine.LabourStatus = sLabourStatusCode;

        LinearLayout nextDueLine = (LinearLayout) findViewById(R.id.grpNextDue);
        // Visibility stands in for "regular work" here, so the date is sent only when
        // ReceiveSwitchLineData showed the group; an empty box is still passed through formatDate.
        if(nextDueLine.getVisibility() == View.VISIBLE) {
            Utilities Utils = new Utilities();
            ClockData.SwitchLine.NextDue = Utils.formatDate(String.valueOf(nextDue.getText()));
        }else{
            ClockData.SwitchLine.NextDue = "";
        }

        //Check if connected if so then fire
        if (Utilities.isDeviceOnline(this)) {
            APIClient client = new APIClient();

            //Start thread to process
            APIClient.SwitchLine thread = client.new SwitchLine();
            // The activity receives the reply in ReceiveSwitchLine.
            thread.setOnResultsListener(this);
            thread.execute(ClockData);
        }
        else
        {
            progress.setVisibility(View.INVISIBLE);
            // Re-enabled only when offline, since nothing was sent; in the online case the screen
            // closes when the reply arrives.
            button.setEnabled(true);
            Toast.makeText(SwitchLineActivity.this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receieve clocking info must be 1000 to be valid
     */
    @Override
    public void ReceiveSwitchLine(APIResponseResult <String> result) {

        // The button is not re-enabled here because the screen always closes at the end of this
        // method.
        progress.setVisibility(View.INVISIBLE);

        if(result.Status.equals(StatusCodes.success)){
            Toast.makeText(SwitchLineActivity.this, R.string.clock_on_success, Toast.LENGTH_SHORT).show();
        }else if(result.Status.equals(StatusCodes.clocked_on_line_unsigned)){
            Toast.makeText(SwitchLineActivity.this, getString(R.string.clocked_on_line_unsigned), Toast.LENGTH_LONG).show();
        }else if(result.Status.equals(StatusCodes.another_technician_already_clocked_to_line)){
            Toast.makeText(SwitchLineActivity.this, getString(R.string.another_technician_already_clocked_to_line), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(SwitchLineActivity.this, R.string.clocking_error, Toast.LENGTH_LONG).show();
        }

        //Return to the previous screen
        finish();

    }

    /**
     * NextDue Date picker on text click
     */
    public void nextDueClick(View v) {

        EditText nextdue = (EditText) findViewById(R.id.txtNextDue);

        // Keeps a second tap from reopening a dialog that is already showing.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }

        Date dt;
        long date = System.currentTimeMillis();

        try {
            // The box text is read as dd/MM/yyyy, the same layout onDateSet writes; empty or
            // unparsable text falls back to the current time.
            if (!nextdue.getText().toString().equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                dt = sdf.parse(nextdue.getText().toString());
            } else {
                dt = new Date(date);
            }
        } catch (Exception e) {
            dt = new Date(date);
        }

        String dayNum = (String) DateFormat.format("dd", dt);
        String monthNum = (String) DateFormat.format("MM", dt);
        String year = (String) DateFormat.format("yyyy", dt);
        // Day, month and year are taken from the date as text and converted to ints; the month is
        // lowered by one because the date picker counts months from 0.
        int year_val = Integer.valueOf(year);
        int monthNum_val = Integer.valueOf(monthNum);
        monthNum_val = monthNum_val - 1;
        int day_val = Integer.valueOf(dayNum);

        // The date worked out above only sets the picker's start date on the first click; later
        // clicks reuse the dialog as it was left.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this,
                    R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int month,
                                              int day) {

                            // Written back padded to two digits with the month raised by one, so
                            // day 5 and month index 2 become "05/03/" followed by the year.
                            String sDate = String.format("%02d", day) + "/"
                                    + String.format("%02d", (month + 1)) + "/" + year;

                            EditText nextdue = (EditText) findViewById(R.id.txtNextDue);
                            nextdue.setText(sDate);

                        }
                    }, year_val, monthNum_val, day_val);
        }

        datePickerDialog.show();
    }
}
