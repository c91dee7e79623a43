/*
 * An Android screen for adding one labour line to the current booking. onCreate sets up the
 * toolbar, numeric filters and header text, then getData clears the form, puts a loading
 * placeholder in the repair-code spinner and asks the API client for the codes.
 * ReceiveAddLabourData fills the spinner and a matching repairCodes array and enables the add
 * button. Picking a code copies its notes, hours and price into the editable fields. addClick
 * checks those fields, builds a SaveLabourLineRequest and sends it, and ReceiveAddLabour shows the
 * server message and closes the screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.SaveLabourLineRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.AddLabourListener;
import uk.co.wellelor.aftersalesv2.Model.DecimalDigitsInputFilter;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;

public class AddLabourActivity extends BaseAppCompatActivity implements AddLabourListener {
    /**
     * TAG is a compile-time constant, so it is inlined and already has its value here even though
     * it is declared on the next line.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(AddLabourActivity.TAG , false);
    public static final String TAG = "AddLabourActivity";
    /**
     * Index 0 is always left null to match the "please select" entry, so a spinner position can be
     * used directly as an index here. The array stays null until a successful, non-empty load.
     */
    private LabourHeader[] repairCodes = null;
    private ProgressBar progress;
    /**
     * Built in onCreate and passed to the repair-code request in getData, so it must be set before
     * getData runs.
     */
    private UserRequest APIParams;

    private GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_labour);

        // Marks this screen as live in the shared tracker; onDestroy marks it as gone.
        mActivityState.setChangeState(TAG, true);

        settings = GlobalSettings.getInstance(getApplicationContext());

        Toolbar t = findViewById(R.id.toolbar);
        setSupportActionBar(t);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        t.setTitle("");
        t.setSubtitle("");

        progress = findViewById(R.id.pbLoading);

        EditText txtAllowed = findViewById(R.id.txtHours);
        // Hours and price each get their own decimal-digit filter, with a wider first limit for
        // price than for hours.
        txtAllowed.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3,2)});
        EditText txtPrice = findViewById(R.id.txtPrice);
        txtPrice.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(6,2)});

        displayData();
        // Must stay before getData, which sends this header with the repair-code request.
        APIParams = settings.createUserRequestHeader();

        getData();

    }

    @Override
    protected void onResume() {
        Utilities u = new Utilities();
        boolean loggedIn = u.getLoggedIn(settings.getLoginDate());
        if(!loggedIn) {
            settings.putLoginDate("");
            Intent intent = new Intent(AddLabourActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.booking_search_menu ,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case(R.id.dashboard):
                MenuDashboard();
                return true;
            case(R.id.settings):
                MenuSettings();
                return true;
            case(R.id.logout):
                MenuLogOut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resets the stored dashboard tab to the first one before opening the dashboard, so it opens
     * on that tab.
     */
    protected void MenuDashboard() {
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings() {
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The add button starts disabled and is enabled only in ReceiveAddLabourData once codes have
     * loaded. The toolbar shows the dealer code, dealer name and booking id from settings.
     */
    public void displayData() {
        Button btn = findViewById(R.id.btnAddLabour);
        btn.setEnabled(false);

        TextView dealcode = findViewById(R.id.toolbar_title);
        dealcode.setText(settings.getDealerCode());
        TextView dealname = findViewById(R.id.toolbar_version);
        dealname.setText(settings.getDealerName());
        TextView bookid = findViewById(R.id.bookingId);
        bookid.setText(String.valueOf(settings.getBookingId()));

    }

    /**
     * Resets every field to its default and shows a single loading entry in the spinner, then
     * starts the request without waiting for it. The result comes back through
     * ReceiveAddLabourData. When offline it only hides the progress bar and shows a toast, so the
     * add button stays disabled.
     */
    public void getData() {

        Spinner spinner;

        spinner = findViewById(R.id.txtLabCode);
        String[] result = new String[]{getString(R.string.loading)};
        EditText txtDetail = findViewById(R.id.txtDetails1); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtDetails2); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtDetails3); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtDetails4); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtDetails5); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtDetails6); txtDetail.setText("");
        txtDetail = findViewById(R.id.txtHours); txtDetail.setText("0.00");
        txtDetail = findViewById(R.id.txtPrice); txtDetail.setText("0.00");

        ArrayAdapter mSpinnerAdapter;

        mSpinnerAdapter=
                new ArrayAdapter(this, R.layout.spinner_row_right, result);

        spinner.setAdapter(mSpinnerAdapter);

        if (Utilities.isDeviceOnline(this)) {
            // The request type is an inner class, so it needs an APIClient instance to be created.
            // Registering this activity as listener routes the reply to ReceiveAddLabourData.
            APIClient.getAddLabourData getLabourData = new APIClient().new getAddLabourData();
            getLabourData.setOnResultsListener(this);
            getLabourData.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveAddLabourData(APIResponseResult <LabourHeader[]> results) {

        if (results.Status.equals(StatusCodes.success)) {

            Spinner spinner;

            spinner = findViewById(R.id.txtLabCode);

            if (results.Value != null && results.Value.length != 0) {

                // idx moves in step with the for-each loop, so idx-1 is always the index of the
                // current labourHeader in results.Value.
                int idx = 1;
                repairCodes = new LabourHeader[results.Value.length + 1];
                String[] result =new String[results.Value.length + 1];
                result[0] = getString(R.string.please_select);
                for(LabourHeader labourHeader : results.Value) {
                    result[idx] =  labourHeader.RepairCodeId + " - " +labourHeader.Note1;
                    // Each entry is a new LabourHeader with the listed fields copied across,
                    // rather than the server object itself.
                    repairCodes[idx] = new LabourHeader();
                    repairCodes[idx].RepairCodeId = results.Value[idx-1].RepairCodeId;
                    repairCodes[idx].Note1 = results.Value[idx-1].Note1;
                    repairCodes[idx].Note2 = results.Value[idx-1].Note2;
                    repairCodes[idx].Note3 = results.Value[idx-1].Note3;
                    repairCodes[idx].Note4 = results.Value[idx-1].Note4;
                    repairCodes[idx].Note5 = results.Value[idx-1].Note5;
                    repairCodes[idx].Note6 = results.Value[idx-1].Note6;
                    repairCodes[idx].Allowed = results.Value[idx-1].Allowed;
                    repairCodes[idx].Price = results.Value[idx-1].Price;
                    repairCodes[idx].WorkType = results.Value[idx-1].WorkType;
                    repairCodes[idx].Authorise = results.Value[idx-1].Authorise;
                    idx++;
                }

                // Position 0 clears the fields back to blanks and 0.00. Any other position fills
                // them from repairCodes[pos], so every note, Allowed and Price of a loaded code
                // must be non-null because toString is called on each.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                        EditText txtDetails1 = findViewById(R.id.txtDetails1);
                        EditText txtDetails2 = findViewById(R.id.txtDetails2);
                        EditText txtDetails3 = findViewById(R.id.txtDetails3);
                        EditText txtDetails4 = findViewById(R.id.txtDetails4);
                        EditText txtDetails5 = findViewById(R.id.txtDetails5);
                        EditText txtDetails6 = findViewById(R.id.txtDetails6);
                        EditText txtPrice = findViewById(R.id.txtPrice);
                        EditText txtHours = findViewById(R.id.txtHours);

                        if (pos > 0) {
                            txtDetails1.setText(repairCodes[pos].Note1.toString());
                            txtDetails2.setText(repairCodes[pos].Note2.toString());
                            txtDetails3.setText(repairCodes[pos].Note3.toString());
                            txtDetails4.setText(repairCodes[pos].Note4.toString());
                            txtDetails5.setText(repairCodes[pos].Note5.toString());
                            txtDetails6.setText(repairCodes[pos].Note6.toString());
                            txtHours.setText(repairCodes[pos].Allowed.toString());
                            txtPrice.setText(repairCodes[pos].Price.toString());
                        } else {
                            txtDetails1.setText("");
                            txtDetails2.setText("");
                            txtDetails3.setText("");
                            txtDetails4.setText("");
                            txtDetails5.setText("");
                            txtDetails6.setText("");
                            txtHours.setText("0.00");
                            txtPrice.setText("0.00");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });


                ArrayAdapter mSpinnerAdapter;

                mSpinnerAdapter =
                        new ArrayAdapter(this, R.layout.spinner_row_right, result);

                spinner.setAdapter(mSpinnerAdapter);
                // From here the spinner holds real codes, one row per entry in repairCodes.
                spinner.setClickable(true);

                Button btn = findViewById(R.id.btnAddLabour);
                // The button is enabled only on this branch; the empty-list and failure branches
                // leave it disabled.
                btn.setEnabled(true);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null, in which case a null window token is passed.
                imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // With no codes, the only spinner entry is the no-data text at position 0, which
                // addClick always rejects.
                String[] result = new String[] {
                        getString(R.string.no_data)
                };
                ArrayAdapter mSpinnerAdapter;

                mSpinnerAdapter=
                        new ArrayAdapter(this, R.layout.spinner_row_right, result);

                spinner.setAdapter(mSpinnerAdapter);
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
            }
        } else {
            // On a non-success status only the server message is shown. The spinner keeps its
            // loading placeholder and the button stays disabled.
            Toast.makeText(this, results.Message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in this order: a code is selected, its repair code can be read, hours are above
     * zero, price is not negative, and the first detail line is not empty. The first check that
     * fails shows its toast and returns before anything is sent.
     */
    public void addClick(View v) {

        Spinner txtLabCode = findViewById(R.id.txtLabCode);
        EditText txtDetails1 = findViewById(R.id.txtDetails1);
        EditText txtPrice = findViewById(R.id.txtPrice);
        EditText txtHours = findViewById(R.id.txtHours);


        Integer loc = txtLabCode.getSelectedItemPosition();
        // Position 0 is always the prompt or placeholder entry, never a real code.
        if (loc == 0) {
            Toast.makeText(this, R.string.select_lab_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // Z is used only if reading the work type throws, for example when repairCodes is null or
        // too short.
        String worktype = "Z";
        try {
            worktype = repairCodes[loc].WorkType;
        } catch (Exception e) {

        }
        // Unlike work type and authorise, a repair code that cannot be read stops the save.
        String repaircode = "";
        try {
            repaircode = repairCodes[loc].RepairCodeId;
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_lab_code, Toast.LENGTH_LONG).show();
            return;
        }
        Integer authorise = 0;
        try {
            authorise = repairCodes[loc].Authorise;
        } catch (Exception e) {
            authorise = 0;
        }

        // An empty field is reported below instead of being parsed
        double allowed = txtHours.getText().toString().length() == 0 ? 0 : Double.parseDouble(txtHours.getText().toString());
        // Hours must be strictly positive: "1.5" passes, while "0.00" and an empty field both show
        // the enter-allowed toast.
        if(txtHours.getText().toString().length() == 0 || allowed <= 0) {
            Toast.makeText(this, R.string.enter_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        double price = txtPrice.getText().toString().length() == 0 ? 0 : Double.parseDouble(txtPrice.getText().toString());
        // Price may be zero but not negative, so the default "0.00" passes.
        if(txtPrice.getText().toString().length() == 0 || price < 0) {
            Toast.makeText(this, R.string.enter_price, Toast.LENGTH_LONG).show();
            return;
        }

        if(txtDetails1.getText().toString().length() == 0) {
            Toast.makeText(this, R.string.error_details, Toast.LENGTH_LONG).show();
            return;
        }

        // The button is disabled before sending so the same line cannot be submitted twice while
        // the request runs.
        progress.setVisibility(View.VISIBLE);
        Button btn = findViewById(R.id.btnAddLabour);
        btn.setEnabled(false);

        EditText txtDetails2 = findViewById(R.id.txtDetails2);
        EditText txtDetails3 = findViewById(R.id.txtDetails3);
        EditText txtDetails4 = findViewById(R.id.txtDetails4);
        EditText txtDetails5 = findViewById(R.id.txtDetails5);
        EditText txtDetails6 = findViewById(R.id.txtDetails6);

        SaveLabourLineRequest labourLine = new SaveLabourLineRequest();

        labourLine.APIHeader = settings.createApiHeader();

        labourLine.LabourLine = new LabourHeader();
        labourLine.LabourLine.WorkType = worktype;
        labourLine.LabourLine.Authorise = authorise;
        labourLine.LabourLine.BookingId = String.valueOf(settings.getBookingId());
        labourLine.LabourLine.DealerId = settings.getDealerCode();
        labourLine.LabourLine.RepairCodeId = repaircode;
        // Price is sent as the text of the parsed double, so "12.50" becomes "12.5", while Allowed
        // is sent as a number.
        labourLine.LabourLine.Price = String.valueOf(price);
        labourLine.LabourLine.Allowed = allowed;
        labourLine.LabourLine.Note1 = txtDetails1.getText().toString();
        labourLine.LabourLine.Note2 = txtDetails2.getText().toString();
        labourLine.LabourLine.Note3 = txtDetails3.getText().toString();
        labourLine.LabourLine.Note4 = txtDetails4.getText().toString();
        labourLine.LabourLine.Note5 = txtDetails5.getText().toString();
        labourLine.LabourLine.Note6 = txtDetails6.getText().toString();

        if (Utilities.isDeviceOnline(this)) {
            APIClient.saveLabourLine saveData = new APIClient().new saveLabourLine();
            saveData.setOnResultsListener(this);
            saveData.execute(labourLine);
        } else {
            // When offline the progress bar is hidden and the button is enabled again, so the user
            // can retry with the same entries.
            progress.setVisibility(View.INVISIBLE);
            btn.setEnabled(true);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void ReceiveAddLabour(APIResponseResult <Boolean> results) {
        progress.setVisibility(View.INVISIBLE);
        Toast.makeText(this, results.Message, Toast.LENGTH_LONG).show();
        this.finish();

    }
}
