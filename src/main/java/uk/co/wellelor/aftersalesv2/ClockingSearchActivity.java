/*
 * Searches clockings between a date-in and a date-out held in two text boxes, both prefilled with
 * today's date, and lists the results. performSearch reads and reformats both dates, builds the
 * request from the stored settings, clears the list and, when online, runs the APIClient search
 * with this activity as listener, so results come back through ReceiveClockings. The progress bar
 * is the shared busy flag: performSearch shows it, and ReceiveClockings or the offline branch
 * hides it. Menu navigation is refused while it shows. Picking a date in either dialog writes that
 * box and starts a search at once.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import uk.co.wellelor.aftersalesv2.API.ClockingSearchRequest;
import uk.co.wellelor.aftersalesv2.Adapters.ClockingListAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingSearchListener;
import uk.co.wellelor.aftersalesv2.Model.ClockingDetails;

public class ClockingSearchActivity extends BaseAppCompatActivity implements ClockingSearchListener
{
    public static final String TAG = "ClockingSearchActivity";
    /**
     * Shared by all instances of this screen; set true in onCreate and false in onDestroy under
     * this class's TAG.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(ClockingSearchActivity.TAG, false);
    /**
     * Visible only while a search request is outstanding; onOptionsItemSelected ignores menu taps
     * while it shows.
     */
    private ProgressBar progress;

    /**
     * Rebuilt from each non-empty successful response and handed to a new list adapter.
     */
    ArrayList<ClockingDetails> dataModels;

    private GlobalSettings settings;
    /**
     * One dialog slot shared by the date-in and date-out pickers, so a second picker cannot open
     * while either one is showing.
     */
    public DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocking_search);

        mActivityState.setChangeState(ClockingSearchActivity.TAG, true);
        progress=findViewById(R.id.pbLoading);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        settings = GlobalSettings.getInstance(this.getApplicationContext());
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getPrimaryDealerCode());
        TextView toolbar_version = findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());
        TextView empno_label = findViewById(R.id.empno);
        empno_label.setText(settings.getApiUserName());

        // Today's date as dd/MM/yyyy
        String sDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

        EditText txtDateIn =   findViewById(R.id.txtDateIn);
        EditText txtDateOut =   findViewById(R.id.txtDateOut);

        // Both boxes start on today, e.g. "20/06/2013", so a search can run without picking any
        // date.
        txtDateIn.setText(sDate);
        txtDateOut.setText(sDate);
    }

    @Override
    protected void onResume()
    {
        Utilities utils = new Utilities();
        String sDate = settings.getLoginDate();

        // When Utilities.getLoggedIn rejects the stored login date, that date is blanked and the
        // login screen is started with CLEAR_TOP; super.onResume still runs afterwards.
        if (!utils.getLoggedIn(sDate))
        {
            settings.putLoginDate("");
            Intent takemetologin = new Intent(this, LoginActivity.class);
            takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(takemetologin);
        }
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        mActivityState.setChangeState(ClockingSearchActivity.TAG, false);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }


    /**
     * Returns false without navigating while a search is in flight, so the screen cannot be left
     * before ReceiveClockings hides the progress bar.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(progress.getVisibility()==View.VISIBLE){
            return false;
        }
        // Handle item selection
        switch (item.getItemId())
        {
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

    protected void MenuDashboard()
    {
        // DashboardActivity reads this tab in onResume, so the dashboard opens on its first tab.
        settings.putDashboardTab(0);
        Intent takemedashboard = new Intent(this, DashboardActivity.class);
        takemedashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemedashboard);
    }


    protected void MenuLogOut()
    {
        Intent takemetologin = new Intent(this, LoginActivity.class);
        takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetologin);
    }

    protected void MenuSettings()
    {
        Intent takemetosettings = new Intent(this, ViewSettingsActivity.class);
        // No flags, so the settings screen stacks on top and Back returns here.
        startActivity(takemetosettings);
    }

    /**
     * Search button click
     * @param view View
     */
    public void searchClick(View view)
    {
        // Same path a picked date takes; the search reads both boxes afresh.
        performSearch();
    }


    /**
     * Reads both boxes on each call, so a search uses whatever they hold at that moment, including
     * hand-typed text.
     */
    public void performSearch()
    {
        EditText txtDateIn =   findViewById(R.id.txtDateIn);
        EditText txtDateOut =   findViewById(R.id.txtDateOut);

        String sDateIn = txtDateIn.getText().toString();
        String sDateOut = txtDateOut.getText().toString();
        // The boxes hold dd/MM/yyyy, yet the yy pattern still reads a four-digit year as written,
        // so "20/06/2013" becomes "2013-06-20"; a two-digit year such as "20/06/13" is placed in
        // the century around today.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat NewFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sFmtDateIn = "";

        // A parse failure is swallowed and leaves the empty string, which the check below turns
        // into the enter-details toast.
        try
        {
            sFmtDateIn = NewFormat.format(dateFormat.parse(sDateIn));
        }
        catch (Exception ignored) {}

        String sFmtDateOut = "";
        try
        {
            sFmtDateOut = NewFormat.format(dateFormat.parse(sDateOut));
        }
        catch (Exception ignored) {}

        // Either date missing or unreadable stops here, before the progress bar is shown or any
        // request is built.
        if (sFmtDateIn.equals("") || sFmtDateOut.equals(""))
        {
            Toast.makeText(this, R.string.enter_search_details, Toast.LENGTH_LONG).show();
            return;
        }

        // Encoding leaves a yyyy-MM-dd value unchanged, since digits and hyphens need no escaping.
        String urlDateIn  = Uri.encode(sFmtDateIn);
        String urlDateOut = Uri.encode(sFmtDateOut);

        settings = GlobalSettings.getInstance(this.getApplicationContext());

        // From here the bar stays visible until ReceiveClockings or the offline branch below hides
        // it.
        progress.setVisibility(View.VISIBLE);

        // The header comes from the stored settings; only the two dates and the NonProd flag are
        // set here.
        ClockingSearchRequest APIParams = settings.createClockingSearchRequestHeader();
        APIParams.DateIn       = urlDateIn;
        APIParams.DateOut      = urlDateOut;

        CheckBox chkNonProd = findViewById(R.id.chkNonProd);
        APIParams.NonProd = chkNonProd.isChecked();

        // Clear the previous results
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(null);

        // The client reports back through ReceiveClockings on this activity; offline, the bar is
        // hidden at once and the list stays empty.
        if (Utilities.isDeviceOnline(this))
        {
            // Create and run a search
            APIClient.getClockingSearch client = new APIClient().new getClockingSearch();
            client.setOnResultsListener(this);
            client.execute(APIParams);
        } else
        {
            progress.setVisibility(View.INVISIBLE);  // Switch off the progress bar
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus may be null, in which case a null window token is passed on.
        View view = this.getCurrentFocus();
        IBinder ibinder = null;
        if (view != null)
            ibinder = view.getWindowToken();
        imm.hideSoftInputFromWindow(ibinder, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void ReceiveClockings(APIResponseResult<ClockingDetails[]> thisResult)
    {
        // Hidden first, so every outcome, errors included, lets menu navigation work again.
        progress.setVisibility(View.INVISIBLE);  // Switch off the progress bar

        // Parse the API response
        switch (thisResult.Status)
        {
            case (StatusCodes.success):
                // A successful but empty result only shows a toast; the list was already cleared
                // by performSearch.
                if (thisResult.Value.length == 0)
                {
                    Toast.makeText(this, R.string.no_clockings_found, Toast.LENGTH_LONG).show();
                    return;
                }

                // Get values required
                ListView listView = findViewById(R.id.list);
                // Construct the data source
                dataModels = new ArrayList<>();
                Collections.addAll(dataModels, thisResult.Value);

                // A new adapter over a fresh list each time replaces whatever the list showed
                // before.
                ClockingListAdapter adapter = new ClockingListAdapter(dataModels, getApplicationContext());
                listView.setAdapter(adapter);
                break;
            default:
                // Any non-success status shows the response's Message text as it stands.
                Toast.makeText(this, thisResult.Message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Create a date picker to search for clockings with a date-in of the selected date
     * @param view View
     */
    public void dateInClick(View view)
    {
        EditText txtDateIn =   findViewById(R.id.txtDateIn);
        // If there is a date picker already showing, ignore this request
        if (datePickerDialog != null && datePickerDialog.isShowing())
        {
            // Date picker is already showing
            return;
        }
        Date dCurrentDate;

        // Read once so the blank-box and failed-parse fallbacks use the same instant.
        long currentTime = System.currentTimeMillis();

        // The picker starts on the date in the box, read as dd/MM/yyyy; a blank or unreadable box
        // starts it on today.
        try
        {
            if (!txtDateIn.getText().toString().equals(""))
            {
                // Use the date in the Date In box
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                dCurrentDate = dateFormat.parse(txtDateIn.getText().toString());
            } else
            {
                // Date In box is blank, set on current date
                dCurrentDate = new Date(currentTime);
            }
        } catch (Exception e)
        {
            // Date In box could not be read, set on current date
            dCurrentDate = new Date(currentTime);
        }
        String sDay = (String) DateFormat.format("dd", dCurrentDate);          // 20
        String sMonth = (String) DateFormat.format("MM", dCurrentDate);        //  6
        String sYear = (String) DateFormat.format("yyyy", dCurrentDate);       // 2013

        // DatePickerDialog counts months from zero, so "06" becomes 5; onDateSet adds the one
        // back.
        int mYear = Integer.valueOf(sYear);
        int mMonth = Integer.valueOf(sMonth) - 1;
        int mDay = Integer.valueOf(sDay);

        // A new dialog each time, so it writes to the Date In box
        datePickerDialog = new DatePickerDialog(this,
                R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        EditText txtDateIn =   findViewById(R.id.txtDateIn);

                        // Rebuilds dd/MM/yyyy with zero padding, e.g. year 2013, month index 5,
                        // day 3 gives "03/06/2013", the same form the picker seeding reads.
                        String sDate = String.format("%02d", dayOfMonth)
                                + "/" + String.format("%02d", (monthOfYear + 1))
                                + "/" + year;
                        txtDateIn.setText(sDate);

                        // Choosing a date searches at once, using whatever the Date Out box holds.
                        performSearch();
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }


    /**
     * Create a date picker to search for clockings with a date-out of the selected date
     * @param view View
     */
    public void dateOutClick(View view)
    {
        EditText txtDateOut =   findViewById(R.id.txtDateOut);

        // If there is a date picker already showing, ignore this request
        if (datePickerDialog != null && datePickerDialog.isShowing())
        {
            // Date picker is already showing
            return;
        }

        Date dCurrentDate;

        long currentTime = System.currentTimeMillis();

        try
        {
            // Same seeding as dateInClick, taken from the Date Out box, with today as the
            // fallback.
            if (!txtDateOut.getText().toString().equals(""))
            {
                // Use the date in the Date Out box
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                dCurrentDate = dateFormat.parse(txtDateOut.getText().toString());
            } else {
                // Date Out box is blank, set on current date
                dCurrentDate = new Date(currentTime);
            }
        } catch (Exception e) {
            // Date Out box could not be read, set on current date
            dCurrentDate = new Date(currentTime);
        }
        String sDay = (String) DateFormat.format("dd", dCurrentDate);          // 20
        String sMonth = (String) DateFormat.format("MM", dCurrentDate);        //  6
        String sYear = (String) DateFormat.format("yyyy", dCurrentDate);       // 2013

        // Month again drops by one for the zero-based picker, e.g. "11" becomes 10.
        int mYear = Integer.valueOf(sYear);
        int mMonth = Integer.valueOf(sMonth) - 1;
        int mDay = Integer.valueOf(sDay);

        // A new dialog each time, so it writes to the Date Out box
        datePickerDialog = new DatePickerDialog(this,
                R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        EditText txtDateOut =   findViewById(R.id.txtDateOut);

                        String sDate = String.format("%02d", dayOfMonth)
                                + "/" + String.format("%02d", (monthOfYear + 1))
                                + "/" + year;
                        txtDateOut.setText(sDate);

                        // Choosing a date searches at once, using whatever the Date In box holds.
                        performSearch();
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Last week search button click
     * @param view View
     */
    public void searchLastWeekClick(View view)
    {

    }


    /**
     * Current week search button click
     * @param view View
     */
    public void searchWeekClick(View view)
    {

    }


}
