/*
 * A fragment screen that loads the signed-in technician's account from the server and shows their
 * status, statistics and current job clocking. It also offers one action button whose label
 * selects start work, clock off or finish work. onCreateView reads the shared GlobalSettings and
 * request header, then sends an async account request with this fragment as listener.
 * ReceiveUserAccount fills the views and attaches the account to the action button. Start and
 * finish work requests go out the same way, and their callbacks clear the screen and reload the
 * account. Clock off and a tap on the booking write values into GlobalSettings and then start
 * another activity.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.TechAccountListener;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;
import uk.co.wellelor.aftersalesv2.Model.UserAccount;

public class TechnicianAccountActivity extends Fragment implements TechAccountListener {
    View activityView;
    public static TechnicianAccountActivity newInstance() {
        return new TechnicianAccountActivity();
    }
    public static final String TAG = "TechnicianAccountActivity";
    /**
     * Static, so all instances of this fragment share it. It is set true when the view is created
     * and false when the view is destroyed.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG,false);
    private GlobalSettings settings;
    /**
     * Holds the dealer from the last successful account load. clearTechDetails resets it and
     * BookingClick stores it in settings.
     */
    public String BookingDealer = "";
    /**
     * Set only when the account shows the technician allocated to a job; otherwise it is 0.
     * BookingClick passes it on together with the job number.
     */
    public Integer UniqueBookingId = 0;

    /**
     * Null until setHeaderDetails runs. Every API call in this class sends it.
     */
    private UserRequest APIParams;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progresstech;
    private ProgressBar progressclocking;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityView = inflater.inflate(R.layout.activity_technician_account, container, false);
        mActivityState.setChangeState(TAG,true);



        // The action is chosen from the button's current label, not from a stored state.
        // ReceiveUserAccount and the send callbacks set that label.
        Button btnStart = activityView.findViewById(R.id.btnStartFinish);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btnFinish = activityView.findViewById(R.id.btnStartFinish);
                if (btnFinish.getText().equals(getString(R.string.start_work))) {

                    StartWork();
                } else if(btnFinish.getText().equals(getString(R.string.clock_off))){

                    // The tag is the UserAccount that ReceiveUserAccount attached, so clock off
                    // uses the data from the most recent load.
                    UserAccount ua = (UserAccount) v.getTag();
                    ClockOff(ua);
                }
                else {

                    // Any other label, including finish work, sends finish work. While a request
                    // is in flight the button is disabled, so its "sending" label is never
                    // clicked.
                    FinishWork();

                }
            }
        });
        Button btnUpdate = activityView.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeStatus();
            }
        });

        View imageBooking = activityView.findViewById(R.id.imgBookingLoad);
        imageBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingClick();
            }
        });

       progresstech =  activityView.findViewById(R.id.pbLoading_techdetails);
        progressclocking  = activityView.findViewById(R.id.pbLoading_clockingdetails);
        mSwipeRefreshLayout = activityView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh blanks the screen before reloading. The spinner stops either in
        // ReceiveUserAccount or in the offline branch of getTechDetails.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                clearTechDetails();
                getTechDetails();
            }
        });

        progresstech.setVisibility(View.VISIBLE);
        progressclocking.setVisibility(View.VISIBLE);
        // Must come before getTechDetails, because it sets settings and APIParams, which the
        // request and its callback both use.
        setHeaderDetails();
        getTechDetails();


        return activityView;
    }



    /**
     * settings is set in onCreateView, which Fragment calls before onResume. When the stored login
     * date no longer counts as logged in, the date is cleared and the login screen is opened.
     */
    @Override
    public void onResume() {
        Utilities u = new Utilities();
        boolean bLoggedIn = u.getLoggedIn(settings.getLoginDate());

        if (!bLoggedIn){
            settings.putLoginDate("");
            Intent newActivity = new Intent(getActivity(), LoginActivity.class);
            newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        mActivityState.setChangeState(TAG,false);

        super.onDestroyView();
    }

    /**
     * Initialises the two fields that every later call depends on: the shared settings instance
     * and the request header built from it.
     */
    public void setHeaderDetails(){
        // set up the request header
        this.settings = GlobalSettings.getInstance(getActivity().getApplicationContext());
        APIParams = settings.createUserRequestHeader();
    }

    public void getTechDetails(){

        // When online, the request runs asynchronously and its result arrives in
        // ReceiveUserAccount. When offline no callback will come, so the spinners and refresh
        // indicator are stopped here instead.
        if (Utilities.isDeviceOnline((getActivity().getApplicationContext()))) {

            APIClient api = new APIClient();
            APIClient.getUserAccount getUser = api.new getUserAccount();
            getUser.setOnResultsListener(this);
            getUser.execute(APIParams);
        } else {
            // no internet so set SwipeRefreshLayout to false
            progresstech.setVisibility(View.INVISIBLE);
            progressclocking.setVisibility(View.INVISIBLE);

            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity().getApplicationContext(),R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Blanks the displayed fields and hides the action button and statistics before a reload. The
     * clocking group and the authorised badge are left alone, because ReceiveUserAccount sets them
     * again.
     */
    public void clearTechDetails(){
        // old booking no longer needed
        BookingDealer = "";

        Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
        btn.setVisibility(View.INVISIBLE);

        RelativeLayout stats = (RelativeLayout) activityView.findViewById(R.id.grpStatistics);
        stats.setVisibility(View.GONE);

        TextView startedworkvalue = activityView.findViewById(R.id.started);
        startedworkvalue.setText("");

        //Statistics
        TextView opnumberval = (TextView) activityView.findViewById(R.id.opnum);
        opnumberval.setText("");
        TextView name = (TextView) activityView.findViewById(R.id.opname);
        name.setText("");

        TextView authorizedjobs = (TextView) activityView.findViewById(R.id.jobs);
        authorizedjobs.setText("");
        TextView avghours = (TextView) activityView.findViewById(R.id.hours);
        avghours.setText("");


        //CLOCKING STATS
        TextView booking = (TextView) activityView.findViewById(R.id.job);
        booking.setText("");
        TextView regvalue = (TextView) activityView.findViewById(R.id.regno);
        regvalue.setText("");
        TextView lineval = (TextView) activityView.findViewById(R.id.line);
        lineval.setText("");
        TextView status = (TextView) activityView.findViewById(R.id.status);
        status.setText("");
        TextView allowedval = (TextView) activityView.findViewById(R.id.allowed);
        allowedval.setText("");
        TextView clockedval = (TextView) activityView.findViewById(R.id.elapsed);
        clockedval.setText("");
        TextView remaining = (TextView) activityView.findViewById(R.id.remaining);
        remaining.setText("");

        // Reset so that a booking from a previous load is not passed on by BookingClick.
        UniqueBookingId = 0;
    }

    @Override
    public void ReceiveUserAccount(APIResponseResult<UserAccount> result){

        // The spinners and refresh indicator stop first, so every outcome ends the loading state,
        // including an error or a null value.
        progresstech.setVisibility(View.INVISIBLE);
        progressclocking.setVisibility(View.INVISIBLE);

        mSwipeRefreshLayout.setRefreshing(false);
        Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
        // An empty account is attached before the status check. A failed response therefore leaves
        // no stale account on the button for ClockOff.
        UserAccount emptyuser = new UserAccount();
        btn.setTag(emptyuser);

        if (!result.Status.equals(StatusCodes.success)){
            //show error
            Toast.makeText(getActivity(),result.Message, Toast.LENGTH_LONG).show();

        } else {
            // A successful response with no value returns here and leaves the views as they were,
            // which is blank after a refresh.
            if (result.Value == null) {return;}

            settings.putPDALabour(result.Value.PDALabour);

            settings.putPDAClocking(result.Value.PDAClocking);

            BookingDealer = result.Value.BookingDealer;
            btn.setTag(result.Value);

            RelativeLayout grpClocking  = activityView.findViewById(R.id.grpClocking);

            RelativeLayout iv_authorised = (RelativeLayout) activityView.findViewById(R.id.authorised);

            // The authorised badge is shown only when the flag is true; otherwise it takes no
            // space.
            if (result.Value.AuthorisedJobs == true){
                iv_authorised.setVisibility(View.VISIBLE);
            } else {
                iv_authorised.setVisibility(View.GONE);
            }
            TextView opnumberval = (TextView) activityView.findViewById(R.id.opnum);
            opnumberval.setText(String.valueOf(result.Value.OpNum));
            TextView name = (TextView) activityView.findViewById(R.id.opname);
            name.setText(result.Value.Name);


            TextView authorizedjobs = (TextView) activityView.findViewById(R.id.jobs);
            // A missing job count is replaced with 0, so the field shows "0" instead of "null".
            if (result.Value.AssignedJobs == null){ result.Value.AssignedJobs = 0;}
            authorizedjobs.setText(String.valueOf(result.Value.AssignedJobs));

            TextView avghours = (TextView) activityView.findViewById(R.id.hours);
            // The text form is compared so that both null and a value printing exactly as "0" show
            // the "not available" string. Any other value is shown with two decimals, for example
            // 7.5 becomes "7.50". The two fields below use the same test.
            if (String.valueOf(result.Value.TotalHours).equals("null") || String.valueOf(result.Value.TotalHours).equals("0")){
                avghours.setText(getString(R.string.na));
            } else {
                avghours.setText(String.format(Locale.getDefault(), "%.2f", result.Value.TotalHours));
            }

            TextView clockingeff = (TextView) activityView.findViewById(R.id.clockperc);
            if (String.valueOf(result.Value.ClockingEfficiencyPerc).equals("null") || String.valueOf(result.Value.ClockingEfficiencyPerc).equals("0")){
                clockingeff.setText(getString(R.string.na));
            } else {
                clockingeff.setText(result.Value.ClockingEfficiencyPerc + getString(R.string.percent));
            }

            TextView averageclocking = (TextView) activityView.findViewById(R.id.avgtime);
            if (String.valueOf(result.Value.InspectionTimeAvg).equals("null") || String.valueOf(result.Value.InspectionTimeAvg).equals("0")) {
                averageclocking.setText(getString(R.string.na));
            } else {
                averageclocking.setText(String.valueOf(result.Value.InspectionTimeAvg));
            }

            //CLOCKING STATS

            TextView startedworkvalue = (TextView) activityView.findViewById(R.id.started);

            TextView booking = (TextView) activityView.findViewById(R.id.job);
            TextView regvalue = (TextView) activityView.findViewById(R.id.regno);
            TextView lineval = (TextView) activityView.findViewById(R.id.line);
            TextView status = (TextView) activityView.findViewById(R.id.status);
            TextView allowedval = (TextView) activityView.findViewById(R.id.allowed);
            TextView clockedval = (TextView) activityView.findViewById(R.id.elapsed);
            TextView remaining = (TextView) activityView.findViewById(R.id.remaining);
            //CLOCKING
            RelativeLayout clockingDetails = (RelativeLayout) activityView.findViewById(R.id.clocking_details);
            // The panel is reset to grey on each load. It turns red further down only when the
            // remaining time is negative.
            clockingDetails.setBackgroundColor(ContextCompat.getColor(this.getActivity().getApplicationContext(),R.color.colorTransparentGrey));

            // The clocking group is hidden and its fields are reset, so only the allocated-to-job
            // branch fills them.
            grpClocking.setVisibility(View.GONE);

            status.setText(result.Value.Status);

            // Setting the job to "0" makes the JobNo > 0 check in BookingClick skip navigation
            // when no job is current.
            booking.setText("0");
            regvalue.setText("");
            lineval.setText("");
            clockedval.setText("");
            allowedval.setText("");
            remaining.setText("");
            UniqueBookingId = 0;
            Button btnupdate = (Button) activityView.findViewById(R.id.btnUpdate);
            btnupdate.setVisibility(View.GONE);
            Utilities Util = new Utilities();
            // The server status is compared with localised string resources, so it must match them
            // exactly. Off site offers start work, allocated to job offers clock off, and any
            // other status offers finish work plus the update button.
            if (result.Value.Status.equals(getString(R.string.off_site))){
                startedworkvalue.setText(R.string.na);
                // The start button appears only when the account allows PDA attendance.
                if (result.Value.PDAAttendance == true) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(getString(R.string.start_work));
                } else {
                    btn.setVisibility(View.GONE);
                }

            } else {
                //check clocking
                if (result.Value.Status.equals(getString(R.string.allocated_to_job))) {
                    // Visibility follows the PDA clocking flag, but the label is set to clock off
                    // either way.
                    if (result.Value.PDAClocking == true) {
                        btn.setVisibility(View.VISIBLE);
                    } else {
                        btn.setVisibility(View.GONE);
                    }
                    grpClocking.setVisibility(View.VISIBLE);

                    btn.setText(getString(R.string.clock_off));
                    // When getDate returns an empty string, the raw LastClockEntry text is shown.
                    // Otherwise the date and time are joined with " @ ".
                    String ShortDate = (Util.getDate(result.Value.LastClockEntry));
                    if (ShortDate.equals("")) {
                        ShortDate = result.Value.LastClockEntry;
                    } else {
                        ShortDate += " @ " + Util.getTime(result.Value.LastClockEntry);
                    }

                    startedworkvalue.setText(ShortDate);
                    booking.setText(result.Value.Booking);
                    // Used to pass to bookingmanagementactiv so it can load by unique
                    UniqueBookingId = result.Value.UniqueBookingId;
                    regvalue.setText(result.Value.RegNo);

                    String labItem = String.valueOf(result.Value.LabourLineNo);
                    if (result.Value.CurrentLine != null) {
                        labItem += " - " + result.Value.CurrentLine.RepairCodeId;
                    }
                    lineval.setText(labItem);
                    allowedval.setText(String.format(Locale.getDefault(), "%.2f", result.Value.Allowed));
                    Utilities Utl = new Utilities();
                    // The clocked field shows TotalTimeTaken exactly as it prints. The same text
                    // is parsed back into a double to work out the remaining time against Allowed.
                    String rawtime = result.Value.TotalTimeTaken.toString();
                    clockedval.setText(rawtime);
                    String timeRemaining = Utl.getTimeRemaining(result.Value.Allowed, Double.parseDouble(rawtime));
                    remaining.setText(timeRemaining);
                    // Any remaining-time text that contains a minus sign is treated as an overrun
                    // and turns the panel red.
                    if (timeRemaining.contains("-")) {
                        clockingDetails.setBackgroundColor(ContextCompat.getColor(this.getActivity().getApplicationContext(),R.color.colorTransparentRed));
                    }
                } else {
                    if (result.Value.PDAAttendance == true) {
                        btn.setVisibility(View.VISIBLE);
                        btn.setText(getString(R.string.finish_work));
                        btnupdate.setVisibility(View.VISIBLE);
                    } else {
                        btn.setVisibility(View.GONE);
                    }

                    // Same date formatting as for the clock entry, applied to the time work
                    // started.
                    String ShortDate = (Util.getDate(result.Value.StartedWork));
                    if (ShortDate.equals("")) {
                        ShortDate = result.Value.StartedWork;
                    } else {
                        ShortDate += " @ " + Util.getTime(result.Value.StartedWork);
                    }
                    startedworkvalue.setText(ShortDate);

                }
            }
            RelativeLayout grpStat  = activityView.findViewById(R.id.grpStatistics);
            // Visibility follows the account's ShowStatistics flag; when that flag is false the
            // group takes no space.
            if (result.Value.ShowStatistics == true){

                grpStat.setVisibility(View.VISIBLE);
            } else {
                grpStat.setVisibility(View.GONE);
            }

    }

    }


    /**
     * Booking must read as an integer, since parseInt is not guarded here. The labour details,
     * booking and registration are written to settings before ClockOffActivity starts.
     */
    public void ClockOff(UserAccount account){
        //  Here we make sure the global settings are set to what they should be for the book on into labour
        Integer BookingId = Integer.parseInt(String.valueOf(account.Booking));

        // The account may come without its current line (as ReceiveUserAccount allows); its details are then left empty.
        LabourHeader line = account.CurrentLine == null ? new LabourHeader() : account.CurrentLine;
        settings.putLabourDetails(account.LabourLineNo, line.RepairCodeId, line.Note1, account.Allowed, line.ClockedOn, Boolean.TRUE.equals(line.RegularWork), Boolean.TRUE.equals(line.AuthorityLabour), 0, true);
        settings.putBookingId(BookingId);
        settings.putRegNo(account.RegNo);

        //show clock off
        Intent newActivity = new Intent(getActivity(), ClockOffActivity.class);
        newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newActivity);

    }
    /**
     * Only opens the status change screen; this fragment sends no request of its own here.
     */
    public void ChangeStatus(){

        Intent newActivity = new Intent(getActivity(), ChangeTechStatusActivity.class);
        newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newActivity);

    }

    /**
     * Both buttons are disabled and the action button shows "sending" until ReceiveSendFinishWork
     * enables them again. When offline, only a toast is shown and the buttons stay as they are.
     */
    public void FinishWork(){
        if (Utilities.isDeviceOnline((getActivity().getApplicationContext()))) {

            // disable update while sending
            Button btnUpdate = (Button) activityView.findViewById(R.id.btnUpdate);
            btnUpdate.setEnabled(false);
            Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
            btn.setEnabled(false);
            btn.setText(getString(R.string.sending));
            APIClient api = new APIClient();
            APIClient.sendFinishWork fw = api.new sendFinishWork();
            fw.setOnResultsListener(this);
            fw.execute(APIParams);
        } else {
            // no internet

            Toast.makeText(getActivity().getApplicationContext(),R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The action button is disabled and shows "sending" until ReceiveSendStartWork enables it
     * again. The update button is hidden in the off-site state, so it is not touched here.
     */
    public void StartWork(){
        if (Utilities.isDeviceOnline((getActivity().getApplicationContext()))) {
            // change the session status
            Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
            btn.setEnabled(false);
            btn.setText(getString(R.string.sending));
            APIClient api = new APIClient();
            APIClient.sendStartWork sw = api.new sendStartWork();
            sw.setOnResultsListener(this);
            sw.execute(APIParams);
        } else {
            // no internet
            Toast.makeText(getActivity().getApplicationContext(),R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The job number is read back from the displayed text. "0" skips navigation, and blank text
     * (after clearTechDetails) makes parseInt throw, which shows an error toast instead.
     */
    public void BookingClick(){
        TextView jobval = activityView.findViewById(R.id.job);
        TextView regval = activityView.findViewById(R.id.regno);
        int JobNo = 0;
        try{
            JobNo = Integer.parseInt(jobval.getText().toString());

            if (JobNo > 0) {
                // The booking details are stored in settings before BookingManagementActivity
                // starts.
                settings.putBookingId(JobNo);
                settings.putCurrentBookingIDs(UniqueBookingId,JobNo);
                settings.putRegNo(String.valueOf(regval.getText()));
                settings.putBookingDealer(this.BookingDealer);

                // Both tab indexes are reset to the first tab.
                settings.putBookingTab(0);
                settings.putDashboardTab(0);

                Intent newActivity = new Intent(getActivity(), BookingManagementActivity.class);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newActivity);
            }}
        catch (NumberFormatException nfx){
            Toast.makeText(getActivity(), R.string.error_loading_booking, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Both outcomes enable the button again, show a toast, show the clocking spinner, then clear
     * and reload. The label set here is hidden by clearTechDetails and replaced once
     * ReceiveUserAccount runs.
     */
    @Override
    public void ReceiveSendStartWork(APIResponseResult<String> result) {
        Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
        btn.setEnabled(true);
        if (!result.Status.equals(StatusCodes.success)){
            Toast.makeText(getActivity(),R.string.start_work_error, Toast.LENGTH_LONG).show();
            btn.setText(getString(R.string.start_work));
            progressclocking.setVisibility(View.VISIBLE);

            // reload the details
            clearTechDetails();
            getTechDetails();
        } else {
            btn.setText(getString(R.string.finish_work));
            Toast.makeText(getActivity(),R.string.started_work, Toast.LENGTH_SHORT).show();
            progressclocking.setVisibility(View.VISIBLE);
            clearTechDetails();
            getTechDetails();
        }
    }

    /**
     * Mirrors ReceiveSendStartWork, and also enables the update button that FinishWork disabled.
     */
    @Override
    public void ReceiveSendFinishWork(APIResponseResult<String> result) {
        Button btn = (Button) activityView.findViewById(R.id.btnStartFinish);
        btn.setEnabled(true);
        Button btnUpdate = (Button) activityView.findViewById(R.id.btnUpdate);
        btnUpdate.setEnabled(true);

        if (!result.Status.equals(StatusCodes.success)){
            Toast.makeText(getActivity(),R.string.finish_work_error, Toast.LENGTH_LONG).show();
            btn.setText(getString(R.string.finish_work));

            progressclocking.setVisibility(View.VISIBLE);
            // reload the details
            clearTechDetails();
            getTechDetails();
        } else {
            btn.setText(getString(R.string.start_work));
            Toast.makeText(getActivity(),R.string.finished_work, Toast.LENGTH_SHORT).show();

            progressclocking.setVisibility(View.VISIBLE);
            clearTechDetails();
            getTechDetails();
        }
    }


}
