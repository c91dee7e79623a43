/*
 * Shows the write-up notes for the booking and labour line held in GlobalSettings, and lets the
 * user open one of their own notes for editing or start a new one. onCreate sets up the toolbar
 * and pull-to-refresh and builds the request parameters once. onResume and each swipe clear the
 * screen and call getWriteups, which runs an APIClient.getWriteups task with this activity as its
 * listener, so results arrive in ReceiveWriteups. The note to edit reaches EditTechNotesActivity
 * through GlobalSettings, not the intent: the clicked note's fields, or blank values for a new
 * note, are stored just before that screen starts.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.LabourLineDetailRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.WriteupListener;
import uk.co.wellelor.aftersalesv2.Model.WriteUpDetail;

public class TechNotesActivity extends BaseAppCompatActivity implements WriteupListener {

    private GlobalSettings settings;
    public static final String TAG = "WriteUpsActivity";
    /**
     * Static, so every instance shares it; onCreate marks this TAG active and onDestroy marks it
     * inactive.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progress;
    /**
     * Built once in onCreate, and the same object is passed to every fetch, whether from onResume
     * or a swipe.
     */
    private LabourLineDetailRequest APIParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_writeups);
        // Paired with the false set in onDestroy, so the tracker shows whether this screen exists.
        mActivityState.setChangeState(TAG, true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // Hide the default title
        ab.setDisplayShowTitleEnabled(false);
        //setting empty titles
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A swipe clears the rows and header, then refetches; the refresh spinner is stopped in
        // ReceiveWriteups or in the offline branch of getWriteups.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        clearWriteups();
                        getWriteups();
                    }
                }
        );

        settings = GlobalSettings.getInstance(getApplicationContext());

        TextView tview = (TextView)findViewById(R.id.toolbar_title);
        tview.setText(settings.getPrimaryDealerCode());
        tview = (TextView)findViewById(R.id.toolbar_version);
        tview.setText(settings.getDealerName());

        tview = (TextView)findViewById(R.id.writeup_details);
        tview.setText(R.string.tech_notes);

        progress = findViewById(R.id.pbLoading);

        // Must follow the settings assignment above, since settings is null until then.
        APIParams = settings.createLabourDetailHeader(false);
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

        // Only settings, dashboard and logout are handled here; any other item goes to the base
        // class.
        switch (id) {
            case R.id.settings:
                MenuSettings();
                return true;
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    protected void MenuDashboard ()
    {
        // Selects dashboard tab 0 before launching; CLEAR_TOP removes the activities above an
        // existing dashboard in the back stack.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut ()
    {
        // Only navigates to the login screen; unlike the expired-login path in onResume, the
        // stored login date is left as it is.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings()
    {
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {

        Utilities utility = new Utilities();

        // check logged in
        if (!utility.getLoggedIn(settings.getLoginDate()))
        {
            // Clearing the login date makes the check fail on later resumes too. Execution
            // continues after startActivity, so the fetch below still runs.
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Shown before each fetch and hidden when the result arrives or when the device is
        // offline.
        progress.setVisibility(View.VISIBLE);

        clearWriteups();
        getWriteups();

        super.onResume();
    }

    /**
     * Blanks the header fields, hides the add icon until a load succeeds again, and removes all
     * note rows.
     */
    public void clearWriteups()
    {
        TextView tv = (TextView)findViewById(R.id.bookingId);
        tv.setText("");
        tv = (TextView)findViewById(R.id.txtLine);
        tv.setText("");
        tv = (TextView)findViewById(R.id.txtRepairCode);
        tv.setText("");
        tv = (TextView)findViewById(R.id.txtNote1);
        tv.setText("");

        ImageView iv = (ImageView)findViewById(R.id.add_writeup);
        iv.setVisibility(View.INVISIBLE);

        // clear existing
        LinearLayout writeup_list = (LinearLayout)findViewById(R.id.writeupList);
        writeup_list.removeAllViews();
    }

    public void getWriteups()
    {
        // When offline, no request is sent; both loading indicators are stopped and a toast is
        // shown instead.
        if (Utilities.isDeviceOnline(this)) {
            // getWriteups is an inner class, so it is created through an APIClient instance; it
            // reports back through WriteupListener.ReceiveWriteups on this activity.
            APIClient.getWriteups getList = new APIClient().new getWriteups();
            getList.setOnResultsListener(this);
            getList.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            //offline
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveWriteups(APIResponseResult<WriteUpDetail[]> result)
    {
        // Both indicators stop first, whatever the outcome.
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // A success with a null Value returns early, leaving the screen cleared and the add icon
        // hidden. A failure toasts result.Message. An empty array still fills the header and shows
        // the add icon, but adds no rows.
        if (result.Status.equals(StatusCodes.success)) {
            if (result.Value == null)
                return;
        } else {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        // The header comes from GlobalSettings, not from the response.
        TextView tv = (TextView)findViewById(R.id.bookingId);
        tv.setText(String.valueOf(settings.getBookingId()));
        tv = (TextView)findViewById(R.id.txtLine);
        tv.setText(String.valueOf(settings.getLabLine()));
        tv = (TextView)findViewById(R.id.txtRepairCode);
        tv.setText(String.valueOf(settings.getLabCode()));
        tv = (TextView)findViewById(R.id.txtNote1);
        tv.setText(String.valueOf(settings.getLabDetails()));

        LinearLayout writeup_list = (LinearLayout)findViewById(R.id.writeupList);

        // clear existing
        writeup_list.removeAllViews();

        // data container
        for(int i=0; i<result.Value.length;i++) {

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            // One writeup_item view is inflated for each note and appended in array order.
            View writeup = inflater.inflate(R.layout.writeup_item, null);

            TextView title = (TextView) writeup.findViewById(R.id.writeup_date);
            TextView note = (TextView) writeup.findViewById(R.id.writeup_notes);
            LinearLayout navigate = (LinearLayout) writeup.findViewById(R.id.Navigate);
            // The row's tag holds its WriteUpDetail so the click handler can recover the note from
            // the clicked view.
            writeup.setTag(result.Value[i]);

            Utilities utilities = new Utilities();

            // format date and time
            String dt = utilities.getDate(result.Value[i].Updated);
            // If getDate returns an empty string, the raw Updated value is shown. Otherwise the
            // title becomes "<date> @ <time> - Name".
            String time =  (dt.equals("")) ? result.Value[i].Updated : dt + " @ " + utilities.getTime(result.Value[i].Updated);
            title.setText(time + " - " + result.Value[i].Name);

            String message = result.Value[i].Notes;
            // Clocking-log notes get the clocking_writeup text and " - " in front of their notes.
            if (result.Value[i].IsClockingLog)
                message = getString(R.string.clocking_writeup) + " - " +  message;

            note.setText(message);

            String user = settings.getApiUserName();
            String recorded_by = result.Value[i].EmpNo.toString();

            // A row is treated as the user's own when EmpNo, as a string, equals the API user
            // name. Own rows are green, show the navigate area and are clickable. Other rows are
            // grey, hide that area and get no click handler.
            if (recorded_by.equals(user)) {
                // own note: editable
                navigate.setVisibility(View.VISIBLE);
                LinearLayout cell = (LinearLayout) writeup.findViewById(R.id.details);
                cell.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGreen));

                writeup.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        WriteUpDetail note = (WriteUpDetail)view.getTag();
                        // These four values are what this screen hands to the edit screen; the
                        // intent carries no extras.
                        settings.putWriteupNote(note.Notes);
                        settings.putWriteupId(note.Id);
                        settings.putWriteupReadonly(note.ReadOnly);
                        settings.putIsClockingLog(note.IsClockingLog);
                        WriteupsClick(view);
                    }
                });
            }
            else {
                navigate.setVisibility(View.INVISIBLE);
                LinearLayout cell = (LinearLayout) writeup.findViewById(R.id.details);
                cell.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGrey));
            }

            // add writeup to whole list
            writeup_list.addView(writeup);
        }

        // show writeup icon
        ImageView iv = (ImageView)findViewById(R.id.add_writeup);
        // Reached only after a successful load with a non-null array, so adding a note is offered
        // only then.
        iv.setVisibility(View.VISIBLE);
    }
    public void CloseClick(View view)
    {
        finish();
    }

    public void EditWriteupsClick(View view) {
        // Blank note, id 0, not read-only and not a clocking log: these are the values stored
        // before opening the editor for a new note.
        settings.putWriteupNote("");
        settings.putWriteupId(0);
        settings.putWriteupReadonly(false);
        settings.putIsClockingLog(false);

        Intent intent = new Intent(this, EditTechNotesActivity.class);
        // Started from the view's context with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }


    /**
     * Expects the row click handler to have stored the chosen note's fields in settings already,
     * because this method stores nothing itself.
     */
    public void WriteupsClick(View view) {
        // edit writeups
        Intent intent = new Intent(this, EditTechNotesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }

}
