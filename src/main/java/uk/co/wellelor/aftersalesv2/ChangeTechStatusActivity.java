/*
 * Lets the user set a non-productive status, sent through APIClient with the dealer code and API
 * user name held in GlobalSettings. onCreate fills the toolbar, leaves the change button disabled
 * and starts a fetch of non-productive types. ReceiveNonProdTypes turns the fetched types into
 * spinner rows: position 0 is a prompt and every other position lines up with the
 * nonProductiveTypes array. changeClick maps the chosen position to a code and posts it, and
 * ReceiveUpdateTechStatus shows the outcome and closes the screen.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.UpdateTechStatusRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.TechStatusListeners;
import uk.co.wellelor.aftersalesv2.Model.NonProductiveType;
import uk.co.wellelor.aftersalesv2.Model.TechStatus;

/**
 * Acts as the listener for both API tasks, so the fetch and the update both report back to this
 * instance.
 */
public class ChangeTechStatusActivity extends BaseAppCompatActivity implements TechStatusListeners {
    public final static String TAG = "ChangeTechStatusActivity";

    private GlobalSettings settings;
    private ProgressBar progress;
    /**
     * Null until a successful non-empty fetch; after that slot 0 stays null and slots 1..n mirror
     * spinner rows 1..n, which changeClick relies on.
     */
    private NonProductiveType[] nonProductiveTypes = null;
    /**
     * Static tracker shared by every instance; set true in onCreate and false in onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG,false);
    /**
     * Header-only request built in onCreate and reused by getData.
     */
    private UserRequest APIParams;


    //------------------------------------------------------------------------------------------//
    // ACTIVITY METHODS
    //------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_status);

        mActivityState.setChangeState(TAG,true);

        settings = GlobalSettings.getInstance(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setSubtitle("");
        toolbar.setTitle("");

        progress = findViewById(R.id.pbLoading);

        // displayData reads settings, which is assigned above, and leaves the change button
        // disabled until ReceiveNonProdTypes gets a success reply.
        displayData();

        APIParams = settings.createUserRequestHeader();

        getData();

    }

    protected void onResume(){
        // If the stored login date no longer counts as logged in, the date is cleared and
        // LoginActivity starts with CLEAR_TOP.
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
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Starts LoginActivity with CLEAR_TOP and leaves the stored login date as it is.
     */
    protected void MenuLogOut(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    protected void MenuSettings(){
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------------//
    // HELPER METHODS
    //------------------------------------------------------------------------------------------//
    public void displayData(){

        Button btnChange = findViewById(R.id.btnChangeStatus);
        btnChange.setEnabled(false);

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(settings.getDealerCode());

        TextView subtitle = findViewById(R.id.toolbar_version);
        subtitle.setText(settings.getDealerName());

    }

    /* API METHODS */
    public void getData(){

        Spinner dropdown = findViewById(R.id.tech_status);
        // A single loading row at position 0 keeps the spinner from being empty during the fetch;
        // offline, that row stays and the button stays disabled.
        String[] items = new String[]{getString(R.string.loading)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row_center, items);
        dropdown.setAdapter(adapter);


        if (Utilities.isDeviceOnline(this)){
            // The task's reply comes back to ReceiveNonProdTypes.
            APIClient.getNonProductiveTypes getNonProdTypes = new APIClient().new getNonProductiveTypes();
            getNonProdTypes.setOnResultsListener(this);
            getNonProdTypes.execute(APIParams);
        }
        else {
            progress.setVisibility(View.INVISIBLE);
            Toast toast = Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void ReceiveNonProdTypes(APIResponseResult<NonProductiveType[]> data)
    {

        if (data.Status.equals(StatusCodes.success)) {

            Spinner dropdown = findViewById(R.id.tech_status);

            // A null or empty list shows a single no-data row at position 0, which changeClick
            // treats like the prompt, and nonProductiveTypes is left as it was.
            if (data.Value == null || data.Value.length == 0){
                String[] items = new String[]{getString(R.string.no_data)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row_center, items);
                dropdown.setAdapter(adapter);
                Toast toast = Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                // index 0 is the "please select" entry
                nonProductiveTypes = new NonProductiveType[data.Value.length+1];
                // With 3 types, both arrays have length 4: items[0] is the prompt and the loop
                // fills i = 1..3 from data.Value[0..2], so spinner position 2 maps to
                // nonProductiveTypes[2], the second type.
                String[] items = new String[data.Value.length+1];
                items[0] = getString(R.string.please_select);
                for (int i = 1 ; i < data.Value.length + 1 ; i++) {
                    items[i] = data.Value[i - 1].Description;
                    // Only Code and Description are copied, into new objects, so the array does
                    // not hold the server's objects.
                    nonProductiveTypes[i] = new NonProductiveType();
                    nonProductiveTypes[i].Code = data.Value[i - 1].Code;
                    nonProductiveTypes[i].Description = data.Value[i - 1].Description;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row_center, items);
                dropdown.setAdapter(adapter);
                dropdown.setClickable(true);

            }

            // Enabled on any success reply, including the no-data case.
            Button btnChange = findViewById(R.id.btnChangeStatus);
            btnChange.setEnabled(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard for the focused view's window, passing a null token when nothing
            // has focus.
            imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        else {
            // On failure only the server message is shown; the spinner keeps its loading row and
            // the button stays disabled.
            Toast toast = Toast.makeText(this, data.Message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void changeClick(View v) {

        // build update request
        Spinner spinner = findViewById(R.id.tech_status);

        // Position 0 is the prompt, the loading row or the no-data row, depending on how far the
        // fetch got.
        Integer selected = spinner.getSelectedItemPosition();
        String apiStatus = "";

        if (selected == 0) {
            Toast toast = Toast.makeText(this, R.string.select_tech_status, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // If the list never loaded, nonProductiveTypes is null and the lookup throws; the catch
        // turns that, or any other exception, into an empty code that is rejected below.
        try {
            apiStatus = nonProductiveTypes[selected].Code;
        }
        catch (Exception ex){
            apiStatus = "";
        }

        if (apiStatus.equals("")){
            Toast toast = Toast.makeText(this, R.string.select_tech_status, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        progress.setVisibility(View.VISIBLE);
        Button btnChange = findViewById(R.id.btnChangeStatus);
        // Disabled so repeated taps cannot queue more updates; the screen finishes when the
        // response arrives. Offline, nothing is sent and it is enabled again.
        btnChange.setEnabled(false);

        // ready to update
        UpdateTechStatusRequest APIParams = new UpdateTechStatusRequest();
        // The request carries the dealer code, the API user name as EmpNo and the chosen code as
        // NonProductiveValue.
        APIParams.APIHeader = settings.createApiHeader();
        APIParams.TechStatus = new TechStatus();
        APIParams.TechStatus.DealerId = settings.getDealerCode();
        APIParams.TechStatus.EmpNo = String.valueOf(settings.getApiUserName());
        APIParams.TechStatus.NonProductiveValue = apiStatus;

        if (Utilities.isDeviceOnline(this)){
            // The task's reply comes back to ReceiveUpdateTechStatus.
            APIClient.updateTechStatus updateTech = new APIClient().new updateTechStatus();
            updateTech.setOnResultsListener(this);
            updateTech.execute(APIParams);
        }
        else {
            progress.setVisibility(View.INVISIBLE);
            btnChange.setEnabled(true);
            Toast toast = Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void ReceiveUpdateTechStatus(APIResponseResult<String> data)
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
        // The screen finishes after success or failure, and no result is set, so a caller that
        // started it for a result gets RESULT_CANCELED either way.
        finish();
    }
}
