/*
 * Lets the user search bookings by booking id, registration, customer name or date in, and opens
 * the chosen booking. onCreate fills the toolbar with the dealer details, presets the date field
 * to today and wires a spinner. The spinner's choice sets strSearchType and shows the matching
 * input field. performSearch is reached from the search button, the keyboard search action or a
 * picked date; it reads that field, sends a search request through an API task and shows the
 * progress bar. ReceiveBookings hides the bar and fills the list, and tapping a row calls
 * loadBooking. While the progress bar is visible, menu clicks are ignored.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.SearchRequest;
import uk.co.wellelor.aftersalesv2.Adapters.BookingListAdapter;
import uk.co.wellelor.aftersalesv2.Adapters.SearchTypeAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.BookingSearchListener;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

public class BookingSearchActivity extends BaseAppCompatActivity implements BookingSearchListener {

    public static final String TAG = "BookingSearchActivity";
    /**
     * Static, so every instance shares one tracker; it is set true in onCreate and false in
     * onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance("BookingSearchActivity", false);
    ArrayList<BookingDetails> dataModels;
    public DatePickerDialog datePickerDialog;
    private GlobalSettings settings;
    /**
     * Search code sent to the server: "Booking", "RegNo", "Surname" or "DateIn". It is empty
     * before a choice or when no spinner label matched, and performSearch rejects an empty code.
     */
    String strSearchType = "";
    /**
     * Spinner labels; their order fixes the position that onItemSelected receives.
     */
    String[] SearchTypes = new String[4];
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_search);

        //Set that activity has been loaded
        mActivityState.setChangeState( TAG, true );

        // Its visibility also serves as the busy flag that onOptionsItemSelected checks.
        progress = (ProgressBar) findViewById(R.id.pbLoading);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set the toolbar to act as the AppBar (instead of the ActionBar)
        setSupportActionBar(toolbar);

        // Set the TitleBar text to nothing, as we are overriding it with our custom text views
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        settings = GlobalSettings.getInstance(getApplicationContext());

        TextView theTitle = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar shows the primary dealer code as its title and the dealer name on the second
        // line.
        theTitle.setText(settings.getPrimaryDealerCode());
        theTitle = (TextView) findViewById(R.id.toolbar_version);
        theTitle.setText(settings.getDealerName());

        // Today's date, in dd/MM/yyyy, fills the date field, so a Date In search and the date
        // picker have a starting value.
        String input = "dd/MM/yyyy";
        SimpleDateFormat df = new SimpleDateFormat(input, Locale.getDefault());
        String today = df.format(new Date());
        EditText theEditText = (EditText) findViewById(R.id.txtDate);
        theEditText.setText(today);

        SearchTypes[0] = "Booking Id";
        SearchTypes[1] = "Reg No";
        SearchTypes[2] = "Customer Name";
        SearchTypes[3] = "Date In";

        Spinner s = (Spinner) findViewById(R.id.SearchSpinner);

        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                EditText txtDateIn = (EditText) findViewById(R.id.txtDate);
                EditText txtID = (EditText) findViewById(R.id.txtID);
                EditText txtName = (EditText) findViewById(R.id.txtName);

                // Each label is upper-cased and checked against the registration, customer, date
                // and id string resources, in that order. The first resource it contains picks the
                // code and the field to show. Registration and customer both use the name field.
                if (SearchTypes[position].toUpperCase().contains(getString(R.string.search_reg))) {
                    txtDateIn.setVisibility(View.GONE);
                    txtID.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                    strSearchType = "RegNo";
                }
                else if (SearchTypes[position].toUpperCase().contains(getString(R.string.search_customer))) {
                    txtDateIn.setVisibility(View.GONE);
                    txtID.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                    strSearchType = "Surname";
                }
                else if (SearchTypes[position].toUpperCase().contains(getString(R.string.search_date))) {
                    txtDateIn.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.GONE);
                    txtID.setVisibility(View.GONE);
                    strSearchType = "DateIn";
                }
                else if (SearchTypes[position].toUpperCase().contains(getString(R.string.search_id))) {
                    txtDateIn.setVisibility(View.GONE);
                    txtName.setVisibility(View.GONE);
                    txtID.setVisibility(View.VISIBLE);
                    strSearchType = "Booking";
                }
                else {
                    txtDateIn.setVisibility(View.GONE);
                    txtID.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                    strSearchType = "";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SearchTypeAdapter adapter = new SearchTypeAdapter(getApplicationContext(), SearchTypes);
        s.setAdapter(adapter);

        EditText txtID = (EditText)findViewById(R.id.txtID);
        EditText txtName = (EditText)findViewById(R.id.txtName);

        txtID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action runs a search and is consumed; any other action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        txtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same handling as the id field, so both keyboards can start a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {

        Utilities util = new Utilities();
        Boolean blnLoggedIn = util.getLoggedIn(settings.getLoginDate());
        // If the stored login date no longer counts as logged in, it is cleared and the login
        // screen started; super.onResume still runs afterwards.
        if (!blnLoggedIn) {

            //Remove stored login date
            settings.putLoginDate("");

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroy(){
        //Set that activity has been closed
        mActivityState.setChangeState( TAG, false );
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// MENU ITEMS ///////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.booking_search_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //If loading don't show the menu
        if (progress.getVisibility() == View.VISIBLE) {
            return false;
        }

        // Take appropriate action for each action item click
        switch (item.getItemId()) {

            case R.id.dashboard:
                MenuDashboard();
                return true;

            case R.id.settings:
                MenuSettings();
                return true;

            case R.id.logout:
                MenuLogOut();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard(){

        // Dashboard tab 0 is stored before the dashboard is started.
        settings.putDashboardTab(0);

        // Go back to dashboard activity
        Intent intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP reuses a dashboard already in the task and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut(){

        //Return to the sign in page
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP returns to an existing login screen in the task and removes the screens above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings(){

        //Open the settings activity
        final Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// BODY OF THE ACTIVITY ///////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void searchClick(View view){
        performSearch();
    }

    public void performSearch() {

        // Rejects a spinner label that matched no search type.
        if (strSearchType.equals("")) {
            Toast.makeText(this, R.string.enter_search_details, Toast.LENGTH_LONG).show();
            return;
        }

        EditText theDate = (EditText) findViewById(R.id.txtDate);
        EditText theID = (EditText) findViewById(R.id.txtID);
        EditText theName = (EditText) findViewById(R.id.txtName);

        String UserSearch = "";

        // The default branch covers RegNo and Surname, which both read the name field.
        switch (strSearchType) {
            case "Booking":
                UserSearch = theID.getText().toString();
                break;
            case "DateIn":
                UserSearch = theDate.getText().toString();
                // The field holds dd/MM/yyyy; a yy pattern still reads a four-digit year literally
                // when parsing. So day 05, month 03 and year Y parse and are sent as Y-03-05.
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yy");
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = inputFormat.parse(UserSearch);
                    UserSearch = outputFormat.format(date);
                    break;
                } catch (Exception e) {
                    // Text that does not parse becomes empty and is then reported as missing
                    // details, like a blank field.
                    UserSearch = "";
                    break;
                }
            default:
                UserSearch = theName.getText().toString();
                break;
        }

        if (UserSearch.equals("")) {
            Toast.makeText(this, R.string.enter_search_details, Toast.LENGTH_LONG).show();
            return;
        }

        //encode the user input so it can be sent to the server
        UserSearch = Uri.encode(UserSearch);

        settings = GlobalSettings.getInstance(getApplicationContext());

        //Show the progress bar
        progress.setVisibility(View.VISIBLE);

        // A fresh request header is built for each search from the settings, then given the type
        // code and the encoded value.
        SearchRequest APIParams = settings.createSearchRequestHeader();
        APIParams.SearchType = strSearchType;
        APIParams.SearchValue = UserSearch;

        ListView lvBooking = (ListView) findViewById(R.id.list);
        // The list is cleared before the request, so a failed or empty reply leaves no old rows.
        lvBooking.setAdapter(null);

        if (Utilities.isDeviceOnline(this)) {

            // Create new instance of the getSearchBookings AsyncTask and then execute it
            APIClient client = new APIClient();
            // getSearchBookings is an inner class, so it is created through an APIClient instance;
            // its reply arrives in ReceiveBookings on this activity.
            APIClient.getSearchBookings getter = client.new getSearchBookings();
            getter.setOnResultsListener(this);
            getter.execute(APIParams);
        }
        else {
            //Hide the loading images
            progress.setVisibility(View.INVISIBLE);

            //Let the user know the device isn't connected
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden on both the online and the offline path; when no view has focus,
        // a null token is passed.
        imm.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void ReceiveBookings(APIResponseResult<BookingDetails[]> result) {

        //Hide the loading images
        progress.setVisibility(View.INVISIBLE);

        // A non-success status shows the server's message, and the list stays as performSearch
        // cleared it.
        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        int noBookings = result.Value.length;
        // An empty result is reported to the user rather than left as a blank list.
        if (noBookings == 0) {
            Toast.makeText(this, R.string.no_bookings_found, Toast.LENGTH_LONG).show();
            return;
        }

        ListView listView = (ListView) findViewById(R.id.list);

        // Create array list for our adapter
        dataModels= new ArrayList<BookingDetails>();

        // Populate values into out array
        Collections.addAll(dataModels, result.Value);

        //Create and assign adapter to ListView
        BookingListAdapter adapter = new BookingListAdapter(dataModels,getApplicationContext());
        listView.setAdapter(adapter);
        // The listener reads the dataModels field, which is replaced with each result, so a tapped
        // position matches the adapter's row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookingDetails selectedBooking = dataModels.get(position);
                loadBooking(selectedBooking);
            }
        });
    }

    /**
     * Writes the chosen booking's id, unique booking id, registration and dealer to the settings
     * and resets the booking tab to 0. Then it opens BookingManagementActivity with CLEAR_TOP,
     * reusing a copy already in the task.
     */
    public void loadBooking(BookingDetails booking ) {

        settings.putBookingId(booking.getBookingId());
        settings.putCurrentBookingIDs(booking.UniqueBookingId,booking.getBookingId());
        settings.putRegNo(booking.getRegNo());
        settings.putBookingDealer(booking.DealerId);
        settings.putBookingTab(0);

        //Open the booking
        Intent intent = new Intent(this, BookingManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void dateClick(View view){

        // Calendar
        EditText txtDate = (EditText) findViewById(R.id.txtDate);

       // Check if the dialog is already opened
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }

        // Set the current date
        Date dtCurrent;
        long mLongTime = System.currentTimeMillis();
        try {

            // An empty or unparseable date field falls back to the current time.
            if (!txtDate.getText().toString().equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                dtCurrent = dateFormat.parse(txtDate.getText().toString());
            }
            else
            {
                dtCurrent = new Date(mLongTime);
            }
        } catch (Exception e) {
            dtCurrent = new Date(mLongTime);
        }
        // DateFormat yields a 1-based month, while DatePickerDialog takes a 0-based month, hence
        // mMonth - 1 when the dialog is built.
        int mYear = Integer.valueOf((String) DateFormat.format("yyyy", dtCurrent));
        int mMonth = Integer.valueOf((String) DateFormat.format("MM", dtCurrent));
        int mDay = Integer.valueOf((String) DateFormat.format("dd", dtCurrent));

        // The dialog is built once, kept in the field and reused by later taps.
        if (datePickerDialog == null) {
            // Initiate the DatePickerDialog
            datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Assign the PickerDate to the EditText Field
                    EditText txtDate = (EditText) findViewById(R.id.txtDate);
                    // The picker's month is 0-based. Day 5 with monthOfYear 2 writes "05/03/"
                    // followed by the year, and a search then runs at once.
                    int month = monthOfYear + 1;
                    txtDate.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", month) + "/" + year);
                    performSearch();
                }
            }, mYear, mMonth - 1, mDay);

        }

        datePickerDialog.show();
    }
}
