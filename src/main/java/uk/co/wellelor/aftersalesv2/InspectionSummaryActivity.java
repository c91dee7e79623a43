/*
 * Fragment that lists a vehicle booking's inspections and lets the user open one or create a new
 * one. On view creation it resets the screen to a loading state and starts an asynchronous summary
 * request through APIClient, which reports back to ReceiveInspectionSummary through the
 * InspectionSummaryListener interface. That callback fills the inspection type spinner, keeping
 * the inspectionTypes array aligned with it, and appends one row per open and previous inspection.
 * Tapping a row, or a successful create reported to ReceiveCreateInspection, stores the inspection
 * id, booking and read-only flag in GlobalSettings and starts InspectionActivity. onResume sends
 * the user to LoginActivity when the stored login has lapsed.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.CreateInspectionHeaderRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionSummaryRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionSummaryListener;
import uk.co.wellelor.aftersalesv2.Model.CheckTypes;
import uk.co.wellelor.aftersalesv2.Model.CreateInspection;
import uk.co.wellelor.aftersalesv2.Model.InspectionSummary;
import uk.co.wellelor.aftersalesv2.Model.InspectionSummaryItem;

public class InspectionSummaryActivity extends Fragment implements InspectionSummaryListener {

    public static final String TAG = "InspectionSummaryActivity";
    /**
     * Shared by every instance of this fragment; set true when the view is created and false when
     * it is destroyed.
     */
    static ActivityStateTracker mActivityState  = ActivityStateTracker.getInstance(TAG, false);
    View activityView;
    private GlobalSettings settings;
    private String regno = "";
    /**
     * Built once in onCreateView and reused unchanged for the initial load and every swipe
     * refresh.
     */
    private InspectionSummaryRequest APIParams;
    private ProgressBar progress;
    /**
     * Slots line up with spinner positions: slot 0 stays null under the "please select" entry. The
     * array stays null until a summary with at least one check type arrives.
     */
    private CheckTypes[] inspectionTypes = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static InspectionSummaryActivity newInstance() {
        InspectionSummaryActivity fragment = new InspectionSummaryActivity();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activityView = inflater.inflate(R.layout.inspection_summary, container, false);

        // Paired with the false state set in onDestroyView.
        mActivityState.setChangeState(TAG, true);

        settings = GlobalSettings.getInstance(getActivity().getApplicationContext());
        APIParams = settings.createInspectionSummaryRequestHeader();
        progress = (ProgressBar) activityView.findViewById(R.id.pbLoading);

        // Lookup the swipe container view
        mSwipeRefreshLayout = (SwipeRefreshLayout) activityView.findViewById(R.id.swiperefresh);
        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing must come first because addInspectionDetails only appends rows,
                        // so a refresh without it would list every inspection twice.
                        clearInspectionSummary();
                        getInspectionSummary();
                    }
                });

        Button btnCreateInspection = (Button) activityView.findViewById(R.id.btnCreateInspection);
        btnCreateInspection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createInspection();
            }
        });

        // The progress bar covers only this first load, since a swipe refresh shows its own
        // indicator; ReceiveInspectionSummary or the offline branch of getInspectionSummary hides
        // both.
        progress.setVisibility(View.VISIBLE);
        clearInspectionSummary();
        getInspectionSummary();
        return activityView;
    }

    @Override
    public void onResume() {
        Utilities util = new Utilities();
        // if not logged in then redirect to authorisation screen
        if(!util.getLoggedIn(settings.getLoginDate())){
            // The stored login date is blanked before the redirect so the lapsed session is not
            // reused, and CLEAR_TOP drops activities above the login screen.
            settings.putLoginDate("");
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroyView();
    }

    public void getInspectionSummary() {

        // When offline both indicators are stopped and no request is sent, so the screen stays in
        // the cleared loading state until the next refresh.
        if(!Utilities.isDeviceOnline(getActivity().getApplicationContext())) {
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity().getApplicationContext(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            return;
        }

        APIClient apiClient = new APIClient();
        // An inner-class task bound to apiClient; it delivers its result to this fragment's
        // ReceiveInspectionSummary through the listener set next.
        APIClient.getInspectionSummary mInspectionSummary = apiClient.new getInspectionSummary();
        mInspectionSummary.setOnResultsListener(this);
        mInspectionSummary.execute(APIParams);
    }

    /**
     * Puts the screen back to a loading state: blank booking id, a single "loading" spinner entry,
     * a disabled create button and no inspection rows. Because the button stays disabled until
     * check types arrive, createInspection cannot run against stale types.
     */
    public void clearInspectionSummary(){
         // reset as new page - set to loading to show there is data coming back
        TextView bookingId = (TextView) activityView.findViewById(R.id.bookingId);
        bookingId.setText("");
        Spinner inspectionType = (Spinner) activityView.findViewById(R.id.txtInspectionType);
        String[] items = new String[] {getString(R.string.loading)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.spinner_row, items);
        inspectionType.setAdapter(adapter);
        Button btnStart = (Button) activityView.findViewById(R.id.btnCreateInspection);
        btnStart.setEnabled(false);
        final LinearLayout myLayout = (LinearLayout) activityView.findViewById(R.id.inspectionList);
        myLayout.removeAllViews();
    }

    @Override
    public void ReceiveInspectionSummary(APIResponseResult<InspectionSummary> inspectionSummary) {
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // Both indicators are hidden before this check so they stop on failure too. A failed
        // status shows the server message and leaves the cleared screen as it is.
        if(!inspectionSummary.Status.equals(StatusCodes.success)) {
            Toast.makeText(getActivity(), inspectionSummary.Message, Toast.LENGTH_LONG).show();
            return;
        }


        if (inspectionSummary.Value != null) {
            // Copies the current booking id into the booking id setting. That value is shown below
            // and compared against each open inspection in addInspectionDetails.
            settings.putBookingId(settings.getCurrentBookingId()); // set the calling booking to be the current booking

            TextView bookingid = (TextView) activityView.findViewById(R.id.bookingId);
            bookingid.setText(String.valueOf(settings.getBookingId()));

            Spinner inspectionType = (Spinner) activityView.findViewById(R.id.txtInspectionType);

            // populate inspection type list
            if((inspectionSummary.Value != null) && (inspectionSummary.Value.CheckTypes.length != 0)) {
                // Both arrays get one extra slot for the prompt. For example, three check types
                // give four spinner items, the prompt plus three names, and inspectionTypes[1..3]
                // hold copies of CheckTypes[0..2], so spinner position 2 maps to CheckTypes[1].Id.
                inspectionTypes  = new CheckTypes[inspectionSummary.Value.CheckTypes.length + 1];
                String[] items = new String[inspectionSummary.Value.CheckTypes.length + 1];
                items[0] = getString(R.string.please_select);
                for(int i = 1; i < inspectionSummary.Value.CheckTypes.length + 1; i++) {
                    items[i] = inspectionSummary.Value.CheckTypes[i-1].Name;
                    inspectionTypes[i] = new CheckTypes();
                    inspectionTypes[i].Id = inspectionSummary.Value.CheckTypes[i-1].Id;
                    inspectionTypes[i].Name = inspectionSummary.Value.CheckTypes[i-1].Name;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                        R.layout.spinner_row, items);
                inspectionType.setAdapter(adapter);
                inspectionType.setClickable(true);
                Button btnStart = (Button) activityView.findViewById(R.id.btnCreateInspection);
                btnStart.setEnabled(true);
            }
            else
            {
                // With no check types the create button stays disabled from clearInspectionSummary
                // and the spinner shows only the no-data entry.
                String[] items = new String[] {getString(R.string.no_data)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                        R.layout.spinner_row, items);
                inspectionType.setAdapter(adapter);
                Toast.makeText(getActivity().getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
            }

            // populate open inspections
            if(inspectionSummary.Value.OpenInspections.length > 0) {
                for(int i=0; i < inspectionSummary.Value.OpenInspections.length; i++) {
                    addInspectionDetails(inspectionSummary.Value.OpenInspections[i], true);
                }
            }

            // populate previous inspections
            if(inspectionSummary.Value.PreviousInspections.length > 0) {
                for(int i=0; i < inspectionSummary.Value.PreviousInspections.length; i++) {
                    addInspectionDetails(inspectionSummary.Value.PreviousInspections[i], false);
                }
            }


        }

    }

    /**
     * Inflates one row for an inspection, styles it according to whether it is open and belongs to
     * the current booking, and appends it to the list. Its click handler works out the read-only
     * flag from the row's status text.
     */
    public void addInspectionDetails(InspectionSummaryItem inspection, Boolean isOpen) {
        final LinearLayout myLayout = (LinearLayout) activityView.findViewById(R.id.inspectionList);
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View inspectionRow = inflater.inflate(R.layout.inspection_summary_item, null);

        Utilities utilities = new Utilities();
        TextView id = (TextView) inspectionRow.findViewById(R.id.id);
        TextView inspType = (TextView) inspectionRow.findViewById(R.id.inspection_type);
        TextView created = (TextView) inspectionRow.findViewById(R.id.created);
        TextView authorised = (TextView) inspectionRow.findViewById(R.id.authorised);

        // The click listener reads the item back from this tag instead of capturing the parameter.
        inspectionRow.setTag(inspection);

        // Only an open inspection from a different booking shows "booking id, newline, inspection
        // id" without the highlight. Open inspections of the current booking, and all previous
        // ones, get the pale blue background and the bare inspection id.
        if(isOpen && (inspection.BookingId.intValue() != settings.getBookingId())) {
            id.setText(inspection.BookingId + "\n" + inspection.Id);
        }
        else {
            // if it's the current booking id then highlight opening...
            ((RelativeLayout) inspectionRow.findViewById(R.id.inspection_list_item)).setBackgroundColor(
                    ContextCompat.getColor(getActivity().getApplicationContext(), R.color.paleBlue));
            id.setText(String.valueOf(inspection.Id));
        }
        inspType.setText(inspection.CheckTypeName);

        // When getDate gives an empty string, the raw CreatedDate text is shown as it is and no
        // time is appended.
        String created_date = utilities.getDate(inspection.CreatedDate);
        String created_time;
        if(created_date.equals(""))
        {
            created_date = inspection.CreatedDate;
            created_time = "";
        }
        else {
            created_time = " " + utilities.getTime(inspection.CreatedDate);
        }
        String completed_date = utilities.getDate(inspection.InputCompleted);

        if(isOpen) {
            // An empty completion date, or the fixed date compared here, counts as not completed,
            // so the row shows "open" with the creation date and time. Any other value shows
            // "completed" with the completion date.
            if(completed_date.equals("") || completed_date.equals("01/01/1900")) {
                created.setText(getActivity().getApplicationContext().getString(R.string.open) + "\n" + created_date + created_time);
            }
            else{
                    created.setText(getActivity().getApplicationContext().getString(R.string.completed_caps) + "\n" + completed_date);
            }

            // An authorised inspection shows "picked" once parts are picked and "auth" otherwise.
            // INVISIBLE hides the label but keeps its space in the row layout.
            if(inspection.Authorised) {
                authorised.setText((inspection.PartsPicked) ? getActivity().getApplicationContext().getString(R.string.picked) : getActivity().getApplicationContext().getString(R.string.auth));
                authorised.setVisibility(View.VISIBLE);
            }
            else
            {
                authorised.setVisibility(View.INVISIBLE);
            }
        }
        else {
            ((RelativeLayout) inspectionRow.findViewById(R.id.inspection_list_item)).setBackgroundColor(
                    ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorTransparentGrey));
            // For previous inspections the grey background set just above replaces the pale blue
            // from the earlier branch. The "closed" text written here is what the click handler
            // later looks for.
            created.setText(getActivity().getApplicationContext().getString(R.string.closed) + "\n" + created_date + created_time);
            authorised.setVisibility(View.INVISIBLE);
            id.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.darkGrey));
            created.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.darkGrey));
            inspType.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.darkGrey));
        }


        inspectionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InspectionSummaryItem tag = (InspectionSummaryItem) v.getTag();

                TextView txtCreated = (TextView)v.findViewById(R.id.created);
                String created = String.valueOf(txtCreated.getText());
                String closed = v.getContext().getApplicationContext().getString(R.string.closed);
                // The row is opened read-only when its status text contains the "closed" string,
                // which only previous-inspection rows receive.
                if(created.contains(closed))
                {
                    settings.putReadOnly(true);
                }
                else
                {
                    settings.putReadOnly(false);
                }
                // These settings identify the chosen inspection and booking for
                // InspectionActivity, which loadInspection then starts.
                settings.putInspectionId(tag.Id);
                settings.putBookingId(tag.BookingId);
                settings.putUniqueBookingID(tag.UniqueBookingId);

                loadInspection();
            }
        });
        myLayout.addView(inspectionRow);
    }

    public void createInspection() {
        // Ensure user selects the correct inspection type from the list.
        // Please select = 0 and the inspection types array is only instatiated after the
        // list as been populated, so check for a missing value

        Spinner inspectionType = (Spinner) activityView.findViewById(R.id.txtInspectionType);
        // Position 0 is the "please select" prompt, or the lone loading or no-data entry, so it is
        // turned away before any array lookup.
        Integer selectedPosition = inspectionType.getSelectedItemPosition();

        if (selectedPosition == 0)
        {
            Toast.makeText(getActivity().getApplicationContext(), R.string.select_inspection_type, Toast.LENGTH_SHORT).show();
            return;
        }
        Integer inspTypeID = 0;

        // The catch covers a null inspectionTypes array or a null or missing slot, and treats any
        // of them as no selection.
        try {
            inspTypeID = inspectionTypes[selectedPosition].Id;
        }
        catch (Exception ex) {
            inspTypeID = 0;
        }

        // A zero from the catch or a non-positive Id from the server gets the same prompt as
        // selecting nothing.
        if (inspTypeID <= 0)
        {
            Toast.makeText(getActivity().getApplicationContext(), R.string.select_inspection_type, Toast.LENGTH_SHORT).show();
            return;
        }

        progress.setVisibility(View.VISIBLE);
        Button btnStart = (Button) activityView.findViewById(R.id.btnCreateInspection);
        // Disabled while the request is in flight so a second tap cannot create a duplicate;
        // ReceiveCreateInspection, or the offline path below, enables it again.
        btnStart.setEnabled(false);

        // The booking id is whatever the settings hold when the button is tapped, set either by
        // ReceiveInspectionSummary or by the last row tap.
        CreateInspectionHeaderRequest request = new CreateInspectionHeaderRequest();
        request.APIHeader = settings.createApiHeader();
        request.CreateInspection = new CreateInspection();
        request.CreateInspection.DealerId = String.valueOf(settings.getDealerCode());
        request.CreateInspection.HcType = 0;
        request.CreateInspection.TypeId = inspTypeID;
        request.CreateInspection.BookingId = settings.getBookingId();
        request.CreateInspection.RegNo = String.valueOf(settings.getRegNo());
        request.CreateInspection.VehDesc = "";
        request.CreateInspection.CustName = "";

        // Connectivity is checked after the button has been disabled, so the offline branch has to
        // hide the progress bar and enable the button again itself.
        if(Utilities.isDeviceOnline(getActivity().getApplicationContext())) {
            APIClient apiClient = new APIClient();
            APIClient.createInspection mCreateInspection = apiClient.new createInspection();
            mCreateInspection.setOnResultsListener(this);
            mCreateInspection.execute(request);
        }
        else {
            progress.setVisibility(View.INVISIBLE);
            btnStart.setEnabled(true);
            Toast.makeText(getActivity().getApplicationContext(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveCreateInspection(APIResponseResult<String> result) {
        progress.setVisibility(View.INVISIBLE);
        Button btnStart = (Button) activityView.findViewById(R.id.btnCreateInspection);
        // The button is enabled again before the status check, so it is usable after success,
        // failure or a bad id.
        btnStart.setEnabled(true);

        if(!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(getActivity(), result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        if(result.Value != null) {
            try {
                // The server returns the new inspection id as text. If it does not parse as an
                // integer, an error is shown and the inspection is not opened.
                settings.putInspectionId(Integer.parseInt(result.Value));
            } catch (Exception ex) {
                Toast.makeText(getActivity(), R.string.error_creating_inspection, Toast.LENGTH_LONG).show();
                return;
            }
            settings.putReadOnly(false);
            loadInspection();
        }
    }

    /**
     * Opens the inspection currently stored in settings. CLEAR_TOP drops any activities above an
     * existing InspectionActivity.
     */
    public void loadInspection() {
        final Intent intent = new Intent(getActivity(), InspectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
