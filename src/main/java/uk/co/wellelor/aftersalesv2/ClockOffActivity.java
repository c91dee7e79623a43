/*
 * Shows the labour job the technician is clocked on to, loads the choice lists for clocking off
 * from the API, checks the technician's entries and sends the clock-off request. onCreate fills
 * the fixed fields from GlobalSettings through displayData, which also disables the clock-off
 * button, then getClockingData starts an asynchronous fetch whose result comes back in
 * ReceiveClockingData. That callback fills the four spinners and stores the matching arrays, each
 * with a "please select" entry at index 0, so a spinner position indexes straight into its array;
 * then it enables the button. clockClick reads those arrays and the flags blnClaimHours,
 * LabourClockStatus and CauseCureWriteUp set earlier, builds a ClockOffRequest and sends it, and
 * ReceiveClockBooking reports the outcome and closes the screen.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ClockOffRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Adapters.ChecklistAwareBookingStatusAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingListeners;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.Model.ClockOff;
import uk.co.wellelor.aftersalesv2.Model.ClockingData;
import uk.co.wellelor.aftersalesv2.Model.LabourClockingStatus;
import uk.co.wellelor.aftersalesv2.Model.NonProductiveType;

public class ClockOffActivity extends BaseAppCompatActivity implements ClockingListeners {
	public static final String TAG = "ClockOffActivity";
	/**
	 * Created on the first tap of the next-due field and reused after that, so the start date
	 * passed to its constructor applies only once.
	 */
	public DatePickerDialog datePickerDialog;
    private GlobalSettings settings;
	private UserRequest APIParams;
	private ProgressBar progress;
	/**
	 * blnClaimHours becomes true only when the server allows the technician to claim hours; it
	 * turns on the hours check in clockClick and decides whether the entered hours or "0" are sent
	 * as Allowed.
	 */
	private Boolean blnClaimHours, blnAuthorityLabour;
	/**
	 * CauseCureWriteUp comes from settings: above 0 shows the cause field and joins cause and cure
	 * in the notes, 2 makes both required, and -1 makes the notes required. LabourClockStatus
	 * comes from the server: 0 skips the labour status, 2 makes a choice required, and other
	 * non-zero values make it optional.
	 */
	private Integer CauseCureWriteUp = 0, LabourClockStatus = 0;
	/**
	 * These arrays line up with the spinner rows. Index 0 is the placeholder, so row n maps to
	 * server entry n-1. Index 0 is left null in the labour and non-productive arrays, and holds an
	 * object without a Code in the booking array.
	 */
	private LabourClockingStatus[] labourClockingStatuses = null;
	private BookingStatus[] bookingStatuses = null;
	private NonProductiveType[] nonProductiveTypes = null;
    private String[] saleTypes = null;

	/**
	 * Tracker shared by every instance, registered under the simple class name with state false;
	 * onCreate sets it true and onDestroy sets it false.
	 */
	static ActivityStateTracker mActivityState;
	static {
		mActivityState = ActivityStateTracker.getInstance( ClockOffActivity.class
				.getSimpleName(), false );
	}
	/**
	 * Boolean objects are set here because the code later unboxes them in if tests, where a null
	 * would throw.
	 */
	public ClockOffActivity() {
        blnClaimHours = false;
        blnAuthorityLabour = false;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_clock_off );
		mActivityState.setChangeState( ClockOffActivity.class.getSimpleName(),
				true );

		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled( false );

		toolbar.setTitle( "" );
		toolbar.setSubtitle( "" );
		progress = findViewById( R.id.pbLoading );

        // settings must be set before displayData and before building APIParams, because both read
        // from it.
        settings = GlobalSettings.getInstance( this.getApplicationContext() );
        displayData();
		APIParams = settings.createUserRequestHeader();

		// Must come after APIParams is built, because the fetch task is run with it.
		getClockingData();
	}

	@Override
	protected void onResume() {
		Utilities oUtils = new Utilities(  );
		// When the stored login date no longer counts as logged in, it is cleared and the login
		// screen is started on top. This activity is not finished here.
		if (!oUtils.getLoggedIn( settings.getLoginDate()))
		{
			settings.putLoginDate( "" );
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(intent);
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		mActivityState.setChangeState( ClockOffActivity.class.getSimpleName(),
				false );
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		// Reuses the booking search menu, so the handler below deals only with its dashboard,
		// logout and settings items.
		inflater.inflate( R.menu.booking_search_menu, menu );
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
				return super.onOptionsItemSelected( item );
		}
	}

	protected void MenuDashboard(){
        // Resets the dashboard to its first tab. CLEAR_TOP closes the activities above an existing
        // dashboard instead of stacking a new one.
        settings.putDashboardTab( 0 );
		Intent intent = new Intent(this, DashboardActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);
		return;
	}

	protected void MenuLogOut(){
		// Only navigates. Unlike onResume, it does not clear the stored login date.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);
		return;
	}

	protected void MenuSettings(){
		Intent intent = new Intent(this, ViewSettingsActivity.class );
		startActivity( intent );
		return;
	}

	/**
	 * Fills the screen from the job held in settings and resets the server-driven parts to their
	 * defaults. The button stays disabled until ReceiveClockingData enables it.
	 */
	public void displayData(){
		LinearLayout layout;
        ImageView lineView;
		Button button;
        Utilities oUtils = new Utilities();
        button = findViewById( R.id.btnClockOff );
        button.setEnabled( false );

        TextView title = findViewById( R.id.toolbar_title );
        title.setText( settings.getDealerCode() );
        title = findViewById( R.id.toolbar_version );
        title.setText( settings.getDealerName() );
        blnAuthorityLabour = settings.getLabAuthorityLabour();
        CauseCureWriteUp = settings.getCauseCureWriteUp();

		title = findViewById( R.id.txtRegNo );
		title.setText(settings.getRegNo());
		title = findViewById( R.id.bookingId );
		title.setText( String.valueOf( settings.getBookingId() ) );

        title = findViewById( R.id.txtRepairCode );
        title.setText( String.valueOf( settings.getLabCode() ) );
        title = findViewById( R.id.txtDetails );
        title.setText( String.valueOf( settings.getLabDetails() ) );
        title = findViewById( R.id.txtTarget_time );
        title.setText( String.valueOf( settings.getLabAllowed() ) );
        title = findViewById( R.id.txtTakenTime );
        // The taken time is worked out from the stored clock-on date-time.
        title.setText( oUtils.getTimeTaken( String.valueOf(settings.getLabDateTimeOn()) ) );

        EditText edText = findViewById( R.id.txtNextDue );
        edText.setText( "" );

        // The next-due group is shown only for regular work. clockClick later uses the visibility
        // of this group to decide whether to send NextDue.
        if (settings.getLabRegularWork())
        {
            layout  = findViewById( R.id.grpNextDue );
            lineView = findViewById( R.id.lineNextDue );
            layout.setVisibility( View.VISIBLE );
            lineView.setVisibility( View.VISIBLE );
        }

        // Claim hours stay hidden with flag false and value "0.00" until the server response
        // allows them.
        layout  = findViewById( R.id.grpClaimHours );
        lineView = findViewById( R.id.lineClaimHours );
        layout.setVisibility( View.GONE );
        lineView.setVisibility( View.GONE );

        edText = findViewById( R.id.txtClaimHours );
        edText.setText( "0.00" );
        blnClaimHours = false;
        LabourClockStatus = 0;

        // A positive setting relabels the notes field as the cure and keeps the cause group.
        // Otherwise the cause group is removed.
        if (CauseCureWriteUp > 0)
        {
			TextView notes;
            notes = findViewById( R.id.notes );
            notes.setText( R.string.cure );
        }
        else
        {
            findViewById( R.id.grpCause ).setVisibility( View.GONE );
        }
    }

	/**
	 * All four spinners share one adapter with a single "loading" row, so no real choice can be
	 * made before the data arrives. Offline, no request is sent and the button stays disabled.
	 */
	public void getClockingData(){
		Spinner spinBookingStatus, spinSaleType, spinTechStatus, spinLabourStatus;
		String[] spinnerArray = new String[1];

		spinBookingStatus = findViewById( R.id.txtBookingStatus );
		spinSaleType = findViewById( R.id.txtSaleType );
		spinTechStatus = findViewById( R.id.txtTechStatus );
		spinLabourStatus = findViewById( R.id.txtLabourStatus );
		spinnerArray[ 0 ] = getString( R.string.loading );
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);

		spinBookingStatus.setAdapter( spinnerArrayAdapter );
		spinLabourStatus.setAdapter( spinnerArrayAdapter );
		spinSaleType.setAdapter( spinnerArrayAdapter );
		spinTechStatus.setAdapter( spinnerArrayAdapter );
		if ( Utilities.isDeviceOnline( this ) ) {
			APIClient oAPI = new APIClient();
			APIClient.getClockingData task = oAPI.new getClockingData();
			// The activity is the listener, so the result arrives in ReceiveClockingData.
			task.setOnResultsListener( this );
			task.execute( APIParams );
		}else {
			progress.setVisibility( View.INVISIBLE );
			Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void ReceiveClockingData(APIResponseResult<ClockingData> result) {

		// On failure only the message is shown. The spinners keep their "loading" row and the
		// button stays disabled.
		if (result.Status.equals( StatusCodes.success )) {
			Spinner spinBookingStatus, spinSaleType, spinTechStatus, spinLabourStatus;
			String[] spinnerArray;
			int i = 0;
				if (result.Value != null ) {
					if (result.Value.AllowTechToClaimHours) {
						blnClaimHours = true;
						LinearLayout layout;
                        ImageView lineView;
						layout = findViewById( R.id.grpClaimHours );
						lineView = findViewById( R.id.lineClaimHours );
						layout.setVisibility( View.VISIBLE );
						lineView.setVisibility( View.VISIBLE );
					}
				}
			LinearLayout layout;
            layout = findViewById( R.id.grpLabourStatus );

			// When the value is missing or LabourClockStatus is 0, the labour group is hidden and
			// the field keeps the 0 that displayData set.
			if (result.Value != null ) {
				if (result.Value.LabourClockStatus != 0 ){
					LabourClockStatus = result.Value.LabourClockStatus;
				}else {
					layout.setVisibility( View.GONE );
				}

			}else {
				layout.setVisibility( View.GONE );
			}

			spinBookingStatus = findViewById( R.id.txtBookingStatus );
			spinLabourStatus = findViewById( R.id.txtLabourStatus );
			spinTechStatus = findViewById( R.id.txtTechStatus );
			spinSaleType = findViewById( R.id.txtSaleType );
            // Builds a list one longer than the server list, with a placeholder first. For
            // example, 3 server statuses give 4 entries, and spinner row 2 maps to server entry 1.
            // Each field is copied into a new BookingStatus.
            if (result.Value != null && result.Value.BookingStatuses.length != 0) {
                bookingStatuses = new BookingStatus[result.Value.BookingStatuses.length + 1];
                bookingStatuses[0] = new BookingStatus();
                bookingStatuses[0].Description = getString( R.string.please_select );
                bookingStatuses[0].HasOutstandingMandatoryChecks = false;
                for (i = 1; i < result.Value.BookingStatuses.length + 1; i++) {
                    bookingStatuses[i] = new BookingStatus();
                    bookingStatuses[i].Code = result.Value.BookingStatuses[i - 1].Code;
                    bookingStatuses[i].Description = result.Value.BookingStatuses[i - 1].Description;
                    bookingStatuses[i].BackColour = result.Value.BookingStatuses[i - 1].BackColour;
                    bookingStatuses[i].HasOutstandingMandatoryChecks = result.Value.BookingStatuses[i - 1].HasOutstandingMandatoryChecks;
                }

                // This adapter receives the full objects rather than bare descriptions, so it can
                // use HasOutstandingMandatoryChecks and BackColour per row.
                ChecklistAwareBookingStatusAdapter spinnerArrayAdapterBox = new ChecklistAwareBookingStatusAdapter(this,
                        R.layout.spinner_row_right, bookingStatuses);

                spinBookingStatus.setAdapter( spinnerArrayAdapterBox );
                spinBookingStatus.setClickable( true );
            } else {
                // With no data the spinner has only row 0, which clockClick rejects, so the
                // technician cannot clock off.
                spinnerArray = new String[1];

                spinnerArray[0] = getString( R.string.no_data );
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
                spinBookingStatus.setAdapter( spinnerArrayAdapter );
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
			// Labour statuses load only when the labour status is in use. Otherwise the spinner
			// keeps its "loading" row inside the hidden group.
			if (LabourClockStatus != 0 ){
				if (result.Value != null && result.Value.LabourClockingStatuses.length != 0) {
					labourClockingStatuses = new LabourClockingStatus[result.Value.LabourClockingStatuses.length + 1];
					// The descriptions go to the spinner, and the parallel object array keeps the
					// codes, leaving index 0 null.
					spinnerArray = new String[result.Value.LabourClockingStatuses.length + 1];
					spinnerArray[0] = getString( R.string.please_select );
					for (i = 1; i < result.Value.LabourClockingStatuses.length + 1; i++) {
						spinnerArray[i] = result.Value.LabourClockingStatuses[i - 1].Description;
						labourClockingStatuses[i] = new LabourClockingStatus();
						labourClockingStatuses[i].Code = result.Value.LabourClockingStatuses[i - 1].Code;
						labourClockingStatuses[i].Description = result.Value.LabourClockingStatuses[i - 1].Description;
						labourClockingStatuses[i].BackColour = result.Value.LabourClockingStatuses[i - 1].BackColour;
						labourClockingStatuses[i].AllowLabourClocking = result.Value.LabourClockingStatuses[i - 1].AllowLabourClocking;
						labourClockingStatuses[i].OnlyPreAllocatedTech = result.Value.LabourClockingStatuses[i - 1].OnlyPreAllocatedTech;
						labourClockingStatuses[i].AllowTechToSelect = result.Value.LabourClockingStatuses[i - 1].AllowTechToSelect;
					}
					ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
					spinLabourStatus.setAdapter( spinnerArrayAdapter );
					spinLabourStatus.setClickable( true );
				} else {
					spinnerArray = new String[1];

					spinnerArray[0] = getString( R.string.no_data );
					ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
					spinLabourStatus.setAdapter( spinnerArrayAdapter );
					Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
				}
			}
			// The non-productive types fill the tech status spinner. As with the labour list,
			// index 0 of the object array stays null.
			if (result.Value != null && result.Value.NonProductiveTypes.length != 0) {
				nonProductiveTypes = new NonProductiveType[result.Value.NonProductiveTypes.length + 1];
				spinnerArray = new String[result.Value.NonProductiveTypes.length + 1];
				spinnerArray[0] = getString( R.string.please_select );
				for (i = 1; i < result.Value.NonProductiveTypes.length + 1; i++) {
					spinnerArray[i] = result.Value.NonProductiveTypes[i - 1].Description;
					nonProductiveTypes[i] = new NonProductiveType();
					nonProductiveTypes[i].Code = result.Value.NonProductiveTypes[i - 1].Code;
					nonProductiveTypes[i].Description = result.Value.NonProductiveTypes[i - 1].Description;
				}
				ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
				spinTechStatus.setAdapter( spinnerArrayAdapter );
				spinTechStatus.setClickable( true );
			} else {
				spinnerArray = new String[1];

				spinnerArray[0] = getString( R.string.no_data );
				ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
				spinTechStatus.setAdapter( spinnerArrayAdapter );
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			}
			// saleTypes itself is the adapter data, so the selected row is also the index of the
			// text sent. The loop selects the last entry equal to DefaultSaleType. For example,
			// {"A","B"} with default "B" becomes {please select,"A","B"} with row 2 selected. With
			// no default, row 0 remains.
			if (result.Value != null && result.Value.SaleTypes.length != 0) {
				saleTypes = new String[result.Value.SaleTypes.length + 1];
				Integer intSaleType = 0;
				saleTypes[0] = getString( R.string.please_select );
				System.arraycopy( result.Value.SaleTypes, 0, saleTypes, 1, result.Value.SaleTypes.length );
				ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, saleTypes);
				for (i = 1; i < result.Value.SaleTypes.length + 1; i++) {
					if (result.Value.DefaultSaleType != null )
					if ( result.Value.SaleTypes[ i-1 ].equals( result.Value.DefaultSaleType ) ) {
						intSaleType = i;
					}
				}
				spinSaleType.setAdapter( spinnerArrayAdapter );
				if (intSaleType > 0) spinSaleType.setSelection( intSaleType );
				spinSaleType.setClickable( true );
			} else {
				spinnerArray = new String[1];

				spinnerArray[0] = getString( R.string.no_data );
				ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, spinnerArray);
				spinSaleType.setAdapter( spinnerArrayAdapter );
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			}

			// The button is enabled whenever the call succeeded, even if some lists came back
			// empty. Those empty lists are then caught by the checks in clockClick.
			Button button = findViewById( R.id.btnClockOff );
			button.setEnabled( true );
			// always put keyboard away to save user having to do it
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusedView = getCurrentFocus();
			inputManager.hideSoftInputFromWindow((null == focusedView) ? null : focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}else {
			Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs the checks in order: claim hours, sale type, booking status, labour status, tech
	 * status, then the cause, cure or notes text. The first failure shows a message and returns
	 * with the button still enabled. Only when every check passes is the request built and sent.
	 */
	public void clockClick(View view) {
		Spinner spinTechStatus;

		settings = GlobalSettings.getInstance( this.getApplicationContext() );
		String mediaMarq = settings.getMediaMarque();
		Integer intPos;
		EditText edText = findViewById( R.id.txtClaimHours );
		if (blnClaimHours) {
			// an empty field, or text that is no number (a lone "."), is treated as invalid
			double dblClaimHours;
			try {
				// -1 marks an empty or unparsable entry, so the negative check below catches all
				// of them.
				dblClaimHours = edText.getText().toString().length() == 0 ? -1 : Double.parseDouble( edText.getText().toString() );
			} catch (NumberFormatException e) {
				dblClaimHours = -1;
			}
			if ((edText.getText().toString().length() == 0) || (dblClaimHours < 0)){
				Toast.makeText(this, R.string.enter_claim_hours, Toast.LENGTH_LONG).show();
				return;
			}
			// Above 24 hours is rejected unless the media marque, in upper case, equals one of the
			// two fixed values. For example, "25" is refused for any other marque.
			if ((!mediaMarq.toUpperCase().equals( "BMWBLAH" )) && (!mediaMarq.toUpperCase().equals( "MINIBLAH" ))) {
				if ((dblClaimHours > 24)) {
					Toast.makeText(this, R.string.enter_claim_hours, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		Spinner spinWidget;
		spinWidget = findViewById(R.id.txtSaleType);
		intPos = spinWidget.getSelectedItemPosition();
		if (intPos == 0) {
			Toast.makeText(this, R.string.select_sale_type, Toast.LENGTH_SHORT).show();
			return;
		}

		String txtSaleType = "";
		// If the lists never loaded, saleTypes is null, the lookup throws, and the empty string
		// makes the check below reject it.
		try {
			txtSaleType = saleTypes[ intPos ];
		} catch (Exception ex) {
			txtSaleType = "";
		}
		if ( txtSaleType.equals( "" ) ) {
			Toast.makeText(this, R.string.select_sale_type, Toast.LENGTH_LONG).show();
			return;
		}

		spinWidget = findViewById( R.id.txtBookingStatus );
		intPos = spinWidget.getSelectedItemPosition();
		if (intPos == 0) {
			Toast.makeText(this, R.string.select_book_status, Toast.LENGTH_SHORT).show();
			return;
		}
		String txtBookingStatus = "NONE";
		try
		{
			// The entry's Code is sent, not its description. A failed lookup falls back to "NONE",
			// which is then rejected.
			txtBookingStatus = bookingStatuses[ intPos ].Code;
		}catch (Exception ex)
		{
			txtBookingStatus = "NONE";
		}
		if ( txtBookingStatus.equals( "NONE" ) ) {
			Toast.makeText(this, R.string.select_book_status, Toast.LENGTH_LONG).show();
			return;
		}

		String txtLabourStatus = "";
		if (LabourClockStatus != 0 ){
			spinWidget = findViewById( R.id.txtLabourStatus );
			// When the choice is optional and row 0 is left, entry 0 is null, so reading Code
			// throws and "NONE" is sent. When LabourClockStatus is 0, "" is sent.
			intPos = spinWidget.getSelectedItemPosition();
			if ((intPos == 0) && (LabourClockStatus == 2)) {
				Toast.makeText(this, R.string.select_labour_clocking_status, Toast.LENGTH_SHORT).show();
				return;
			}
			txtLabourStatus = "NONE";
			try {
				txtLabourStatus = labourClockingStatuses[ intPos ].Code;

			} catch (Exception ex) {
				txtLabourStatus = "NONE";
			}
			if ((txtLabourStatus.equals( "NONE" )) && (LabourClockStatus == 2)) {
				Toast.makeText(this, R.string.select_labour_clocking_status, Toast.LENGTH_LONG).show();
				return;
			}
		}

		spinTechStatus = findViewById( R.id.txtTechStatus );
		intPos = spinTechStatus.getSelectedItemPosition();
		if (intPos == 0) {
			Toast.makeText(this, R.string.select_tech_status, Toast.LENGTH_SHORT).show();
			return;
		}
		String txtTechStatus = "";
		try {
			// Row 0 is already rejected above, so this looks up only real entries. A failed lookup
			// leaves "" and is rejected.
			txtTechStatus = nonProductiveTypes[ intPos ].Code;
		} catch (Exception ex) {
			txtTechStatus = "";
		}
		if ( txtTechStatus.equals( "" ) ) {
			Toast.makeText(this, R.string.select_tech_status, Toast.LENGTH_LONG).show();
			return;
		}
		EditText txtNotes = findViewById( R.id.txtNotes );
		EditText txtCause = findViewById( R.id.txtCause );
		// At level 2 both the cause and cure are required. At -1 only the notes are required. At 1
		// nothing is required, but the text is still joined below.
		if (CauseCureWriteUp == 2)
		{
			if ( txtCause.getText().toString().equals( "" ) ){
				Toast.makeText(this, R.string.enter_cause, Toast.LENGTH_LONG).show();
				return;
			}
			if ( txtNotes.getText().toString().equals( "" ) ){
				Toast.makeText(this, R.string.enter_cure, Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (CauseCureWriteUp == -1)
		{
			if ( txtNotes.getText().toString().equals( "" ) ){
				Toast.makeText(this, R.string.enter_writeup_notes, Toast.LENGTH_LONG).show();
				return;
			}
		}
		EditText txtNextDue = findViewById( R.id.txtNextDue );
		// The button is disabled before sending so the same clock-off cannot be sent twice from
		// repeated taps. Offline, nothing is sent and it is enabled again.
		progress.setVisibility( View.VISIBLE );
        Button button = findViewById( R.id.btnClockOff );
        button.setEnabled( false );
		TextView title = findViewById( R.id.toolbar_title );
		Utilities oUtils = new Utilities();
		ClockOffRequest request = new ClockOffRequest();
		request.APIHeader = settings.createApiHeader();

        request.ClockOff = new ClockOff();
        // The dealer id is read back from the toolbar title, which displayData filled with the
        // dealer code.
        request.ClockOff.DealerId = String.valueOf( title.getText() );

        request.ClockOff.EmpNo = String.valueOf( settings.getApiUserName() );
        if (blnClaimHours) {
            // The raw text and the marque are passed to checkAWHours, which produces the Allowed
            // value. Without claim rights, "0" is sent.
            request.ClockOff.Allowed = oUtils.checkAWHours( edText.getText().toString(), mediaMarq );
        }
        else {
            request.ClockOff.Allowed = "0";
        }
        request.ClockOff.BookingStatus = txtBookingStatus;
        request.ClockOff.LabourStatus = txtLabourStatus;
        request.ClockOff.SaleType = txtSaleType;
        request.ClockOff.TechStatus = txtTechStatus;
		if (CauseCureWriteUp > 0)
		{
			// For example, cause "X" and cure "Y" give "CAUSE: X", a blank line, then " CURE: Y".
			request.ClockOff.Notes = "CAUSE: " +  txtCause.getText().toString() + "\n\n CURE: " + txtNotes.getText().toString();
		}else {
			request.ClockOff.Notes =  txtNotes.getText().toString();
		}

		LinearLayout layout;
        layout = findViewById( R.id.grpNextDue );
        // NextDue is sent only when its group is visible, that is for regular work. The field
        // text, in dd/MM/yyyy form when set by the picker, goes through formatDate; otherwise ""
        // is sent.
        if (layout.getVisibility() == View.VISIBLE)
        {
			oUtils = new Utilities();
            request.ClockOff.NextDue = oUtils.formatDate( String.valueOf( txtNextDue.getText() ) );
        }else {
            request.ClockOff.NextDue = "";
        }

        if ( Utilities.isDeviceOnline( this ) ) {
            APIClient oAPI = new APIClient();
            APIClient.clockOffJob task = oAPI.new clockOffJob();
            // The reply arrives in ReceiveClockBooking.
            task.setOnResultsListener( this );
			task.execute( request );
        }else {
			progress.setVisibility( View.INVISIBLE );
			button.setEnabled( true );
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void ReceiveClockBooking(APIResponseResult<String> result) {
		progress.setVisibility( View.INVISIBLE );
		if (result.Status.equals( StatusCodes.success )) {
			Toast.makeText(this, result.Value, Toast.LENGTH_LONG).show();
		}else {
			Toast.makeText(this, R.string.clocking_error, Toast.LENGTH_LONG).show();
		}
		finish();
		return;
	}

	/**
	 * A second tap while the dialog is open does nothing. The start date is the field parsed as
	 * dd/MM/yyyy, or today if the field is empty or cannot be parsed.
	 */
	public void nextDueClick(View view) {
		SimpleDateFormat dateFormatter;
		EditText edText = findViewById( R.id.txtNextDue );
		if (datePickerDialog != null && datePickerDialog.isShowing()){
			return;
		}

		dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		Date newDate = null;
		final Calendar c = Calendar.getInstance();
		try {
			if (!edText.getText().toString().equals( "" )){
				newDate = dateFormatter.parse( edText.getText().toString() );
			}else {
				newDate = new Date( c.getTimeInMillis() );
			}
		} catch (Exception ex) {
			newDate = new Date( c.getTimeInMillis() );
		}
		// The date is split into parts for DatePickerDialog, which counts months from 0. For
		// example, "MM" of 03 becomes month 3 and is passed as 2.
		CharSequence d = DateFormat.format("dd", newDate);
		CharSequence m = DateFormat.format("MM", newDate);
		CharSequence y = DateFormat.format("yyyy", newDate);
		int year = Integer.valueOf((String) y);
		int month = Integer.valueOf((String) m);
		int day = Integer.valueOf((String) d);
		// Built only on the first tap. On later taps the parsed date is not applied, and the
		// dialog opens on the date it last held.
		if (datePickerDialog == null) {
			datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Here we do what we need, when user push "Done" button
					EditText edText = findViewById( R.id.txtNextDue );
					// The 0-based month is turned back into 1-based and zero-padded. For example,
					// day 5 with monthOfYear 0 gives "05/01/" followed by the year, matching the
					// format parsed above.
					edText.setText( String.format( "%02d", dayOfMonth ) + "/" + String.format( "%02d", monthOfYear+1 ) + "/" + year );
				}
			}, year, month-1, day );
		}
		datePickerDialog.show();
	}
}
