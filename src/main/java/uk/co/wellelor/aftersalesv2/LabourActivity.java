/*
 * Shows the detail of one labour line for the current booking and refetches it from the API on
 * every resume and on each swipe-to-refresh. Each fetch first blanks the screen with
 * clearLabourLineDetail, then getLabourLineDetail starts an APIClient request that reports back
 * through ReceiveLabourLineDetail, which fills the views from the returned LabourHeader.
 * GlobalSettings is the shared state: dealer, booking, login and PDA clocking values are read from
 * it, and the line's details and write-up flags are written into it before the write-up, note,
 * clock-off and change-work screens are started. Views that launch a follow-up screen carry the
 * LabourHeader as their tag, and the click handlers cast it back.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;
import java.util.Objects;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.LabourLineDetailRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.LabourDetailListener;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;

public class LabourActivity extends BaseAppCompatActivity implements LabourDetailListener {

    public static final String TAG = "LabourActivity";
    /**
     * Static, so one tracker object is shared by every instance of this activity; the state for
     * TAG is set true in onCreate and false in onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private ProgressBar progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GlobalSettings settings;
    /**
     * Built once in onCreate and passed unchanged to every fetch, whether it comes from onResume
     * or from a swipe refresh.
     */
    private LabourLineDetailRequest APIParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_labour);

        mActivityState.setChangeState(TAG, true);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The visible title comes from the custom toolbar_title and toolbar_version views set
        // further down, so the built-in title and subtitle are blanked.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        mSwipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        // Clearing before fetching hides notes 2 to 6 and the clocking group, so nothing from the
        // previous load lingers when the new result lacks it. The progress bar is not shown here
        // because the refresh layout shows its own spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearLabourLineDetail();
                getLabourLineDetail();
            }
        });

        // onResume reads settings, and Android always runs onCreate before onResume, so this
        // assignment is in place before the first fetch.
        settings = GlobalSettings.getInstance(this.getApplicationContext());

        TextView txtToolbar = (TextView) findViewById(R.id.toolbar_title);
        txtToolbar.setText(settings.getPrimaryDealerCode());

        TextView txtVersion = (TextView) findViewById((R.id.toolbar_version));
        // The view with the version id shows the dealer name.
        txtVersion.setText(settings.getDealerName());

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        APIParams = settings.createLabourDetailHeader(false);
    }

    @Override
    public void onDestroy() {
        // Marked inactive before super.onDestroy so the tracker is updated even as the activity is
        // torn down.
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The booking search menu is reused here; only its dashboard, settings and logout items
        // are handled below.
        inflater.inflate(R.menu.booking_search_menu, menu);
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
                // Any other item falls through to the base class, which returns false when it does
                // not handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard() {
        // Dashboard tab 0 is stored before the launch. With CLEAR_TOP, if DashboardActivity is
        // already in the task, every activity above it, including this one, is finished.
        settings.putDashboardTab(0);

        Intent dash_activity = new Intent(this, DashboardActivity.class);
        dash_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dash_activity);
    }

    protected void MenuLogOut() {
        // Only navigates; unlike the expired-login path in onResume, the stored login date is not
        // cleared here.
        Intent login_activity = new Intent(this, LoginActivity.class);
        login_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login_activity);
    }

    protected void MenuSettings() {
        Intent settings_activity = new Intent(this, ViewSettingsActivity.class);
        startActivity(settings_activity);
    }

    @Override
    public void onResume() {
        Utilities util = new Utilities();
        Boolean logged_in = util.getLoggedIn(settings.getLoginDate());
        // After this redirect nothing is fetched.
        if (!logged_in) {
            // Blanking the stored login date means later checks treat the user as logged out until
            // a new login stores a date.
            settings.putLoginDate("");
            Intent login_activity = new Intent(this, LoginActivity.class);
            login_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login_activity);
            // super.onResume must still run on this early-return path, because Android throws
            // SuperNotCalledException if an override skips it.
            super.onResume();
            return;
        }

        // Hidden again either in ReceiveLabourLineDetail or in the offline branch of
        // getLabourLineDetail.
        progress.setVisibility(View.VISIBLE);

        clearLabourLineDetail();
        getLabourLineDetail();

        super.onResume();
    }

    /**
     * Blanks the fields. Note 1 is emptied but notes 2 to 6 and the clocking group are hidden,
     * because ReceiveLabourLineDetail shows them only when there is data for them. The write-up
     * and note lists are left alone; ReceiveLabourLineDetail empties them itself before refilling.
     */
    public void clearLabourLineDetail() {
        TextView txtLine = (TextView) findViewById(R.id.txtLine);
        txtLine.setText("");

        TextView txtRepairCode = (TextView) findViewById(R.id.txtRepairCode);
        txtRepairCode.setText("");

        TextView txtNote1 = (TextView) findViewById(R.id.txtNote1);
        txtNote1.setText("");
        TextView txtNote2 = (TextView) findViewById(R.id.txtNote2);
        txtNote2.setVisibility(View.GONE);
        TextView txtNote3 = (TextView) findViewById(R.id.txtNote3);
        txtNote3.setVisibility(View.GONE);
        TextView txtNote4 = (TextView) findViewById(R.id.txtNote4);
        txtNote4.setVisibility(View.GONE);
        TextView txtNote5 = (TextView) findViewById(R.id.txtNote5);
        txtNote5.setVisibility(View.GONE);
        TextView txtNote6 = (TextView) findViewById(R.id.txtNote6);
        txtNote6.setVisibility(View.GONE);

        TextView txtAllowed = (TextView) findViewById(R.id.txtAllowed);
        txtAllowed.setText("");

        TextView txtRemaining_time = (TextView) findViewById(R.id.txtRemaining_time);
        txtRemaining_time.setText("");

        TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtPrice.setText("");

        TextView txtLabourStatus = (TextView) findViewById(R.id.txtLabourStatus);
        txtLabourStatus.setText("");

        RelativeLayout grpClocking = (RelativeLayout) findViewById((R.id.grpClocking));
        grpClocking.setVisibility(View.GONE);

        // Resets the write-up state kept in settings to id 0, an empty note and editable.
        settings.putWriteupId(0);
        settings.putWriteupNote("");
        settings.putWriteupReadonly(false);
    }

    public void getLabourLineDetail() {
        TextView txtBookingId = (TextView) findViewById(R.id.bookingId);
        // The booking id is shown from settings before the online check, so it appears even when
        // no request is sent.
        txtBookingId.setText(String.valueOf(settings.getBookingId()));

        // When offline, no callback will arrive, so this branch must stop both spinners itself and
        // explain why with a toast.
        if (Utilities.isDeviceOnline(this)) {

            APIClient api = new APIClient();
            // The request type is an inner class of APIClient, so it is constructed through the
            // api instance. A new request object is made on each call, and this activity is its
            // results listener.
            APIClient.getLabourLineDetail getdata = api.new getLabourLineDetail();
            getdata.setOnResultsListener(this);
            getdata.execute(APIParams);
        } else {
          progress.setVisibility(View.INVISIBLE);
          mSwipeRefreshLayout.setRefreshing(false);
          Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both spinners stop first, whatever the outcome. On a non-success status only the message is
     * toasted and the fields stay blank. On success with a null Value, nothing is drawn and no
     * message is shown.
     */
    @Override
    public void ReceiveLabourLineDetail(APIResponseResult<LabourHeader> result) {
        // Update UI with the received data
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        if (result.Status.equals(StatusCodes.success)) {
            if (result.Value != null) {
                TextView triage_url = (TextView) findViewById(R.id.txtTriageURL);
                // A non-empty TriageURL stores the whole LabourHeader as the view's tag, which
                // LaunchTriageURL casts back to read the URL.
                if (!Objects.equals(result.Value.TriageURL, "")) {
                    triage_url.setTag(result.Value);
                } else {
                    triage_url.setText("");
                }

                TextView txtLine = (TextView) findViewById(R.id.txtLine);
                txtLine.setText(String.valueOf(result.Value.LineId));

                TextView txtRepairCode = (TextView) findViewById(R.id.txtRepairCode);
                txtRepairCode.setText(result.Value.RepairCodeId);

                TextView txtNote1 = (TextView) findViewById(R.id.txtNote1);
                txtNote1.setText(result.Value.Note1);
                // Note 1 is always written. Notes 2 to 6 are made visible only when their trimmed
                // text is non-empty; otherwise they stay hidden from clearLabourLineDetail.
                if (!result.Value.Note2.trim().equals("")) {
                    TextView txtNote2 = (TextView) findViewById(R.id.txtNote2);
                    txtNote2.setVisibility(View.VISIBLE);
                    txtNote2.setText(result.Value.Note2);
                }
                if (!result.Value.Note3.trim().equals("")) {
                    TextView txtNote3 = (TextView) findViewById(R.id.txtNote3);
                    txtNote3.setVisibility(View.VISIBLE);
                    txtNote3.setText(result.Value.Note3);
                }
                if (!result.Value.Note4.trim().equals("")) {
                    TextView txtNote4 = (TextView) findViewById(R.id.txtNote4);
                    txtNote4.setVisibility(View.VISIBLE);
                    txtNote4.setText(result.Value.Note4);
                }
                if (!result.Value.Note5.trim().equals("")) {
                    TextView txtNote5 = (TextView) findViewById(R.id.txtNote5);
                    txtNote5.setVisibility(View.VISIBLE);
                    txtNote5.setText(result.Value.Note5);
                }
                if (!result.Value.Note6.trim().equals("")) {
                    TextView txtNote6 = (TextView) findViewById(R.id.txtNote6);
                    txtNote6.setVisibility(View.VISIBLE);
                    txtNote6.setText(result.Value.Note6);
                }

                TextView txtAllowed = (TextView) findViewById(R.id.txtAllowed);
                // Fixed to two decimals in the device locale, e.g. Allowed 1.5 shows as "1.50", or
                // "1,50" in a locale that uses a decimal comma.
                txtAllowed.setText(String.format(Locale.getDefault(), "%.2f", result.Value.Allowed));

                TextView txtPrice = (TextView) findViewById(R.id.txtPrice);
                // Price is appended in its default string form after the currency string, unlike
                // Allowed, which is fixed to two decimals.
                txtPrice.setText(getString(R.string.currency) + result.Value.Price);

                TextView txtLabourStatus = (TextView) findViewById(R.id.txtLabourStatus);
                txtLabourStatus.setText(result.Value.ClockingStatus);

                boolean IsClockingLine = false;

                // The arguments are in the same order as in ClockOffClick and ChangeWorkClick, but
                // this call passes target time 0.0, an empty clocked-on value and IsClockingLine
                // (false) where those pass RegularWork. The same false is also stored through
                // putIsClockingLog.
                settings.putLabourDetails(
                        result.Value.getLineId(),
                        result.Value.getRepairCodeId(),
                        result.Value.getNote1(),
                        0.0,
                        "",
                        IsClockingLine,
                        result.Value.AuthorityLabour,
                        result.Value.CauseCureWriteUp,
                        result.Value.AllowLabourClocking);
                settings.putIsClockingLog(IsClockingLine);

                // The clocking group is shown only while the technician is clocked on; otherwise
                // it stays hidden from clearLabourLineDetail.
                if (result.Value.TechClockedOn) {
                    RelativeLayout grpClocking = (RelativeLayout) findViewById((R.id.grpClocking));
                    grpClocking.setVisibility(View.VISIBLE);

                    TextView txtTarget_time = (TextView) findViewById(R.id.txtTarget_time);
                    txtTarget_time.setText(String.format(Locale.getDefault(), "%.2f", result.Value.TargetTime));

                    TextView txtElapsed_time = (TextView) findViewById(R.id.txtElapsed_time);
                    Utilities util = new Utilities();
                    // TotalTimeTaken's string form is displayed and then parsed back with
                    // Double.parseDouble, so it must be numeric text or a NumberFormatException is
                    // thrown. For example, 1.25 shows as "1.25" and passes 1.25 to
                    // getTimeRemaining.
                    String elapsed = result.Value.TotalTimeTaken.toString();
                    txtElapsed_time.setText(elapsed);

                    TextView txtRemaining_time = (TextView) findViewById(R.id.txtRemaining_time);
                    String remaining = util.getTimeRemaining(result.Value.TargetTime, Double.parseDouble(elapsed));
                    txtRemaining_time.setText(remaining);

                    // Highlight the header when the job has overrun its target time
                    RelativeLayout remaining_time_header = (RelativeLayout) findViewById(R.id.remaining_time_header);
                    // An overrun is detected only by a minus sign in the text that
                    // getTimeRemaining returns.
                    if (remaining.contains("-")) {
                        remaining_time_header.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentRed));
                    } else {
                        // Transparent removes a red highlight left by an earlier load.
                        remaining_time_header.setBackgroundColor(Color.TRANSPARENT);
                    }

                    TextView txtWork_type = (TextView) findViewById(R.id.txtWork_type);
                    txtWork_type.setText(result.Value.WorkType);

                    // The PDA clocking setting decides whether the clock-off icon is shown.
                    Boolean isPDAClocking = settings.getPDAClocking();

                    ImageView clock_off = (ImageView) findViewById(R.id.clock_off);
                    Button btnClockChangeWork = (Button) findViewById(R.id.btnClockChangeWork);
                    // The LabourHeader is tagged onto the icon and the change-work button so that
                    // ClockOffClick and ChangeWorkClick can cast it back. The button's visibility
                    // is not changed here.
                    if (isPDAClocking) {
                        clock_off.setVisibility(View.VISIBLE);
                        clock_off.setTag(result.Value);

                        btnClockChangeWork.setTag(result.Value);
                    } else {
                        clock_off.setVisibility(View.GONE);
                    }
                }

                LinearLayout writeupList = (LinearLayout) findViewById(R.id.writeupList);
                // Emptied on every load so repeated refreshes do not stack items; at most one
                // item, the last write-up, is added.
                writeupList.removeAllViews();
                if (result.Value.HasWriteup && result.Value.LastWriteup!=null) {

                    View writeup_item = LayoutInflater.from(getApplicationContext()).inflate(R.layout.writeup_item, null);

                    TextView writeup_date = (TextView) writeup_item.findViewById(R.id.writeup_date);
                    TextView writeup_notes = (TextView) writeup_item.findViewById(R.id.writeup_notes);

                    LinearLayout Navigate = (LinearLayout) writeup_item.findViewById(R.id.Navigate);
                    Navigate.setVisibility(View.VISIBLE);

                    Utilities util = new Utilities();
                    // An empty date from getDate makes the raw Updated text appear as is;
                    // otherwise the text reads "<date> @ <time>". The author's name is appended in
                    // both cases.
                    String date = util.getDate(result.Value.LastWriteup.Updated);
                    if (date.equals("")) {
                        date = result.Value.LastWriteup.Updated;
                    } else {
                        date = date + " @ " + util.getTime(result.Value.LastWriteup.Updated);
                    }
                    date += " - " + result.Value.LastWriteup.Name;
                    writeup_date.setText(date);
                    writeup_notes.setText(result.Value.LastWriteup.Notes);

                    // Tapping the item opens the full write-ups screen.
                    writeup_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WriteupsClick(v);
                        }
                    });

                    writeupList.addView(writeup_item);
                }

                LinearLayout notesList = (LinearLayout) findViewById(R.id.notesList);
                // Emptied on every load; at most the last tech note is added, and its date is
                // built the same way as the write-up's.
                notesList.removeAllViews();

                if (result.Value.HasTechNotes && result.Value.LastTechNote!=null){

                    View technote_item = LayoutInflater.from(getApplicationContext()).inflate(R.layout.technote_item, null);

                    TextView technote_date = (TextView) technote_item.findViewById(R.id.technote_date);
                    TextView technote_notes = (TextView) technote_item.findViewById(R.id.technote_notes);

                    LinearLayout Navigate = (LinearLayout) technote_item.findViewById(R.id.Navigate);
                    Navigate.setVisibility(View.VISIBLE);

                    Utilities util = new Utilities();
                    String date = util.getDate(result.Value.LastTechNote.Updated);
                    if (date.equals("")) {
                        date = result.Value.LastTechNote.Updated;
                    } else {
                        date = date + " @ " + util.getTime(result.Value.LastTechNote.Updated);
                    }
                    date += " - " + result.Value.LastTechNote.Name;
                    technote_date.setText(date);
                    technote_notes.setText(result.Value.LastTechNote.Notes);

                    technote_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NotesClick(v);
                        }
                    });

                    notesList.addView(technote_item);
                }
            }
        } else{
            // The message from the API result is shown unchanged.
            Toast.makeText(this, result.Message, Toast.LENGTH_LONG).show();
        }
    }

    public void CloseClick(View view) {
        finish();
    }

    public void EditWriteupsClick(View view) {
        Intent edit_writeups_activity = new Intent(this, EditWriteUpsActivity.class);
        // The write-up, note, clock-off and change-work screens are all started with no extras,
        // only the NEW_TASK flag.
        edit_writeups_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(edit_writeups_activity);
    }

    public void WriteupsClick(View view) {
        Intent writeups_activity = new Intent(this, WriteUpsActivity.class);
        writeups_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(writeups_activity);
    }

    public void EditNotesClick(View view) {
        Intent edit_notes_activity = new Intent(this, EditTechNotesActivity.class);
        edit_notes_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(edit_notes_activity);
    }

    public void NotesClick(View view) {
        Intent notes_activity = new Intent(this, TechNotesActivity.class);
        notes_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(notes_activity);
    }

    public void ClockOffClick(View view) {
        // The tag is set only on the clock-off icon when PDA clocking is on; any other tag makes
        // the cast throw, and a missing tag makes the calls below fail on null.
        LabourHeader labour_detail = (LabourHeader) view.getTag();

        // Overwrites the values stored by ReceiveLabourLineDetail with the real target time,
        // clocked-on value and RegularWork before the clock-off screen starts.
        settings.putLabourDetails(
                labour_detail.getLineId(),
                labour_detail.getRepairCodeId(),
                labour_detail.getNote1(),
                labour_detail.TargetTime,
                labour_detail.getClockedOn(),
                labour_detail.RegularWork,
                labour_detail.AuthorityLabour,
                labour_detail.CauseCureWriteUp,
                labour_detail.AllowLabourClocking);

        Intent clock_off_activity = new Intent(this, ClockOffActivity.class);
        clock_off_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(clock_off_activity);
    }

    public void LaunchTriageURL(View view){
        // The tag is present only when ReceiveLabourLineDetail found a non-empty TriageURL.
        LabourHeader labour_detail = (LabourHeader) view.getTag();

        Intent webview_activity = new Intent(this, WebViewActivity.class);
        // The URL is passed as the "url" extra.
        webview_activity.putExtra("url", labour_detail.TriageURL);

        startActivity(webview_activity);
    }

    public void ChangeWorkClick(View view) {

        // The tag comes from btnClockChangeWork, which is set only when the technician is clocked
        // on and PDA clocking is enabled.
        LabourHeader labour_detail = (LabourHeader) view.getTag();
        settings.putLabourDetails(
                labour_detail.getLineId(),
                labour_detail.getRepairCodeId(),
                labour_detail.getNote1(),
                labour_detail.TargetTime,
                labour_detail.getClockedOn(),
                labour_detail.RegularWork,
                labour_detail.AuthorityLabour,
                labour_detail.CauseCureWriteUp,
                labour_detail.AllowLabourClocking);

        // Starts only after the line's details have been stored in settings above.
        Intent change_work_activity = new Intent(this, ClockChangeWorkActivity.class);
        change_work_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(change_work_activity);
    }
}
