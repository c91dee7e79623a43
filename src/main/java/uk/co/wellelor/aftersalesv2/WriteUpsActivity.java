/*
 * Lists the write-ups for the labour line whose booking, line number, repair code and details are
 * held in GlobalSettings, and lets the user open the editor on their own entries or on a blank
 * one. Loading happens in onResume rather than onCreate, so returning from the editor reloads the
 * list. Each load first clears the screen with clearWriteups, then getWriteups starts an
 * asynchronous APIClient task that answers through ReceiveWriteups. The choice is handed to
 * EditWriteUpsActivity through settings, not intent extras: the row click handler or
 * EditWriteupsClick writes the write-up fields before the editor starts.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class WriteUpsActivity extends BaseAppCompatActivity implements WriteupListener {
    public static final String TAG = "WriteUpsActivity";

    private GlobalSettings settings;
    private LabourLineDetailRequest APIParams;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progress;

    /**
     * Set to true in onCreate and back to false in onDestroy, so it holds true between creation
     * and destruction.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writeups);
        mActivityState.setChangeState(TAG, true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        // A pull clears the screen and reloads; the progress bar is not shown for it, because the
        // swipe indicator covers the wait.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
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

        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(settings.getPrimaryDealerCode());
        TextView version = (TextView)findViewById(R.id.toolbar_version);
        version.setText(settings.getDealerName());
        progress = findViewById(R.id.pbLoading);
        // Built once and reused by every load, whether from onResume or from a refresh.
        APIParams = settings.createLabourDetailHeader(true);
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
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings(){
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    /*** Activity Callbacks ***/

    @Override
    public void onResume() {
        Utilities util = new Utilities();
        // When login has lapsed, the login date is blanked, LoginActivity is opened and the method
        // returns early so no request is sent; super.onResume is still called on that path, as
        // Android requires.
        Boolean LoginOk = util.getLoggedIn(settings.getLoginDate());
        if (!LoginOk) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onResume();
            return;
        }

        // The spinner is shown only for loads started here.
        progress.setVisibility(View.VISIBLE);
        clearWriteups();
        getWriteups();

        super.onResume();
    }

    public void clearWriteups() {
        // Blanks the header fields, hides the add button and removes all rows, so nothing from an
        // earlier load stays visible while the new request runs or if it fails.
        TextView bookingNo = findViewById(R.id.bookingId);
        bookingNo.setText("");

        TextView lineNo = findViewById(R.id.txtLine);
        lineNo.setText("");

        TextView labCode = findViewById(R.id.txtRepairCode);
        labCode.setText("");

        TextView txtNote = findViewById(R.id.txtNote1);
        txtNote.setText("");

        ImageView add = findViewById(R.id.add_writeup);
        add.setVisibility(View.INVISIBLE);

        LinearLayout writeupList = findViewById(R.id.writeupList);
        writeupList.removeAllViews();
    }

    public void getWriteups() {
        // Offline, no callback will come, so both loading indicators are stopped here.
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getWriteups apiClient = new APIClient().new getWriteups();
            apiClient.setOnResultsListener(this);
            apiClient.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveWriteups(APIResponseResult<WriteUpDetail[]> result) {
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // On failure the screen stays as clearWriteups left it, with the add button hidden.
        if (! result.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
            return;
        }
        // If value array is not null there are results for display
        if (result.Value == null) {
        return;
        }
        TextView bookingNo = findViewById(R.id.bookingId);
        // These header fields come from settings rather than from the response, so they show
        // whatever labour line is stored there.
        bookingNo.setText(String.valueOf(settings.getBookingId()));

        TextView lineNo = findViewById(R.id.txtLine);
        lineNo.setText(String.valueOf(settings.getLabLine()));

        TextView labCode = findViewById(R.id.txtRepairCode);
        labCode.setText(String.valueOf(settings.getLabCode()));

        TextView txtNote = findViewById(R.id.txtNote1);
        txtNote.setText(String.valueOf(settings.getLabDetails()));

        LinearLayout writeupList = findViewById(R.id.writeupList);
        // Cleared again so that if two loads overlap, the later response replaces the rows instead
        // of adding to them.
        writeupList.removeAllViews();

        // Displaying the results
        for (int i = 0; i < result.Value.length; i++) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.writeup_item,null);
            TextView txtDate = view.findViewById(R.id.writeup_date);
            TextView txtNotes = view.findViewById(R.id.writeup_notes);
            Utilities util = new Utilities();
            LinearLayout navigate = view.findViewById(R.id.Navigate);
            // Each row carries its WriteUpDetail as a tag, so the click handler can read the
            // write-up of the tapped row.
            view.setTag(result.Value[i]);
            
            // When getDate returns an empty string, the raw Updated text is shown. Otherwise the
            // date and getTime's time are joined, so date D, time T and Name N give "D @ T - N".
            String date = util.getDate(result.Value[i].Updated);
            if (date.equals("")) date = result.Value[i].Updated;
            else date += " @ " + util.getTime(result.Value[i].Updated);
            String when = date + " - " + result.Value[i].Name;
            txtDate.setText(when);
            txtNotes.setText(result.Value[i].Notes);
            
            String apiUserName = settings.getApiUserName();
            // Only write-ups whose employee number, as text, equals the API user name get a
            // visible Navigate area, a green background and a click handler. Other rows are grey,
            // their Navigate area is invisible and tapping them does nothing.
            if (result.Value[i].EmpNo.toString().equals(apiUserName)) {
                navigate.setVisibility(View.VISIBLE);
                LinearLayout details = view.findViewById(R.id.details);
                details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGreen));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WriteUpDetail detail = (WriteUpDetail) v.getTag();
                        // The tapped write-up's note, id, read-only flag and clocking-log flag are
                        // stored in settings before the editor opens, because WriteupsClick passes
                        // nothing itself.
                        settings.putWriteupNote(detail.Notes);
                        settings.putWriteupId(detail.Id);
                        settings.putWriteupReadonly(detail.ReadOnly);
                        settings.putIsClockingLog(detail.IsClockingLog);
                        WriteupsClick(v);
                    }
                });

            } else {
                navigate.setVisibility(View.INVISIBLE);
                LinearLayout details = view.findViewById(R.id.details);
                details.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGrey));
            }

            writeupList.addView(view);

        }
        ImageView add = findViewById(R.id.add_writeup);
        // The add button appears only after a successful result with a non-null array, including
        // an empty one.
        add.setVisibility(View.VISIBLE);
    }

    public void CloseClick(View view) {
        // end activity
        this.finish();
    }

    public void EditWriteupsClick(View view) {
        // Writes a blank note, id 0 and both flags false into the shared write-up fields, so
        // values stored by an earlier row tap are not carried into this launch.
        settings.putWriteupNote("");
        settings.putWriteupId(0);
        settings.putWriteupReadonly(false);
        settings.putIsClockingLog(false);

        Intent intent = new Intent(this, EditWriteUpsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }

    public void WriteupsClick(View view) {
        // Relies on settings already holding the chosen write-up; the intent carries no data and
        // is started from the tapped view's context with NEW_TASK.
        Intent intent = new Intent(this, EditWriteUpsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }


}
