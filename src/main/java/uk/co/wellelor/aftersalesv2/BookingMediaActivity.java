/*
 * Shows the media files attached to the booking held in the shared settings, and opens image media
 * in a separate screen. The view is inflated once; at that point it reads the booking id and
 * builds a media request from the settings. onResume then checks the login, shows the progress bar
 * and calls getBookingMedia; a swipe-to-refresh calls it as well. getBookingMedia clears the list
 * and, when the device is online, runs an API task whose reply comes back through
 * ReceiveBookingMedia, which fills the list; tapping a row goes to loadMedia. The static state
 * tracker is marked open while the view exists and closed when it is destroyed.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.BookingMediaRequest;
import uk.co.wellelor.aftersalesv2.Adapters.BookingMediaListAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.BookingMediaListener;
import uk.co.wellelor.aftersalesv2.Model.BookingMedia;

public class BookingMediaActivity extends Fragment implements BookingMediaListener {
    public static final String TAG = "BookingMediaActivity";
    /**
     * Static, so every instance of this fragment shares one tracker; its state is set true in
     * onCreateView and false in onDestroyView.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance("BookingMediaActivity", false);
    private Boolean blnSwitch = false;
    private FragmentActivity activity;
    private GlobalSettings settings;
    /**
     * Built once in onCreateView from the settings, then reused unchanged by every load and every
     * refresh.
     */
    private BookingMediaRequest APIParams;
    private ProgressBar progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    View activityView;
    ListView listView;
    private BookingMediaListAdapter adapter;
    /**
     * Rows behind the current adapter; replaced on each successful reply, so the click listener's
     * positions index the rows on screen.
     */
    ArrayList<BookingMedia> dataModels;

    public static BookingMediaActivity newInstance() {
        BookingMediaActivity fragment = new BookingMediaActivity();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activityView = inflater.inflate(R.layout.activity_booking_media, container,false);
        activity = getActivity();

        //Set that activity has been loaded
        mActivityState.setChangeState( TAG, true );

        settings = GlobalSettings.getInstance(getActivity().getApplicationContext());

        TextView text;
        text = activityView.findViewById(R.id.booking);
        text.setText(String.valueOf(settings.getBookingId()));

        // The request is built once per view, so each refresh sends the same request.
        APIParams = settings.createBookingMediaRequestHeader();

        progress = (ProgressBar) activityView.findViewById(R.id.pbLoading);

        mSwipeRefreshLayout = activityView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull refresh reloads without showing the progress bar, only the swipe
                        // indicator; the reply or the offline branch clears both.
                        getBookingMedia();
                    }
                }
        );

        // ImageLoader is a process-wide singleton, configured here from the application context
        // each time the view is created.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext()).build();
        ImageLoader.getInstance().init(config);

        return activityView;
    }

    @Override
    public void onDestroyView() {

        //Set that activity has been closed
        mActivityState.setChangeState( TAG, false );
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        Utilities util = new Utilities();
        Boolean blnLoggedIn = util.getLoggedIn(settings.getLoginDate());
        // When the stored login date no longer counts as logged in, the date is wiped and the
        // login screen started; the early return skips the load, so no request is sent.
        if (!blnLoggedIn) {

            //Remove stored login date
            settings.putLoginDate("");

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onResume();
            return;
        }

        progress.setVisibility(View.VISIBLE);
        getBookingMedia();

        super.onResume();
    }

    public void getBookingMedia() {
        listView = activityView.findViewById(R.id.list);
        // Clearing first means a failed or empty reply leaves an empty list rather than the
        // previous rows.
        listView.setAdapter(null);

        if (Utilities.isDeviceOnline(getActivity().getApplicationContext())) {

            // Create new instance of the getBookingMediaFiles AsyncTask and then execute it
            APIClient client = new APIClient();
            // getBookingMediaFiles is an inner class, so it is created through an APIClient
            // instance; this fragment gets the reply in ReceiveBookingMedia.
            APIClient.getBookingMediaFiles getter = client.new getBookingMediaFiles();
            getter.setOnResultsListener(this);
            getter.execute(APIParams);
        }
        else{

            //Hide the loading images
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);

            //Let the user know the device isn't connected
            Toast.makeText(getActivity().getApplicationContext(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    public void closeClick(View view){

    }

    @Override
    public void ReceiveBookingMedia(APIResponseResult<BookingMedia[]> result) {
        // A reply that arrives after this fragment has left its activity is dropped.
        if (!isAdded()) return;

        //Hide the loading images
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(getActivity(), result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        int mediaCount = result.Value.length;

        // An empty result keeps the list that getBookingMedia cleared.
        if (mediaCount == 0) {
            return;
        }

        listView = (ListView) activityView.findViewById(R.id.list);

        dataModels= new ArrayList<>();

        for(int i = 0; i<result.Value.length; i++){
            dataModels.add(result.Value[i]);
        }

        adapter= new BookingMediaListAdapter(dataModels,getContext());

        // Assign adapter to ListView
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataModels, which holds the same items in the same order as the
                // adapter.
                BookingMedia selectedMedia = dataModels.get(position);
                loadMedia(selectedMedia);
            }
        });
    }

    /**
     * Builds a caption for the chosen item, stores it and the item's URL in the settings, then
     * opens MediaImageActivity; any item whose FileType is not 2 is ignored.
     */
    public void loadMedia(BookingMedia media) {

        //Only media of file type 2 is opened
        if (media.FileType != 2)
            return;

        Utilities util = new Utilities();
        String strTempTime = util.getDate(media.Created);
        String strTheDate;
        // When getDate returns an empty string, the raw Created text is the caption date;
        // otherwise the caption date becomes "<date> @ <time>" from getDate and getTime.
        if (strTempTime.equals(""))
            strTheDate = media.Created;
        else
            strTheDate = strTempTime + " @ " + util.getTime(media.Created);

        String strOpName = String.valueOf(media.OpName);
        String strTheDesc;
        // If the operator's text form is "0", the operator is left out; otherwise the caption
        // reads "<operator>: <date>".
        if (!strOpName.equals("0")) {
            strTheDesc = strOpName +  ": " + strTheDate;
        }
        else{
            strTheDesc  = strTheDate;
        }

        // Both values are written before MediaImageActivity is started.
        settings.putBookingMediaDesc(strTheDesc);
        settings.putBookingMediaURL(media.URL);

        Intent intent = new Intent(getActivity(), MediaImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
