/*
 * Shows the notes for the booking held in settings: it fetches them through an asynchronous API
 * task and rebuilds a vertical list of inflated note cards when the result arrives. onCreate sets
 * up the toolbar and request header, shows the progress bar and starts the first fetch, and a
 * pull-to-refresh calls getNotes again. getNotes clears the list and starts the task.
 * ReceiveNotes, called back through NotesListener, hides both loading indicators and adds one card
 * per note. onResume sends the user to the login screen when the stored login date no longer
 * counts as logged in, and the menu leads to the dashboard, settings or logout.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ChecklistRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.NotesListener;
import uk.co.wellelor.aftersalesv2.Model.NoteItem;
import uk.co.wellelor.aftersalesv2.Model.ServiceHistory;

public class NotesActivity extends BaseAppCompatActivity implements NotesListener{

    public static final String TAG = "NotesActivity";
    /**
     * Shared by every instance of this screen; onCreate marks this tag true and onDestroy marks it
     * false.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private ProgressBar progress;
    private GlobalSettings settings;
    /**
     * Request header built once in onCreate and reused for every fetch, including refreshes.
     */
    private ChecklistRequest APIParams;

    View activityView = null;
    ArrayList<ServiceHistory> dataModels;
    ListView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        mActivityState.setChangeState(TAG,true);
        // the settings for the App.
        settings = GlobalSettings.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden so the custom toolbar text views below can show the primary
        // dealer code and the dealer name instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        ((TextView) findViewById(R.id.toolbar_title)).setText(settings.getPrimaryDealerCode());
        ((TextView) findViewById(R.id.toolbar_version)).setText(settings.getDealerName());

        APIParams = settings.createChecklistHeader();
        progress = ((ProgressBar) findViewById(R.id.pbLoading));

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pull-to-refresh reuses getNotes; the spinning indicator is stopped either in
        // ReceiveNotes or in the offline branch of getNotes.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotes();
            }
        });

        // The progress bar is shown only for the first load; refreshes rely on the swipe
        // indicator, since getNotes never makes the bar visible.
        progress.setVisibility(View.VISIBLE);
        getNotes();
    }

    @Override
    protected void onResume() {
        Utilities utils = new Utilities();
        // Runs before super.onResume: when the stored login date no longer counts as logged in, it
        // is blanked and the login screen is started with CLEAR_TOP, which removes any activities
        // above an existing login screen in the task.
        if(!utils.getLoggedIn(settings.getLoginDate())){
            //clear the login date
            settings.putLoginDate("");
            //Force return to login
            Intent intent = new Intent(NotesActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG,false);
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.dashboard:{
                MenuDashboard();
                return true;
            }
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

    protected void MenuDashboard(){
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Clears the stored login date, as the expired-login path in onResume does.
     */
    protected void MenuLogOut(){
        settings.putLoginDate("");
        Intent intent = new Intent(NotesActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings(){
        startActivity(new Intent(this, ViewSettingsActivity.class));
    }

    /**
     * Also rewrites the booking number label from settings on every call, so a refresh picks up
     * the current booking id.
     */
    public void getNotes() {
        ((TextView) findViewById(R.id.bookingno)).setText((String.valueOf(settings.getBookingId())));

        LinearLayout notesList = (LinearLayout)findViewById(R.id.notesList);
        // The list is emptied before the request, so when the device is offline or the call fails
        // the screen shows no notes rather than the previous ones.
        notesList.removeAllViews();

        if(Utilities.isDeviceOnline(NotesActivity.this)) {
            APIClient.getTechnicianNotes task = new APIClient().new getTechnicianNotes();
            // The result comes back through ReceiveNotes, because this activity is registered as
            // the task's listener.
            task.setOnResultsListener(this);
            task.execute(APIParams);
        }else{
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(NotesActivity.this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveNotes(APIResponseResult<NoteItem[]> result) {
        // Both loading indicators are cleared first, whatever the outcome, so neither keeps
        // spinning after an error.
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        if(result.Status.equals(StatusCodes.success)) {
            // A success with a null value leaves the list empty, as getNotes already cleared it.
            if(result.Value != null){
                LinearLayout notesList = (LinearLayout)findViewById(R.id.notesList);

                for (int i = 0; i < result.Value.length; i++) {
                    // Each note gets its own card, inflated from note_item without a parent and
                    // appended in the order the API returned the notes.
                    View noteView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.note_item, null);
                    RelativeLayout background = (RelativeLayout) noteView.findViewById(R.id.note_header);
                    TextView status = (TextView) noteView.findViewById(R.id.status);
                    TextView type = (TextView) noteView.findViewById(R.id.type);
                    TextView date = (TextView) noteView.findViewById(R.id.date);
                    TextView details = (TextView) noteView.findViewById(R.id.details);

                    status.setText("Status: " + result.Value[i].Status);
                    type.setText("Type: " + result.Value[i].Type);

                    Utilities utils = new Utilities();
                    // Created is split into a date and a time by Utilities, and the line reads
                    // "CreatedBy - date @ time".
                    String dateNote = utils.getDate(result.Value[i].Created) + " @ " + utils.getTime(result.Value[i].Created);
                    date.setText(result.Value[i].CreatedBy + " - " + dateNote);
                    details.setText(result.Value[i].Note);

                    // Header colour and text colour are chosen separately: "Active" gives a green
                    // header and any other status a grey one, while "Completed" greys the text and
                    // anything else keeps it black. A note with status "Pending" therefore gets a
                    // grey header with black text.
                    if (result.Value[i].Status.equals("Active")) {
                        background.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorTransparentGreen));
                    } else {
                        background.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentGrey));
                    }
                    if (result.Value[i].Status.equals("Completed")) {
                        status.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGreytext));
                        type.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGreytext));
                        date.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGreytext));
                        details.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGreytext));
                    } else {
                        status.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        type.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        date.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        details.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    }

                    notesList.addView(noteView);
                }
            }
        }else{
            // On failure the server's message is shown and the list stays empty.
            Toast.makeText(NotesActivity.this, result.Message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Layout click handler; finish closes this screen and returns to the previous one in the back
     * stack.
     */
    public void closeClick(View v) {
        finish();
    }
}
