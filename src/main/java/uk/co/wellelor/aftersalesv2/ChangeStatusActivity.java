/*
 * Lets the user pick a new status for the booking held in GlobalSettings and sends that choice
 * through APIClient. onCreate reads the current status, builds a request header and fetches the
 * list of statuses. ReceiveBookingStatuses fills the grid and shows the update button, and a grid
 * tap stores the chosen code in selectedStatus. UpdateClick then either finishes with nothing sent
 * or posts an update, whose reply arrives in ReceiveUpdateBookingStatus. The activity is the
 * listener for both API tasks, and currentStatus and selectedStatus carry the choice between these
 * steps.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.BookingRequest;
import uk.co.wellelor.aftersalesv2.API.UpdateBookingRequest;
import uk.co.wellelor.aftersalesv2.Adapters.BookingStatusAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.BookingStatusListener;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.Model.BookingStatusUpdate;

/**
 * Acts as its own BookingStatusListener, so both API tasks report back into this instance's
 * Receive methods.
 */
public class ChangeStatusActivity extends BaseAppCompatActivity implements BookingStatusListener {


    public final static String TAG = "ChangeStatusActivity";

    private GlobalSettings settings;
    private ProgressBar progress;
    /**
     * currentStatus is the booking's status when the screen opened; selectedStatus starts equal to
     * it and changes only on a grid tap, which is how UpdateClick tells whether anything new was
     * picked.
     */
    public String currentStatus,selectedStatus;
    /**
     * Static tracker shared by every instance; onCreate marks this TAG true and onDestroy marks it
     * false.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG,false);
    /**
     * Header built once in onCreate and reused for the status list fetch; UpdateClick builds its
     * own request object instead.
     */
    private BookingRequest APIParams;
    /**
     * Backs the grid adapter and is indexed by the clicked position, so it must keep the adapter's
     * order.
     */
    ArrayList<BookingStatus> dataModels;


    //------------------------------------------------------------------------------------------//
    // ACTIVITY METHODS
    //------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_status);

        mActivityState.setChangeState(TAG,true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setSubtitle("");
        toolbar.setTitle("");

        progress = findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());

        currentStatus = settings.getBookingStatus();
        // Starting equal means pressing Update before any tap closes the screen without sending a
        // request.
        selectedStatus = currentStatus;

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(settings.getPrimaryDealerCode());

        TextView subtitle = findViewById(R.id.toolbar_version);
        subtitle.setText(settings.getDealerName());

        APIParams = settings.createBookingRequestHeader();

        getBookingStatuses();

    }


    protected void onResume(){
        // If the stored login date no longer counts as logged in, the date is cleared and
        // LoginActivity starts with FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above
        // an existing LoginActivity in the task.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
    }

    @Override
    public void onDestroy(){
        mActivityState.setChangeState(TAG,false);
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------//
    // HELPER METHODS
    //------------------------------------------------------------------------------------------//
    /* API METHODS */
        public void getBookingStatuses(){

            // The grid is cleared and the button hidden so no stale status can be picked or sent
            // while the list reloads.
            progress.setVisibility(View.VISIBLE);

            Button btnUpdate = findViewById(R.id.btnUpdate);
            btnUpdate.setVisibility(View.INVISIBLE);
            GridView grid = findViewById(R.id.gridView1);
            grid.setAdapter(null);

            // Offline, no request is sent: the spinner is hidden and the grid and button stay
            // empty and hidden until this method runs again.
            if (Utilities.isDeviceOnline(this)){
                // The task is an inner class, so it is created through an APIClient instance; its
                // result comes back to ReceiveBookingStatuses.
                APIClient.getBookingStatuses getStatuses = new APIClient().new getBookingStatuses();
                getStatuses.setOnResultsListener(this);
                getStatuses.execute(APIParams);
            }
            else {
                progress.setVisibility(View.INVISIBLE);
                Toast toast = Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG);
                toast.show();
            }

        }
    @Override
    public void ReceiveBookingStatuses(APIResponseResult<BookingStatus[]> data)
    {
        progress.setVisibility(View.INVISIBLE);
        if (data.Status.equals(StatusCodes.success)) {
            // An empty list returns before the button is shown, leaving an empty grid and no
            // Update button.
            if (data.Value.length != 0) {
                GridView grid = findViewById(R.id.gridView1);
                dataModels = new ArrayList<>();
                Collections.addAll(dataModels, data.Value);
                // The adapter and the click listener share dataModels, so a tap on position 2
                // stores the Code of data.Value[2].
                BookingStatusAdapter btnAdapter = new  uk.co.wellelor.aftersalesv2.Adapters.BookingStatusAdapter(dataModels, getApplicationContext());
                grid.setAdapter(btnAdapter);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookingStatus dataModel = dataModels.get(position);
                    selectedStatus = dataModel.Code;
                }
            });
            } else {
                return;
            }

            Button btnUpdate = findViewById(R.id.btnUpdate);
            btnUpdate.setVisibility(View.VISIBLE);
        }
        else {
            // On failure the server's message is shown and the update button stays hidden.
            Toast toast = Toast.makeText(this, data.Message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void UpdateClick(View v) {

        // Equal codes mean nothing was tapped or the same status was tapped again, so the screen
        // just finishes with no result set.
        if (!(currentStatus.equals(selectedStatus))) {


            // ready to update
            UpdateBookingRequest APIParams = new UpdateBookingRequest();
            // This local APIParams shadows the field; the booking id and dealer code are read from
            // GlobalSettings at click time.
            APIParams.APIHeader = settings.createApiHeader();
            APIParams.BookingStatusUpdate = new BookingStatusUpdate();
            APIParams.BookingStatusUpdate.BookingId = String.valueOf(settings.getBookingId());
            APIParams.BookingStatusUpdate.DealerId = settings.getDealerCode();
            APIParams.BookingStatusUpdate.Status = selectedStatus;

            progress.setVisibility(View.VISIBLE);
            Button btnUpdate = findViewById(R.id.btnUpdate);
            // Disabled while the request runs so it cannot be sent twice; only the offline path
            // enables it again, because the reply finishes the activity.
            btnUpdate.setEnabled(false);

            if (Utilities.isDeviceOnline(this)){
                APIClient.updateBookingStatus updateStatus = new APIClient().new updateBookingStatus();
                updateStatus.setOnResultsListener(this);
                updateStatus.execute(APIParams);
            }
            else {
                progress.setVisibility(View.INVISIBLE);
                btnUpdate.setEnabled(true);
                Toast toast = Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            // close form as no change has been made.
            finish();
        }
    }

    @Override
    public void ReceiveUpdateBookingStatus(APIResponseResult<Boolean> data)
    {

        progress.setVisibility(View.INVISIBLE);
        if (data.Status.equals(StatusCodes.success)) {
            Toast toast = Toast.makeText(this, R.string.status_updated, Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            Toast toast = Toast.makeText(this, R.string.status_update_error, Toast.LENGTH_LONG);
            toast.show();
        }

        // The caller gets RESULT_OK and selectedStatus only when the server reported success.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("status",selectedStatus);
        if (data.Status.equals(StatusCodes.success))
            setResult(RESULT_OK,returnIntent);
        // The screen closes whichever way the update went.
        finish();

    }

    //------------------------------------------------------------------------------------------//
    // MENU
    //------------------------------------------------------------------------------------------//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item returns true to mark the selection consumed; any other id goes to
            // the superclass.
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
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard(){
        // The stored dashboard tab is reset to 0 first, and CLEAR_TOP finishes the activities
        // above an existing DashboardActivity in the task.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Clears the stored login date, as onResume does for an expired login.
     */
    protected void MenuLogOut(){
        settings.putLoginDate("");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    protected void MenuSettings(){
        // Started without flags, so Back returns to this screen.
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }
}
