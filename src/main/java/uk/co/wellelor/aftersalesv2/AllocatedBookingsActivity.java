/*
 * Fragment that lists the bookings allocated to the signed-in user and opens one for management
 * when a row is tapped. Each resume that passes the login check, and each swipe-to-refresh, clears
 * the list and, when the device is online, sends an asynchronous request built from the stored
 * user header. The reply comes back through the AllocatedBookingsListener callback, which hides
 * the loading indicators and fills the list. A static state tracker is kept in step with the
 * lifecycle: it is set active in onCreateView and onResume, and inactive in onPause and
 * onDestroyView. Tapping a row copies that booking's identifiers into the shared settings, where
 * the booking management screen reads them.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.Adapters.BookingListAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.AllocatedBookingsListener;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

public class AllocatedBookingsActivity extends Fragment implements AllocatedBookingsListener
{
    public static final String TAG = "AllocatedBookingsActivity";

    private GlobalSettings settings;
    private UserRequest APIParams;
    /**
     * Replaced on each successful non-empty reply; the row click handler indexes into it by
     * position, so it must stay the same list the adapter was built from.
     */
    ArrayList<BookingDetails> dataModels;
    ListView listView;
    View activityView;
    /**
     * Static, so one tracker entry under TAG is shared by every instance of this fragment; it is
     * created with false and only the lifecycle methods below change it.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);
    private ProgressBar progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static AllocatedBookingsActivity newInstance()
    {
        return new AllocatedBookingsActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        activityView = inflater.inflate(R.layout.activity_allocated_jobs, container, false);
        mActivityState.setChangeState(TAG, true);
        settings = GlobalSettings.getInstance(getActivity().getApplicationContext());
        // Built once per view and reused by every refresh, including the one in onResume, which
        // runs after this method.
        this.APIParams = settings.createUserRequestHeader();
        progress = (ProgressBar) activityView.findViewById(R.id.pbLoading);

        mSwipeRefreshLayout = activityView.findViewById(R.id.swiperefresh);
        // A swipe only re-requests the list; the spinner is stopped either when the reply arrives
        // or at once when offline.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getBookingList();
            }
        });

        return activityView;
    }

    @Override
    public void onPause()
    {
        mActivityState.setChangeState(TAG, false);
        // Hidden on pause; onResume shows it again before the next request.
        progress.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Utilities util = new Utilities();
        // When the login check fails, the stored login date is cleared and the login screen
        // started, and no refresh is sent.
        if(!util.getLoggedIn(settings.getLoginDate()))
        {
            settings.putLoginDate("");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onResume();
            return;
        }

        mActivityState.setChangeState(TAG, true);
        // Shown before the request and hidden again in ReceiveAllocatedBookings or in the offline
        // branch of getBookingList.
        progress.setVisibility(View.VISIBLE);

        getBookingList();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Mark this fragment as inactive
        mActivityState.setChangeState(TAG, false);

        // Now really destroy the view
        super.onDestroyView();
    }

    public void getBookingList()
    {
        listView = activityView.findViewById(R.id.list);
        // Clears old rows while loading; if the reply is an empty array no adapter is set
        // afterwards, so the list stays empty.
        listView.setAdapter(null);

        if (Utilities.isDeviceOnline(getActivity().getApplicationContext()))
        {
            // The request type is an inner class, so it needs an APIClient instance; this fragment
            // is registered to receive the reply.
            APIClient.getUserAllocatedBookings getAllocatedBookings = new APIClient().new getUserAllocatedBookings();
            getAllocatedBookings.setOnResultsListener(this);
            getAllocatedBookings.execute(APIParams);
        }
        else
        {
            // Offline: no request is sent, both indicators stop, and a network message is shown.
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity().getApplicationContext(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    public void loadBooking(BookingDetails thisBooking)
    {
        settings.putBookingId(thisBooking.getBookingId());
        settings.putCurrentBookingIDs(thisBooking.UniqueBookingId, thisBooking.getBookingId());
        settings.putRegNo(thisBooking.getRegNo());
        settings.putBookingDealer(thisBooking.DealerId);
        // Tab 0 makes the management screen open on its first page, because that screen sets its
        // pager from this stored value.
        settings.putBookingTab(0);
        settings.putDashboardTab(1);

        Intent intent = new Intent(getActivity(),BookingManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void ReceiveAllocatedBookings(APIResponseResult<BookingDetails[]> response) {
        // A reply that arrives after this fragment has left its activity is dropped.
        if (!isAdded()) return;
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // Both indicators are already stopped for success and failure alike; only a non-success
        // status shows the server's message.
        if(response.Status.equals(StatusCodes.success)) {
            if(response.Value.length > 0)
            {
                listView = activityView.findViewById(R.id.list);
                dataModels = new ArrayList<BookingDetails>();
                // Keeps the array's order, so row position n maps to response.Value[n]; tapping
                // the third row (position 2) opens the third booking returned.
                Collections.addAll(this.dataModels, response.Value);
                BookingListAdapter adapter = new BookingListAdapter(dataModels, getContext());
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        BookingDetails thisBooking = dataModels.get(position);
                        loadBooking(thisBooking);
                    }
                });
            }
        } else {
            // getActivity() is non-null here because isAdded() was checked on entry.
            Toast.makeText(getActivity(), response.Message, Toast.LENGTH_LONG).show();
        }
    }
}
