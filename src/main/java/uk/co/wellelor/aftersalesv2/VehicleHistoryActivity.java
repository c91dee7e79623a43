/*
 * Shows a vehicle's details and its service history list for the vehicle whose chassis,
 * description, registration date and reg number are held in GlobalSettings. onCreate fills the
 * toolbar and header from settings and builds two request headers. getVehicleHistory and
 * getVehicle each then start an asynchronous APIClient task with this activity as the results
 * listener, and swipe-to-refresh repeats both calls. Results come back through
 * ReceiveVehicleHistory, which hides the spinner and either shows an error, fills the list, or
 * overwrites the header fields with fresh vehicle data. onResume sends the user to LoginActivity
 * when the stored login date no longer counts as logged in.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ServiceHistoryRequest;
import uk.co.wellelor.aftersalesv2.API.VehicleRequest;
import uk.co.wellelor.aftersalesv2.Adapters.VehicleHistoryAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.VehicleHistoryListener;
import uk.co.wellelor.aftersalesv2.Model.ServiceHistory;
import uk.co.wellelor.aftersalesv2.Model.Vehicle;

public class VehicleHistoryActivity extends BaseAppCompatActivity implements VehicleHistoryListener {
    public static final String TAG = "VehicleHistoryActivity";

    private GlobalSettings settings;
    private static VehicleHistoryAdapter adapter;
    private ProgressBar progress;
    private ServiceHistoryRequest APIParams;
    private VehicleRequest APIParamsVehicle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    View activityView;
    ArrayList<ServiceHistory> dataModels;
    ListView listView;

    /**
     * Shared by all instances: onCreate sets this tag to true and onDestroy sets it back to false,
     * so the tracker holds true between creation and destruction.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_history);
        mActivityState.setChangeState(TAG, true);
        settings = GlobalSettings.getInstance(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(settings.getPrimaryDealerCode());
        TextView version = (TextView)findViewById(R.id.toolbar_version);
        version.setText(settings.getDealerName());
        TextView regno = (TextView)findViewById(R.id.regno);
        regno.setText(settings.getRegNo());

        // Both request headers are built once here and reused by every refresh rather than rebuilt
        // per request.
        APIParams = settings.createServiceHistoryRequestHeader();
        APIParamsVehicle = settings.createVehicleRequestHeader();
        progress = findViewById(R.id.pbLoading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull re-runs both requests; each callback and each offline path calls
        // setRefreshing(false) to stop the indicator.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getVehicleHistory();
                        getVehicle();
                    }
                }
        );
        // The spinner is made visible only on first load; on refresh the swipe indicator shows the
        // wait instead.
        progress.setVisibility(View.VISIBLE);
        getVehicleHistory();
        getVehicle();
    }

    @Override
    protected void onResume() {
        Utilities util = new Utilities();
        // getLoggedIn judges the stored login date; on failure the date is blanked and
        // LoginActivity is started with CLEAR_TOP, which removes any activities above an existing
        // LoginActivity in the task.
        Boolean LoginOk = util.getLoggedIn(settings.getLoginDate());
        if (!LoginOk) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // super.onResume runs on both paths, as Android requires; this activity is not finished
        // when login is needed.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    /*** Menu actions ***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void MenuDashboard(){
        // Tab index 0 is stored before the dashboard starts; CLEAR_TOP returns to an existing
        // DashboardActivity by closing the activities above it.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut(){
        // Unlike the expired-login path in onResume, this leaves the stored login date as it is.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings(){
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /*** API Calls ***/

    public void getVehicleHistory(){
        // The header is first filled from values cached in settings, so it shows something while
        // the request runs and when offline; a later vehicle result can replace it.
        TextView textView = (TextView)findViewById(R.id.txtChassis);
        textView.setText(settings.getVehicChassis());
        textView = (TextView)findViewById(R.id.txtDescription);
        textView.setText(settings.getVehicDescription());
        Utilities util = new Utilities();
        String RegDate = util.getDate(settings.getVehicDateReg());
        textView = (TextView)findViewById(R.id.txtDatereg);
        textView.setText((RegDate));

        listView = (ListView) findViewById(R.id.list);
        // Removing the adapter empties the list, so old rows are not shown while the new history
        // loads or after an error.
        listView.setAdapter(null);   // Blank whilst loading

        // Offline, no request starts, so no callback will arrive to stop the spinner and refresh
        // indicator; they are stopped here instead.
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getServiceHistory apiClient = new APIClient().new getServiceHistory();
            apiClient.setOnResultsListener(this);
            apiClient.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void ReceiveVehicleHistory(APIResponseResult<ServiceHistory[]> serviceResult, APIResponseResult<Vehicle> vehicleResult) {
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // One branch runs per call, tested in order. (failed history, anything) shows the history
        // message. (success history, failed vehicle) shows the vehicle message and leaves the list
        // empty. An empty history array does nothing. (success history of 3, success vehicle)
        // shows 3 rows and leaves the header unchanged. The vehicle fields are filled only when
        // serviceResult is null, as in (null, success vehicle).
        if (serviceResult != null && ! serviceResult.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, serviceResult.Message, Toast.LENGTH_LONG).show();
        } else if (vehicleResult != null && ! vehicleResult.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, vehicleResult.Message, Toast.LENGTH_LONG).show();
        } else if (serviceResult != null && serviceResult.Value.length == 0) {
            // No service history to display
        } else if (serviceResult != null) {
            listView = (ListView) findViewById(R.id.list);
            // The array is copied into a new ArrayList on each result because the adapter is built
            // from a list; the previous adapter is replaced, not updated.
            dataModels = new ArrayList<>();

            // Displaying the results
            for (int i = 0; i < serviceResult.Value.length; i++) {
                dataModels.add(serviceResult.Value[i]);
            }

            adapter= new VehicleHistoryAdapter(dataModels, getApplicationContext());
            listView.setAdapter(adapter);
        } else if (vehicleResult != null && vehicleResult.Value != null) {
            // Sets the same three fields as the cached prefill, plus colour and engine number,
            // which nothing else in this activity sets.
            TextView textView = (TextView)findViewById(R.id.txtChassis);
            textView.setText(vehicleResult.Value.Chassis);
            textView = (TextView)findViewById(R.id.txtDescription);
            textView.setText(vehicleResult.Value.Description);
            Utilities util = new Utilities();
            String RegDate = util.getDate(vehicleResult.Value.RegDate);
            textView = (TextView)findViewById(R.id.txtDatereg);
            textView.setText((RegDate));
            textView = (TextView)findViewById(R.id.txtColour);
            textView.setText(vehicleResult.Value.Colour);
            textView = (TextView)findViewById(R.id.txtEngineNo);
            textView.setText(vehicleResult.Value.Engine);
        }
    }

    public void getVehicle(){

        // Offline handling matches getVehicleHistory; because both run together, a load while
        // offline shows two identical toasts.
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getVehicle apiClient = new APIClient().new getVehicle();
            apiClient.setOnResultsListener(this);
            apiClient.execute(APIParamsVehicle);
        } else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

    }

    public void ReceiveVehicle(APIResponseResult<Vehicle> result) {
        // Stops both loading indicators, then shows the result message when the status is not
        // success.
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        if (! result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {
            Vehicle vehicle = result.Value;

        }
    }

    public void closeClick(View view) {
        // end activity
        this.finish();
    }
}
