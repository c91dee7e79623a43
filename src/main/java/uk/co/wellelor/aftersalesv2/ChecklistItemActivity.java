/*
 * Shows one checklist item of the current booking and lets the user record its outcome, reference
 * number and comments. onCreate first fills the form with placeholders and a disabled save button
 * through displayData. getData then requests the item and its possible outcomes, and
 * ReceiveChecklistOutcomes fills the form, unlocking it only if the item is not yet completed.
 * saveClick maps the spinner choice to an outcome id through checklistOutcomes and sends a
 * SaveChecklistDetailRequest. ReceiveSaveChecklistItem closes the screen once any reply arrives.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ChecklistItemRequest;
import uk.co.wellelor.aftersalesv2.API.SaveChecklistDetailRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ChecklistItemListeners;
import uk.co.wellelor.aftersalesv2.Model.ChecklistDetails;
import uk.co.wellelor.aftersalesv2.Model.ChecklistOutcome;
import uk.co.wellelor.aftersalesv2.Model.postChecklistDetail;

public class ChecklistItemActivity extends BaseAppCompatActivity implements ChecklistItemListeners {

    public static final String TAG = "ChecklistItemActivity";

    /**
     * Shared by every instance of this screen; marked true under TAG in onCreate and false in
     * onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private GlobalSettings settings;
    private ProgressBar progress;
    private ChecklistItemRequest APIParams;
    /**
     * Parallel to the spinner entries: index 0 matches the please-select prompt and stays null,
     * and index i holds the outcome shown at spinner position i. It remains null when the server
     * sends no outcomes.
     */
    private ChecklistOutcome[] checklistOutcomes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checklistitem);

        mActivityState.setChangeState(TAG, true);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());

        // Built once from settings; the item is loaded only from onCreate, not on each resume.
        APIParams = settings.createChecklistItemHeader();

        // Placeholders come first so the form stays locked until the reply arrives.
        this.displayData();

        this.getData();
    }

    @Override
    protected void onResume() {

        // Same login check as the list screen, but nothing is reloaded on resume.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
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
     * These menu exits navigate at once; the form is not saved before leaving.
     */
    protected void MenuDashboard(){
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut(){
        settings.putLoginDate("");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    protected void MenuSettings(){
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }


    /**
     * Resets every field to empty and the spinner to a single loading entry, with both the spinner
     * and the save button disabled.
     */
    public void displayData(){

        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setEnabled(false);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getDealerCode());

        TextView toolbar_version = (TextView) findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("");

        TextView id = (TextView) findViewById(R.id.bookingId);
        id.setText(String.valueOf(settings.getBookingId()));

        TextView txtComplete = (TextView) findViewById(R.id.txtComplete);
        txtComplete.setText("");

        EditText txtRefno = (EditText) findViewById(R.id.txtRefno);
        txtRefno.setText("");

        EditText txtComments = (EditText) findViewById(R.id.txtComments);
        txtComments.setText("");

        Spinner txtOutcome = (Spinner) findViewById(R.id.txtOutcome);
        String[] data = {getString(R.string.loading)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, data);
        txtOutcome.setAdapter(adapter);
        txtOutcome.setEnabled(false);

    }

    public void getData(){

        // Offline, nothing is requested and the placeholders stay until the screen is opened
        // again.
        if(Utilities.isDeviceOnline(ChecklistItemActivity.this)) {
                APIClient.getChecklistItem retDetails = new APIClient().new getChecklistItem();
                retDetails.setOnResultsListener(ChecklistItemActivity.this);
                retDetails.execute(APIParams);
        }else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles the reply to getData. On a non-success status only the server message is shown, and
     * the form stays locked as displayData left it.
     */
    @Override
    public void ReceiveChecklistOutcomes(APIResponseResult<ChecklistDetails> result) {

        progress.setVisibility(View.INVISIBLE);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(result.Value.checklistItem.Description);

        EditText txtRefno = (EditText) findViewById(R.id.txtRefno);
        txtRefno.setText(result.Value.checklistItem.RefNo);

        EditText txtComments = (EditText) findViewById(R.id.txtComments);
        txtComments.setText(result.Value.checklistItem.Comments);

        String[] outcomes;
        Spinner txtOutcome = (Spinner) findViewById(R.id.txtOutcome);
        Integer seloutcome=0;
        
        // With no outcomes, the spinner shows a single no-data entry at position 0, which
        // saveClick rejects.
        if(result.Value.checklistOutcomes==null || result.Value.checklistOutcomes.length==0){
                String[] data = {getString(R.string.no_data)};
                outcomes=data;
        }else{
                // Both arrays get one extra slot so position 0 can be the please-select prompt.
                // For example, 3 outcomes give arrays of 4; if the item's saved OutcomeId matches
                // the second outcome, seloutcome becomes 2 and the spinner opens on it.
                checklistOutcomes= new ChecklistOutcome[result.Value.checklistOutcomes.length+1];
                outcomes = new String[result.Value.checklistOutcomes.length+1];
                outcomes[0]=getString(R.string.please_select);

                for(int i=1; i<result.Value.checklistOutcomes.length+1; i++){
                    if(result.Value.checklistItem.OutcomeId!=null){
                        if(result.Value.checklistOutcomes[i-1].OutcomeId==result.Value.checklistItem.OutcomeId){
                            seloutcome=i;
                        }
                    }
                    outcomes[i]=result.Value.checklistOutcomes[i-1].Description;
                    checklistOutcomes[i] = new ChecklistOutcome();
                    checklistOutcomes[i].OutcomeId=result.Value.checklistOutcomes[i-1].OutcomeId;
                    checklistOutcomes[i].Description=result.Value.checklistOutcomes[i-1].Description;
                }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_right, outcomes);
        txtOutcome.setAdapter(adapter);
        // The false argument selects the entry without animation.
        txtOutcome.setSelection(seloutcome, false);

        TextView txtComplete = (TextView) findViewById(R.id.txtComplete);
        Button saveButton = (Button) findViewById(R.id.btnSave);

        Utilities utility = new Utilities();

        String formattedDate = utility.getDate(result.Value.checklistItem.Completed);
        // A real completion date makes the form read-only and shows the date, time and OpName. An
        // empty date or 01/01/1900 means incomplete, and editing and saving are enabled.
        if(!formattedDate.equals("") && !formattedDate.equals("01/01/1900")) {
            formattedDate = formattedDate + " @ " + utility.getTime(result.Value.checklistItem.Completed);

            txtComplete.setText(formattedDate + " - " + result.Value.checklistItem.OpName);
            saveButton.setEnabled(false);

            txtOutcome.setClickable(false);
            txtOutcome.setEnabled(false);
            txtComments.setEnabled(false);
            txtRefno.setEnabled(false);
        }else{
            txtComplete.setText(getString(R.string.incompleted));
            saveButton.setEnabled(true);

            txtOutcome.setClickable(true);
            txtOutcome.setEnabled(true);
            txtComments.setEnabled(true);
            txtRefno.setEnabled(true);
        }
        
        // Hides the keyboard so filling the text fields does not leave it open.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        
    }

    /**
     * Position 0 is the prompt or no-data entry and is rejected. Any other position is looked up
     * in checklistOutcomes; a failed lookup or an id of 0 gets the same select-outcome message.
     */
    public void saveClick(View view) {

        Spinner txtOutcome = (Spinner) findViewById(R.id.txtOutcome);
        Integer oId = txtOutcome.getSelectedItemPosition();
        Integer OutcomeId = 0;

        if(oId==0){
            Toast.makeText(this, R.string.select_outcome, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            OutcomeId= checklistOutcomes[oId].OutcomeId;
        } catch (Exception e) {
            OutcomeId = 0;
        }

        if(OutcomeId==0){
            Toast.makeText(this, R.string.select_outcome, Toast.LENGTH_SHORT).show();
            return;
        }

        progress.setVisibility(View.VISIBLE);

        EditText txtComments = (EditText) findViewById(R.id.txtComments);
        EditText txtRefno = (EditText) findViewById(R.id.txtRefno);
        Button saveButton = (Button) findViewById(R.id.btnSave);
        // Disabled while the request is out so a second tap cannot send it again; it is re-enabled
        // only on the offline path.
        saveButton.setEnabled(false);

        Utilities utility = new Utilities();
        SaveChecklistDetailRequest param = new SaveChecklistDetailRequest();
        param.APIHeader = settings.createApiHeader();
        param.ChecklistDetailHeader = new postChecklistDetail();
        param.ChecklistDetailHeader.UniqueBookingId=settings.getUniqueBookingID();
        param.ChecklistDetailHeader.CheckId=settings.getChecklistCheckID();
        // Opnum is the API user name read as a number, or 0 when that name is not numeric.
        Integer opnum=0;
        try {
            opnum= Integer.parseInt(String.valueOf(settings.getApiUserName()));
        } catch (NumberFormatException e) {

        }
        param.ChecklistDetailHeader.Opnum=opnum;
        // RefNo and Comments are sent as typed, so blank fields go as empty strings.
        param.ChecklistDetailHeader.RefNo = txtRefno.getText().toString();
        param.ChecklistDetailHeader.OutcomeId = OutcomeId;
        param.ChecklistDetailHeader.Comments = txtComments.getText().toString();


        if(Utilities.isDeviceOnline(ChecklistItemActivity.this)) {
                APIClient.saveChecklistDetail syncservice = new APIClient().new saveChecklistDetail();
                syncservice.setOnResultsListener(ChecklistItemActivity.this);
                syncservice.execute(param);
        }else {
            progress.setVisibility(View.INVISIBLE);
            saveButton.setEnabled(true);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the screen after any reply, success or not; the toast is the only sign of which it
     * was.
     */
    @Override
    public void ReceiveSaveChecklistItem(APIResponseResult<Boolean> result) {

        progress.setVisibility(View.INVISIBLE);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.details_saved, Toast.LENGTH_LONG).show();
        }

        finish();
    }

}
