/*
 * Lets the user pick one of the dealers returned by the API and, on Next, stores that dealer's
 * settings and opens the dashboard that matches its operator type. onCreate shows a loading
 * placeholder in the spinner, disables the Next button and starts an asynchronous dealer request
 * if the device is online. ReceiveDealers, called back through SelectDealerActivityListeners,
 * fills the spinner and a parallel dealers array offset by one for a "please select" row, then
 * enables Next. nextClick reads the chosen entry from that array, validates it, writes it to
 * GlobalSettings and routes on the operator type. onResume sends the user back to login when the
 * stored login date has lapsed.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.SelectDealerActivityListeners;
import uk.co.wellelor.aftersalesv2.Model.DealerData;
import uk.co.wellelor.aftersalesv2.Model.Dealers;

public class SelectDealerActivity extends BaseAppCompatActivity implements SelectDealerActivityListeners {

    public static final String TAG = "SelectDealerActivity";
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    /**
     * Parallel to the spinner rows: index 0 matches the "please select" row and stays null, and
     * index i holds the dealer shown at spinner row i. It is set to null when the request fails or
     * returns no dealers.
     */
    private Dealers dealers[] = null;
    private ProgressBar progress;
    private APIHeader APIParams;
    private GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dealer);
        mActivityState.setChangeState(TAG,true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        ((Button) findViewById(R.id.btnLogin)).setEnabled(false);

        // Next stays disabled and the spinner holds a single loading row until ReceiveDealers has
        // real dealers to show.
        Spinner spinner = (Spinner) findViewById(R.id.select_dealer);
        String[] items = new String[] { getString(R.string.loading) };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectDealerActivity.this, R.layout.spinner_row, items);
        spinner.setAdapter(adapter);

        settings = GlobalSettings.getInstance(getApplicationContext());
        // API header built once here and sent with the dealer request.
        APIParams = settings.createApiHeader();

        if(Utilities.isDeviceOnline(SelectDealerActivity.this)) {
            APIClient.getDealers task = new APIClient().new getDealers();
            task.setOnResultsListener(this);
            task.execute(APIParams);
        }else {
            // progress is never bound in this activity
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG,false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Utilities utils = new Utilities();
        // Same login-expiry check as NotesActivity, run before super.onResume so an expired
        // session is sent to login with CLEAR_TOP.
        if(!utils.getLoggedIn(settings.getLoginDate())){
            //clear the login date
            settings.putLoginDate("");
            //Force return to login
            Intent intent = new Intent(SelectDealerActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selet_dealer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.settings:{
                MenuSettings();
                return true;
            }
            case R.id.logout: {
                MenuLogOut();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Starts the login screen with CLEAR_TOP; unlike the expiry path in onResume, it leaves the
     * stored login date unchanged.
     */
    protected void MenuLogOut(){
        Intent intent = new Intent(SelectDealerActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings(){
        startActivity(new Intent(this, ViewSettingsActivity.class));
    }

    @Override
    public void ReceiveDealers(APIResponseResult<DealerData> result) {
        // A successful call with a null value or no dealers falls to the "no dealers" branch,
        // which leaves Next disabled.
        if (result.Status.equals(StatusCodes.success)) {
            if (result.Value != null && result.Value.Dealers.length != 0) {
                // Site details are stored only when present; the dealer list is built either way.
                if(result.Value != null && result.Value.SiteDetails != null){
                    settings.putSiteDetails(result.Value.SiteDetails.MediaBaseURL, result.Value.SiteDetails.MediaSecurityKey, result.Value.SiteDetails.SiteName);
                }
                Spinner spinner = (Spinner) findViewById(R.id.select_dealer);

                // Both arrays get one extra slot so the spinner position maps straight to the
                // dealers index. With 3 dealers both have length 4, row 0 is "please select", and
                // row 2 holds Dealers[1].
                String[] items = new String[result.Value.Dealers.length + 1];
                items[0] = SelectDealerActivity.this.getString(R.string.please_select);

                dealers = new Dealers[result.Value.Dealers.length + 1];

                for (int i = 1; i < result.Value.Dealers.length + 1; i++) {
                    items[i] = result.Value.Dealers[i-1].Description;
                    // Each field is copied into a new Dealers object instead of keeping the
                    // response entry itself.
                    dealers[i] = new Dealers();
                    dealers[i].DealerCode = result.Value.Dealers[i-1].DealerCode;
                    dealers[i].Description = result.Value.Dealers[i-1].Description;
                    dealers[i].DealerMapping = result.Value.Dealers[i-1].DealerMapping;
                    dealers[i].OpType = result.Value.Dealers[i-1].OpType;
                    dealers[i].Marque = result.Value.Dealers[i-1].Marque;
                    dealers[i].UID = result.Value.Dealers[i-1].UID;
                    dealers[i].ChunkSize = result.Value.Dealers[i-1].ChunkSize;
                    dealers[i].OCWWorkshopModeCheck = result.Value.Dealers[i-1].OCWWorkshopModeCheck;
                    dealers[i].OnlineEVC = result.Value.Dealers[i-1].OnlineEVC;
                    dealers[i].BrandDealerId = result.Value.Dealers[i-1].BrandDealerId;
                    dealers[i].Scripts = result.Value.Dealers[i-1].Scripts;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectDealerActivity.this, R.layout.spinner_row, items);
                spinner.setAdapter(adapter);
                // Next is enabled only on this path, once the spinner holds real dealers.
                spinner.setClickable(true);

                ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
            } else {
                dealers = null;
                Spinner spinner = (Spinner) findViewById(R.id.select_dealer);
                String[] items = new String[] {getString(R.string.no_dealers)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectDealerActivity.this, R.layout.spinner_row, items);
                spinner.setAdapter(adapter);
                Toast.makeText(this, R.string.no_dealers, Toast.LENGTH_LONG).show();
            }
        } else {
            // Clearing dealers means nextClick cannot read a stale entry; any lookup would throw
            // and be treated as no selection.
            dealers = null;
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        }
    }

    public void nextClick(View v) {

        //Check that a dealer has been set
        Spinner sDealer = (Spinner) findViewById(R.id.select_dealer);

        //Check that a dealer is selected
        Integer position = sDealer.getSelectedItemPosition();

        // Row 0 is the "please select" placeholder, whose dealers slot is null, so it is rejected
        // before any lookup.
        if(position == 0){
            Toast.makeText(this,R.string.select_dealer_message,Toast.LENGTH_SHORT).show();
            return;
        }

        //Variables to store the results
        String dealerCode = "";
        String dealerDesc = "";
        String dealerId = "";
        String brandDealerId = "";
        String marque = "";
        String opType = "";
        Boolean OCWWorkshopSupervisorModeCheck = false;
        Integer onlineEVC = 0;
        // Default chunk size of 1,048,576, kept when the dealer's ChunkSize is zero or negative.
        Integer ChunkSize = 1 * 1024 * 1024;

        //Try to get the dealer results
        try{
            dealerCode = dealers[position].DealerCode;
            dealerDesc = dealers[position].Description;
            opType = dealers[position].OpType;
            dealerId = dealers[position].UID;
            marque = dealers[position].Marque;
            brandDealerId = dealers[position].BrandDealerId;
            OCWWorkshopSupervisorModeCheck = dealers[position].OCWWorkshopModeCheck;
            onlineEVC = dealers[position].OnlineEVC;
            if(dealers[position].ChunkSize > 0){
                ChunkSize = dealers[position].ChunkSize;
            }
        }catch(Exception e){
            // Any failure reading the dealer counts as no dealer selected
            dealerCode = "";
            dealerDesc = "";
        }

        //Validate that we have the dealer code
        if(dealerCode.equals("")){
            Toast.makeText(this,R.string.select_dealer_message,Toast.LENGTH_LONG).show();
            return;
        }

        //Validate that we have an opType
        if(opType == null){
            // A null opType means the dealer carries no operator type; the permissions message is
            // shown and nothing is saved.
            Toast.makeText(this,R.string.permissions,Toast.LENGTH_LONG).show();
            return;
        }

        // Set the file chunk size
        settings.putFileChunkSize(ChunkSize);
        // From here every value is written to settings before the operator type is checked, so the
        // values are stored even when the type turns out to be unrecognised.
        settings.putMediaDealerDetails(dealerId, marque);

        settings.putEmpType(opType);
        settings.putOCWWorkshopModeCheck(OCWWorkshopSupervisorModeCheck);
        settings.putOnlineEVC(onlineEVC);
        settings.putBrandDealerId(brandDealerId);
        // Read outside the try block; it is reached only when dealerCode was set, which means
        // dealers[position] was read without error.
        settings.putScripts(dealers[position].Scripts);

        SaveDealer(dealerCode,dealerDesc);

        // Routing by operator type: "E" opens the dashboard on tab 0, "A" or "C" opens the
        // controller dashboard, and any other value shows the permissions message without leaving
        // this screen.
        if(opType.equals("E")){
            settings.putDashboardTab(0);
            Intent intent = new Intent(SelectDealerActivity.this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else if(opType.equals("A") || opType.equals("C")){

            Intent intent = new Intent(SelectDealerActivity.this, ControllerDashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else{
            Toast.makeText(this,R.string.permissions,Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Stores the code twice, once with its description and once as the primary dealer code, which
     * NotesActivity shows in its toolbar.
     */
    public void SaveDealer(String dealerCode, String dealerDesc){
        settings.putDealerCodeAndName(dealerCode,dealerDesc);
        settings.putPrimaryDealerCode(dealerCode);
    }
}
