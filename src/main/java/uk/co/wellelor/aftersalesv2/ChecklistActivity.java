/*
 * Shows the checklist for the booking held in settings, with its mileage readings and one row per
 * checklist item, and saves changed mileage before leaving. onResume clears the screen and calls
 * getChecklists, which sends APIParams and gets the reply in ReceiveChecklist; swipe-to-refresh
 * does the same. Every way out (back, dashboard, logout, tapping an item) first sets nextAction
 * and calls saveChecklist. saveChecklist either sends a SaveMileageRequest and continues in
 * ReceiveSaveChecklist, or, with nothing changed, goes straight to goAction. The Original* fields
 * keep the last loaded readings so saveChecklist can tell which edits are new.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ChecklistRequest;
import uk.co.wellelor.aftersalesv2.API.SaveMileageRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ChecklistListener;
import uk.co.wellelor.aftersalesv2.Model.Checklist;
import uk.co.wellelor.aftersalesv2.Model.ChecklistItem;
import uk.co.wellelor.aftersalesv2.Model.postMileage;

public class ChecklistActivity extends BaseAppCompatActivity implements ChecklistListener {

    public static final String TAG = "ChecklistActivity";

    /**
     * Shared by every instance of this screen; marked true under TAG in onCreate and false in
     * onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private GlobalSettings settings;
    private ProgressBar progress;
    private ChecklistRequest APIParams;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Readings from the last ReceiveChecklist, 0 when absent or unparseable, and zeroed by
     * clearChecklists. saveChecklist compares the in and out fields against them to decide whether
     * a save is needed.
     */
    private int OriginalMileageIn;
    private int OriginalMileageOut;
    private int OriginalMileageLatest;
    // The readings last sent by saveChecklist, stored in settings once the server accepts them.
    private Integer newMileageIn=0;
    private Integer newMileageOut=0;

    /**
     * Where to go once the mileage save finishes or is skipped: BACK, LOGOUT, DASHBOARD or
     * CHECKLIST, read by goAction. It starts empty, and goAction does nothing for that value.
     */
    private String nextAction="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checklist);

        mActivityState.setChangeState(TAG, true);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
        // A pull reloads from scratch: fields and rows are wiped first so the new reply does not
        // add rows beside the old ones.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        clearChecklists();
                        getChecklists();
                    }
                }
        );

        settings = GlobalSettings.getInstance(getApplicationContext());

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getPrimaryDealerCode());

        TextView toolbar_version = (TextView) findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        // Built once here and reused by every later getChecklists call.
        APIParams = settings.createChecklistHeader();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // If the stored login date no longer counts as logged in, the date is cleared and the
        // login screen is started; the reload below still runs.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        progress.setVisibility(View.VISIBLE);

        // Clearing first matters because ReceiveChecklist appends rows to checklistList, so a
        // second resume would otherwise show each item twice.
        clearChecklists();

        this.getChecklists();

        super.onResume();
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
        int id = item.getItemId();

        switch (id){
            case R.id.settings :
            {
                MenuSettings();
                return true;
            }
            case R.id.logout :
            {
                MenuLogOut();
                return true;
            }
            case R.id.dashboard :
            {
                MenuDashboard();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Menu exits go through saveChecklist so changed mileage is sent before leaving; goAction then
     * acts on nextAction.
     */
    protected void MenuDashboard(){
        nextAction = "DASHBOARD";
        saveChecklist();
    }

    protected void MenuLogOut(){
        nextAction = "LOGOUT";
        saveChecklist();
    }


    protected void MenuSettings(){
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Empties the booking labels, both editable mileage fields and the item rows, and zeroes the
     * Original* readings. The latest-mileage field is left as it is until ReceiveChecklist
     * overwrites it.
     */
    public void clearChecklists(){
        TextView bookingno = (TextView) findViewById(R.id.bookingno);
        TextView regno = (TextView) findViewById(R.id.regno);
        EditText txtMileageIn = (EditText) findViewById(R.id.txtMileageIn);
        EditText txtMileageOut = (EditText) findViewById(R.id.txtMileageOut);
        LinearLayout checklistList = (LinearLayout) findViewById(R.id.checklistList);

        bookingno.setText("");
        regno.setText("");
        txtMileageIn.setText("");
        txtMileageOut.setText("");

        checklistList.removeAllViews();

        OriginalMileageIn = 0;
        OriginalMileageOut = 0;
        OriginalMileageLatest = 0;

    }

    public void getChecklists(){


        TextView bookingno = (TextView) findViewById(R.id.bookingno);
        TextView regno = (TextView) findViewById(R.id.regno);

        // Booking number and registration come from settings straight away, before any server
        // reply.
        bookingno.setText(String.valueOf(settings.getBookingId()));
        regno.setText(settings.getRegNo());

        // Offline, both spinners are stopped and nothing is requested, so the screen stays empty
        // until a refresh or the next resume.
        if(Utilities.isDeviceOnline(ChecklistActivity.this)) {
            APIClient.getChecklist retServices = new APIClient().new getChecklist();
            retServices.setOnResultsListener(ChecklistActivity.this);
            retServices.execute(APIParams);
        }else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Handles the reply to getChecklists. A non-success status shows the server message, and a
     * null Value returns early; either way the screen stays as clearChecklists left it.
     */
    @Override
    public void ReceiveChecklist(APIResponseResult<Checklist> result) {
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        if (result.Value == null) {
            return;
        }

        EditText txtMileageIn = (EditText) findViewById(R.id.txtMileageIn);
        EditText txtMileageOut = (EditText) findViewById(R.id.txtMileageOut);
        EditText txtMileageLatest = (EditText) findViewById(R.id.txtMileageLatest);
        LinearLayout checklistList = (LinearLayout) findViewById(R.id.checklistList);

        try {
            // String.valueOf followed by parseInt accepts the value whatever its type; null or
            // non-numeric text gives 0, meaning no reading. For example, MileageIn 45210 fills the
            // field and locks it, while 0 leaves it empty and editable.
            OriginalMileageIn = Integer.parseInt(String.valueOf(result.Value.MileageIn));
        } catch (Exception e) {
            OriginalMileageIn = 0;
        }

        if (OriginalMileageIn == 0) {
            txtMileageIn.setText("");
            txtMileageIn.setEnabled(true);
        } else {
            txtMileageIn.setText(String.valueOf(OriginalMileageIn));
            txtMileageIn.setEnabled(false);
        }

        try {
            OriginalMileageOut = Integer.parseInt(String.valueOf(result.Value.MileageOut));
        } catch (Exception e) {
            OriginalMileageOut = 0;
        }

        // Unlike the in field, the out field's enabled state is not changed here.
        if (OriginalMileageOut == 0) {
            txtMileageOut.setText("");
        } else {
            txtMileageOut.setText(String.valueOf(OriginalMileageOut));
        }

        try {
            OriginalMileageLatest = Integer.parseInt(String.valueOf(result.Value.MileageLatest));
        } catch (Exception e) {
            OriginalMileageLatest = 0;
        }

        if (OriginalMileageLatest == 0) {
            txtMileageLatest.setText("");
        } else {
            txtMileageLatest.setText(String.valueOf(OriginalMileageLatest));
        }

        // Each item gets its own inflated row. The item object is stored as the row's tag so the
        // click handler can read its CheckId.
        for (int i = 0; i < result.Value.ChecklistItems.length; i++) {

            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.checklist_item, null);
            RelativeLayout checklist_details = (RelativeLayout) view.findViewById(R.id.checklist_details);

            TextView checklist_name = (TextView) view.findViewById(R.id.checklist_name);
            TextView checklist_completed = (TextView) view.findViewById(R.id.checklist_completed);

            view.setTag(result.Value.ChecklistItems[i]);

            checklist_name.setText(result.Value.ChecklistItems[i].Description);

            Utilities utility = new Utilities();
            String formattedDate = utility.getDate(result.Value.ChecklistItems[i].Completed);

            // An empty date or 01/01/1900 means not completed, and the row says so on green.
            // Otherwise the row shows the date, time and OpName on grey.
            if (!formattedDate.equals("") && !formattedDate.equals("01/01/1900")) {
                formattedDate = formattedDate + " @ " + utility.getTime(result.Value.ChecklistItems[i].Completed);

                checklist_completed.setText(getString(R.string.completed) + " " + formattedDate + " - " + result.Value.ChecklistItems[i].OpName);
                checklist_details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGrey));
            } else {
                checklist_completed.setText(getString(R.string.incompleted));
                checklist_details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGreen));
            }

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChecklistItem item = (ChecklistItem) v.getTag();
                    // The chosen CheckId goes into settings for the item screen. ChecklistClick
                    // then saves mileage before opening that screen.
                    settings.putChecklistCheckID(item.CheckId);
                    ChecklistClick();
                }
            });

            checklistList.addView(view);
        }

        // Drops focus from the mileage field and hides the keyboard, so a finished load does not
        // leave the on-screen keyboard up.
        txtMileageIn.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Decides whether the mileage fields hold a new reading, then either sends it or moves
     * straight on to nextAction. A field counts as changed only when it parses to a positive
     * number that differs from its loaded value; empty, non-numeric or 0 is ignored. For example,
     * with in 45210 and out 0 loaded, typing 45390 for out sets changes to true and sends in 45210
     * and out 45390.
     */
    public void saveChecklist(){

        Boolean changes = false;
        EditText txtMileageIn = (EditText) findViewById(R.id.txtMileageIn);
        EditText txtMileageOut = (EditText) findViewById(R.id.txtMileageOut);
        newMileageIn=0;
        newMileageOut=0;

        try {
            newMileageIn= Integer.parseInt(String.valueOf(txtMileageIn.getText()));
        } catch (NumberFormatException e) {
            newMileageIn= 0;

        }

        if(newMileageIn>0){
            if(newMileageIn!=OriginalMileageIn){
                changes=true;
            }
        }

        try {
            newMileageOut= Integer.parseInt(String.valueOf(txtMileageOut.getText()));
        } catch (NumberFormatException e) {
            newMileageOut=0;
        }

        if(newMileageOut>0){
            if(newMileageOut!=OriginalMileageOut){
                changes=true;
            }
        }

        if(changes==true){
            if(Utilities.isDeviceOnline(ChecklistActivity.this)) {
                progress.setVisibility(View.VISIBLE);
                SaveMileageRequest param = new SaveMileageRequest();
                param.MileageHeader = new postMileage();
                param.MileageHeader.UniqueBookingId=settings.getUniqueBookingID();
                // Opnum is the API user name read as a number; if that name is not numeric, the
                // request goes with 0.
                Integer opnum=0;
                try {
                    opnum= Integer.parseInt(String.valueOf(settings.getApiUserName()));
                } catch (NumberFormatException e) {

                }
                param.MileageHeader.Opnum=opnum;
                param.MileageHeader.MileageIn = newMileageIn;
                param.MileageHeader.MileageOut = newMileageOut;
                param.APIHeader = settings.createApiHeader();

                APIClient.saveMileage syncjobs = new APIClient().new saveMileage();
                syncjobs.setOnResultsListener(ChecklistActivity.this);
                syncjobs.execute(param);
            }else {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        }else{
            // Nothing new to save, so navigate at once.
            goAction();
        }

    }

    /**
     * Handles the reply to saveChecklist. Settings get the sent readings only on success, but
     * goAction runs either way, so a failed save still leaves the screen after showing its
     * message.
     */
    @Override
    public void ReceiveSaveChecklist(APIResponseResult<Boolean> result) {
        progress.setVisibility(View.INVISIBLE);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {
            settings.putMileageIn(newMileageIn);
            settings.putMileageOut(newMileageOut);
            Toast.makeText(this, R.string.details_saved, Toast.LENGTH_LONG).show();
        }

        goAction();
    }

    /**
     * Dispatches on nextAction. Any other value, including the initial empty string, does nothing.
     */
    public void goAction(){
        switch (nextAction){
            case "BACK" :
                goMenuBack();
                break;

            case "LOGOUT" :
                goMenuLogOut();
                break;

            case "DASHBOARD" :
                goMenuDashboard();
                break;

            case "CHECKLIST" :
                goChecklistClick();
                break;
        }
    }

    public void goMenuBack(){
        Intent intent = new Intent(this, BookingManagementActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task is brought
        // back, and the activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    public void goMenuLogOut(){
        // Clearing the login date is what makes the onResume login checks send the user to the
        // login screen.
        settings.putLoginDate("");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goMenuDashboard(){
        // Selects the dashboard's first tab before opening it.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Back does not close the screen directly: it saves changed mileage first, then goMenuBack
     * opens BookingManagementActivity.
     */
    @Override
    public void onBackPressed(){
        nextAction = "BACK";
        saveChecklist();

    }

    public void ChecklistClick(){
        nextAction = "CHECKLIST";
        saveChecklist();
    }

    /**
     * Opens the item screen for the CheckId that the row click stored in settings.
     */
    public void goChecklistClick(){
        Intent intent = new Intent(this, ChecklistItemActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
