/*
 * Lets the user map an inspection item to one of the sections and sub-sections fetched from the
 * server; the item's current section and sub-section names come from settings. onCreate shows the
 * stored names and starts an asynchronous fetch, and ReceiveUnmappedData fills the section
 * spinner. Picking a section refills the sub-section spinner. saveClick turns the two selected
 * positions into a MappedRequest, and ReceiveMapData closes the screen on success or re-enables
 * the controls on failure. The UnmappedSections array is shared by the fetch callback, the
 * selection listener and saveClick, with index 0 left empty to match the "please select" entry at
 * spinner position 0.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.MappedRequest;
import uk.co.wellelor.aftersalesv2.API.UnmappedRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.UnmappedListener;
import uk.co.wellelor.aftersalesv2.Model.Mapped;
import uk.co.wellelor.aftersalesv2.Model.UnmappedData;
import uk.co.wellelor.aftersalesv2.Model.UnmappedSections;

public class InspectionUnmappedActivity extends BaseAppCompatActivity implements UnmappedListener {

    public static final String TAG = "InspectionUnmappedActivity";
    /**
     * Static tracker keyed by TAG, set true in onCreate and false in onDestroy, so it reflects
     * whether this screen currently exists.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    private GlobalSettings settings;
    private ProgressBar progress;
    /**
     * Filled only by a successful, non-empty fetch, at indexes 1..n; index 0 stays null. Example:
     * sections A and B give [null, A, B], while the spinner shows [Please select, A, B], so a
     * spinner position reads this array directly.
     */
    private UnmappedSections[] UnmappedSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unmapped_item);
        mActivityState.setChangeState(TAG, true);
        settings = GlobalSettings.getInstance(getApplicationContext());

        //toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        //set progress
        progress = (ProgressBar) findViewById(R.id.pbLoading);

        // displayData runs first and disables save; only ReceiveUnmappedData enables it, so
        // saveClick cannot read UnmappedSections before it is filled.
        displayData();
        getUnmappedData();
    }


    @Override
    protected void onResume() {
        //check if current login is still valid
        Utilities utils = new Utilities();

        // When the stored login date no longer counts as logged in, it is cleared and the login
        // screen is started with CLEAR_TOP, which closes activities above an existing login
        // activity in the task.
        if(!utils.getLoggedIn(settings.getLoginDate()))
        {
            settings.putLoginDate("");
            Intent login = new Intent(InspectionUnmappedActivity.this, LoginActivity.class);
            login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Marks this screen as gone in the shared tracker before the base class tears it down.
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId()) {
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard() {
        // Dashboard tab 0 is stored in settings before the dashboard is started with CLEAR_TOP.
        settings.putDashboardTab(0);
        Intent dashboard = new Intent(InspectionUnmappedActivity.this, DashboardActivity.class);
        dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashboard);
    }


    protected void MenuLogOut() {
        // Unlike the expired-login path in onResume, this does not clear the stored login date; it
        // only opens the login screen.
        Intent login = new Intent(InspectionUnmappedActivity.this, LoginActivity.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
    }

    protected void MenuSettings()
    {
        Intent settings = new Intent(InspectionUnmappedActivity.this, ViewSettingsActivity.class);
        startActivity(settings);
    }

    public void displayData(){
        // Save starts disabled, and the four text views show dealer name, dealer code and the
        // item's current section and sub-section names from settings.
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setEnabled(false);
        TextView tv  = (TextView)findViewById(R.id.toolbar_version);
        tv.setText(settings.getDealerName());
        tv  = (TextView)findViewById(R.id.toolbar_title);
        tv.setText(settings.getDealerCode());
        tv = (TextView)findViewById(R.id.txtUnmappedSection);
        tv.setText(settings.getISSectionName());
        tv = (TextView)findViewById(R.id.txtUnmappedSubSection);
        tv.setText(settings.getISSubSectionName());
    }

    public void getUnmappedData() {
        Spinner txtMappedSection = (Spinner)findViewById(R.id.txtMappedSection);
        Spinner txtMappedSubSection = (Spinner)findViewById(R.id.txtMappedSubSection);
        // Both spinners share one single-entry "loading" adapter until a successful response
        // replaces them.
        String[] items = new String[] {this.getString(R.string.loading)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, items);
        txtMappedSection.setAdapter(adapter);
        txtMappedSubSection.setAdapter(adapter);

        //create unmapped request
        UnmappedRequest request = settings.createUnmappedRequest();

        //check if device is online
        if (Utilities.isDeviceOnline(InspectionUnmappedActivity.this)) {
            //create new client
            APIClient.getUnmappedData unmapped = new APIClient().new getUnmappedData();
            // The activity registers itself as listener, so the result comes back through
            // ReceiveUnmappedData.
            unmapped.setOnResultsListener(this);
            unmapped.execute(request);
        }
        else {
            // Offline, no request is sent; the spinners keep "loading" and save stays disabled.
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveUnmappedData(APIResponseResult<UnmappedData> result) {
        // The progress bar is hidden for every outcome before the status is checked.
        progress.setVisibility(View.INVISIBLE);
        //check if request has come back ok
        if (result.Status.equals(StatusCodes.success)) {
            //set data
            Spinner txtMappedSection = (Spinner)findViewById(R.id.txtMappedSection);
            Spinner txtMappedSubSection = (Spinner)findViewById(R.id.txtMappedSubSection);
            String[] items = new String[] {this.getString(R.string.no_data)};

            //check to see if data is there
            if(result.Value == null || result.Value.Sections.length == 0)
            {
                ArrayAdapter<String> noSAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, items);
                txtMappedSection.setAdapter(noSAdapter);
                txtMappedSubSection.setAdapter(noSAdapter);

                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
                return;
            }

            //create mapped sections sub sections
            UnmappedSections = new UnmappedSections[result.Value.Sections.length + 1];
            //create string array
            String[] arrayData = new String[result.Value.Sections.length + 1];
            arrayData[0] = this.getString(R.string.please_select);
            for(int iLoop = 1; iLoop < result.Value.Sections.length + 1; iLoop++)
            {
                arrayData[iLoop] = result.Value.Sections[iLoop - 1].SectionName;
                UnmappedSections[iLoop] = result.Value.Sections[iLoop-1];
            }

            //populate spinner
            ArrayAdapter<String> sAdapter = new ArrayAdapter<>(this, R.layout.spinner_row_right, arrayData);
            txtMappedSection.setAdapter(sAdapter);
            txtMappedSection.setClickable(true);
            // The listener reads the UnmappedSections field when a selection happens, so it always
            // sees the latest fetched array.
            txtMappedSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    //ensure data is not null and not empty
                    if(UnmappedSections != null && UnmappedSections.length != 0) {
                        //check the postion to see if there is any sub-sections
                        ArrayAdapter<String> sAdapter;
                        // Position 0 has no section object, so it is checked before
                        // UnmappedSections[position] is read. A section with no sub-sections gets only
                        // the placeholder, which saveClick then rejects.
                        if(position == 0 || UnmappedSections[position].SubSections == null || UnmappedSections[position].SubSections.length == 0)
                        {
                            String[] arrayData = new String[]{ InspectionUnmappedActivity.this.getString(R.string.please_select)};
                            sAdapter = new ArrayAdapter<>(InspectionUnmappedActivity.this,
                                    R.layout.spinner_row_right, arrayData);
                        }
                        //set new adapter
                        else
                        {
                            //setup subsection data
                            String[] arrayData = new String[UnmappedSections[position].SubSections.length + 1];
                            arrayData[0] = InspectionUnmappedActivity.this.getString(R.string.please_select);
                            for(int iLoop = 1; iLoop < UnmappedSections[position].SubSections.length + 1; iLoop++)
                            {
                                arrayData[iLoop] = UnmappedSections[position].SubSections[iLoop - 1].SubSectionName;
                            }
                            //set new array
                            sAdapter = new ArrayAdapter<>(InspectionUnmappedActivity.this, R.layout.spinner_row_right, arrayData);
                        }

                        Spinner txtMappedSubSection = (Spinner)findViewById(R.id.txtMappedSubSection);
                        // Setting a new adapter moves the sub-section spinner back to position 0,
                        // so each change of section clears any earlier sub-section choice.
                        txtMappedSubSection.setAdapter(sAdapter);
                        txtMappedSubSection.setClickable(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            //enable button
            Button btnSave = (Button) findViewById(R.id.btnSave);
            // This is the only place save is enabled, and it is reached only after a non-empty
            // section list was loaded.
            btnSave.setEnabled(true);
        }
        else {
            // On failure the server's message is shown; the spinners keep "loading" and save stays
            // disabled.
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        }
    }

    public void saveClick(View view) {
        //get section and subsection
        Spinner txtMappedSection = (Spinner)findViewById(R.id.txtMappedSection);
        Spinner txtMappedSubSection = (Spinner)findViewById(R.id.txtMappedSubSection);
        // These are spinner positions, not ids; position 0 is the "please select" prompt in both
        // spinners.
        Integer section = txtMappedSection.getSelectedItemPosition();
        Integer subSection = txtMappedSubSection.getSelectedItemPosition();

        //check there is something selected
        if(section == 0 || subSection == 0)
        {
            Toast.makeText(this, R.string.select_mapping, Toast.LENGTH_SHORT).show();
            return;
        }

        //set progress
        progress.setVisibility(View.VISIBLE);
        // The controls are disabled while the request is in flight, so the selection cannot change
        // and save cannot be sent twice. The offline branch below or a failed ReceiveMapData
        // enables them again.
        txtMappedSection.setEnabled(false);
        txtMappedSubSection.setEnabled(false);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setEnabled(false);

        //create map data request
        MappedRequest request = new MappedRequest();
        request.APIHeader = settings.createApiHeader();
        request.Mapped = new Mapped();
        // The inspection id and the item id from settings identify the item being remapped.
        request.Mapped.InspectionId = settings.getInspectionId();
        request.Mapped.PreviousItemId = settings.getISItemID();
        // Example: section position 2 and sub-section position 1 send
        // UnmappedSections[2].SectionId and that section's SubSections[0].SubSectionId.
        request.Mapped.SectionId = UnmappedSections[section].SectionId;
        request.Mapped.SubSectionId = UnmappedSections[section].SubSections[subSection - 1].SubSectionId;

        //check if device is online
        if (Utilities.isDeviceOnline(this)) {
            //create new client
            APIClient.MapData mapData = new APIClient().new MapData();
            // The result comes back through ReceiveMapData.
            mapData.setOnResultsListener(this);
            mapData.execute(request);
        }
        else {
            // Offline, everything disabled above is enabled again so the user can retry once the
            // network returns.
            progress.setVisibility(View.INVISIBLE);
            txtMappedSection.setEnabled(true);
            txtMappedSubSection.setEnabled(true);
            btnSave.setEnabled(true);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveMapData(APIResponseResult<String> result) {
        //reset controls
        progress.setVisibility(View.INVISIBLE);
        //check if request has come back ok
        if (result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, R.string.item_mapped, Toast.LENGTH_SHORT).show();
            // On success the screen finishes and returns to the activity that started it.
            finish();
        }
        else {

            //show error
            Toast.makeText(this, R.string.error_mapping, Toast.LENGTH_LONG).show();
            Spinner txtMappedSection = (Spinner)findViewById(R.id.txtMappedSection);
            Spinner txtMappedSubSection = (Spinner)findViewById(R.id.txtMappedSubSection);

            txtMappedSection.setEnabled(true);
            txtMappedSubSection.setEnabled(true);
            Button btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setEnabled(true);
        }
    }
}
