/*
 * Shows one workshop booking and acts as the hub for working on it. On each resume it checks the
 * login, clears the screen and requests the booking asynchronously. The reply comes back to
 * ReceiveBookingDetail, which copies key fields into GlobalSettings, counts this booking's locally
 * stored media uploads, fills the header and builds one clickable row per labour line with its
 * clocking and authorisation state. Most clicks write the chosen line into settings and open
 * another screen. A status change is launched for a result; if it returns "F" and differs from the
 * status captured at launch, a vehicle status request and, after a confirmation dialog, a landing
 * page request may follow and open a web view.
 */
package uk.co.wellelor.aftersalesv2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.BookingRequest;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageResponse;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageUrlRequest;
import uk.co.wellelor.aftersalesv2.API.OCWVehicleStatusRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.BookingDetailListeners;
import uk.co.wellelor.aftersalesv2.Listeners.OCWLandingPageUrlListener;
import uk.co.wellelor.aftersalesv2.Listeners.OCWVehicleStatusListener;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;
import uk.co.wellelor.aftersalesv2.Model.OCWVehicleStatus;
import uk.co.wellelor.aftersalesv2.Model.Scripts;

/**
 * Implements the three listener interfaces so the fragment itself receives the booking, vehicle
 * status and landing page replies from the APIClient tasks it starts.
 */
public class BookingDetailsActivity extends Fragment
        implements BookingDetailListeners, OCWLandingPageUrlListener, OCWVehicleStatusListener {

    /**
     * Root view kept so that callbacks arriving later can look up widgets; it is set in
     * onCreateView, so the other methods rely on that having run first.
     */
    View activityView;
    public static final String TAG = "BookingDetailsActivity";
    /**
     * Static, so it is shared by every instance of this fragment; it is flagged true while the
     * view exists and false once the view is destroyed.
     */
    static ActivityStateTracker mActivityState = uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker.getInstance(TAG, false);
    private GlobalSettings settings;
    /**
     * Built once per view creation and reused unchanged for every booking detail request,
     * including pull-to-refresh.
     */
    private BookingRequest APIParams;
    private FragmentActivity activity;
    private ProgressBar progress;
    /**
     * Last successfully received booking, assigned only when a success reply carries a non-null
     * value; the workshop mode methods read brand, email and chassis from it.
     */
    private BookingDetails bookingDetails;
    /**
     * Booking status captured just before the status screen is launched, so onActivityResult can
     * tell whether the status actually changed.
     */
    private String oldStatus;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True when any labour line on the booking is clocked on, or when the booking reports the
     * technician clocked on elsewhere. Because it is a field read at click time, a clock-on click
     * on any row sees the value left after all rows were built. It is reset in
     * clearBookingDetails.
     */
    private Boolean blnSwitch = false;

    /**
     * Request code passed with the status screen launch and matched in onActivityResult to
     * recognise its reply.
     */
    public static final int STATUS_SAVED_REQUEST_CODE = 1001;

    public static BookingDetailsActivity newInstance() {
        return new BookingDetailsActivity();
    }


    /**
     * Inflates the layout, stores the view, activity, settings and request header, and wires
     * pull-to-refresh and the button clicks. Loading itself is left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View v = inflater.inflate(R.layout.booking_details, container, false);
        activityView = v;
        activity = getActivity();
        // Marks the fragment's view as live in the shared tracker; onDestroyView sets it back to
        // false.
        mActivityState.setChangeState(TAG, true);

        // Setup our global settings
        settings = GlobalSettings.getInstance(getActivity().getApplicationContext());
        APIParams = settings.createBookingRequestHeader();

        progress = (ProgressBar) activityView.findViewById(R.id.pbLoading);

        //Pull down to refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) activityView.findViewById(R.id.swiperefresh);
        // Refresh empties the screen first, so stale values never sit beside new ones, then
        // fetches. The spinner is stopped either in ReceiveBookingDetail or in the offline branch
        // of getBookingDetails.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        clearBookingDetails();
                        getBookingDetails();
                    }
                }
        );

        // Setup our click triggers
        View imgServiceHistory = v.findViewById(R.id.imgVehicleHistory);
        imgServiceHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                viewServiceHistory();
            }
        });

        View imgStatusChange = v.findViewById(R.id.imgStatusChange);
        imgStatusChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                changeStatusClick();
            }
        });

        ImageView addLabour = (ImageView) v.findViewById(R.id.add_labour);
        addLabour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                addLabourClick();
            }
        });

        Button checklist = (Button) v.findViewById(R.id.btnChecklist);
        checklist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                checklistClick();
            }
        });

        Button notes = (Button) v.findViewById(R.id.btnNotes);
        notes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                notesClick();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        mActivityState.setChangeState(TAG, false);

        super.onDestroyView();
    }

    /**
     * Runs each time the fragment becomes visible, including on return from every screen it opens,
     * so the booking is always reloaded after edits made elsewhere.
     */
    @Override
    public void onResume() {
        // If logged in or not
        Utilities u = new Utilities();
        // When the stored login date is no longer accepted, the date is blanked and the login
        // screen opened. The method does not return there, so the clear and reload below still
        // run.
        Boolean loggedIn = u.getLoggedIn(settings.getLoginDate());
        if (!loggedIn) {
            settings.putLoginDate("");
            Intent nextScreen;
            nextScreen = new Intent(getActivity(), LoginActivity.class);
            // With CLEAR_TOP, if a login screen is already in the task, the activities above it
            // are closed and it comes to the front instead of a second copy.
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextScreen);
        }

        // Progress is shown before the request and hidden again by ReceiveBookingDetail or by the
        // offline branch of getBookingDetails.
        progress.setVisibility(View.VISIBLE);

        //Clear down old data
        clearBookingDetails();

        // Now load the booking details
        getBookingDetails();

        super.onResume();
    }


    /**
     * Starts the booking request only when the device is online; the result arrives later on
     * ReceiveBookingDetail because this fragment registers itself as the listener.
     */
    public void getBookingDetails() {
        if (Utilities.isDeviceOnline(getActivity().getApplicationContext())) {

            // The task is an inner class of APIClient, so a fresh APIClient instance is needed to
            // construct it.
            APIClient.getBookingDetail getData = new APIClient().new getBookingDetail();
            getData.setOnResultsListener(BookingDetailsActivity.this);
            getData.execute(APIParams);

        } else {
            // Offline, both the progress bar and the refresh spinner are hidden so neither keeps
            // spinning with no request in flight.
            progress.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity().getApplicationContext(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns the screen to its empty state before a reload: media headers hidden, button captions
     * without counts, texts blanked, add-labour hidden and labour rows removed.
     */
    public void clearBookingDetails() {

        // The unique booking id is zeroed in settings until a successful reply stores the new one,
        // so nothing reads the previous booking's id in between.
        settings.putUniqueBookingID(0);

        LinearLayout media_upload_header = (LinearLayout) activityView.findViewById(R.id.media_upload_header);
        media_upload_header.setVisibility(View.GONE);
        LinearLayout media_pending_header = (LinearLayout) activityView.findViewById(R.id.media_pending_header);
        media_pending_header.setVisibility(View.GONE);
        LinearLayout media_failed_header = (LinearLayout) activityView.findViewById(R.id.media_failed_header);
        media_failed_header.setVisibility(View.GONE);

        Button btnChecklist = (Button) activityView.findViewById(R.id.btnChecklist);
        btnChecklist.setText("To Do List");
        Button btnNotes = (Button) activityView.findViewById(R.id.btnNotes);
        btnNotes.setText("Notes");

        TextView bookingId = (TextView) activityView.findViewById(R.id.bookingId);
        bookingId.setText("");
        TextView txtCustomer = (TextView) activityView.findViewById(R.id.txtCustomer);
        txtCustomer.setText("");
        TextView txtRegNo = (TextView) activityView.findViewById(R.id.txtRegNo);
        txtRegNo.setText("");
        TextView txtVehicle = (TextView) activityView.findViewById(R.id.txtVehicle);
        txtVehicle.setText("");

        TextView txtDate = (TextView) activityView.findViewById(R.id.txtDueIn);
        txtDate.setText("");
        TextView txtTime = (TextView) activityView.findViewById(R.id.txtDueOut);
        txtTime.setText("");

        TextView txtStatus = (TextView) activityView.findViewById(R.id.txtStatus);
        txtStatus.setText("");
        View imgStatus = activityView.findViewById(R.id.imgStatus);
        imgStatus.setVisibility(View.INVISIBLE);

        TextView txtFacilities = (TextView) activityView.findViewById(R.id.txtFacilities);
        txtFacilities.setText("");
        ImageView imgFacilities = (ImageView) activityView.findViewById(R.id.imgFacilities);
        imgFacilities.setImageResource(0);

        //Initially hide the add labour link
        ImageView add_labour = (ImageView) activityView.findViewById(R.id.add_labour);
        // Hidden until the reply decides visibility from the PDA labour setting.
        add_labour.setVisibility(View.GONE);

        // Clear the labour list
        LinearLayout labourList = (LinearLayout) activityView.findViewById(R.id.labourList);
        labourList.removeAllViews();

        // Reset before rows are rebuilt so the switch decision reflects only the freshly loaded
        // lines.
        blnSwitch = false;
    }

    /**
     * Handles the booking reply: on success it stores booking fields, shows media counts, fills
     * the header and rebuilds the labour rows. On failure or an empty value the screen stays as
     * clearBookingDetails left it.
     */
    @Override
    public void ReceiveBookingDetail(final APIResponseResult<BookingDetails> result) {
        // A reply that arrives after this fragment has left its activity is dropped.
        if (!isAdded()) return;

        // Both spinners are stopped whatever the outcome.
        progress.setVisibility(View.INVISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);

        // A non-success reply only shows the server message; nothing in settings or on screen is
        // updated.
        if (!result.Status.equals(StatusCodes.success)) {
            Toast mToast = Toast.makeText(getActivity(), result.Message, Toast.LENGTH_LONG);
            mToast.show();
        } else {

            if (result.Value != null) {

                // Kept for the later workshop mode check and landing page request, which read
                // brand, email and chassis from it.
                bookingDetails = result.Value;

                // These values go into shared settings; the unique id written here is read
                // straight back below to pick this booking's media.
                settings.putBookingStatus(result.Value.Status);
                settings.putBookingId(result.Value.BookingId);
                settings.putUniqueBookingID(result.Value.UniqueBookingId);
                settings.putCustName(result.Value.Salutation);
                settings.putVehId(result.Value.VehId);

                settings.putMediaUID(result.Value.DealerUid);
                settings.putMileageIn(result.Value.MileageIn);
                settings.putMileageOut(result.Value.MileageOut);
                /*
                Media uploads
                 */
                settings.getMediaMarque();
                // Items whose unique booking id does not match this value are ignored when
                // counting.
                Integer uid = settings.getUniqueBookingID();

                //The unique handler for operation, db
                DatabaseHandler db = new DatabaseHandler(activity);

                // Six counters: uploaded, failed and pending, each split into photos and videos.
                int photoUploadedCount = 0, photoFailedCount = 0, photoPendingCount = 0;
                int videoUploadedCount = 0, videoFailedCount = 0, videoPendingCount = 0;
                try {
                    // Each stored item is classified as uploaded if completed; otherwise failed if
                    // it reached the maximum attempts; otherwise pending. It counts as a video
                    // when its upper-cased file name contains the mp4 string resource, and as a
                    // photo if not. For example, an incomplete item at maximum attempts whose name
                    // matches adds one to videoFailedCount.
                    List<MediaItem> mediaItems = db.createMediaUploadsTableHelper().getAllMediaItems();
                    for (MediaItem media : mediaItems) {

                        if (media.getUniqueBookingId() == uid) {
                            if (media.isUploadCompleted()) {
                                if (media.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                    videoUploadedCount++;
                                } else {
                                    photoUploadedCount++;
                                }
                            } else {
                                if (media.isMaxFailedAttempts()) {
                                    if (media.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                        videoFailedCount++;
                                    } else {
                                        photoFailedCount++;
                                    }
                                } else {
                                    if (media.getFileName().toUpperCase().contains(getString(R.string.mp4))) {
                                        videoPendingCount++;
                                    } else {
                                        photoPendingCount++;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignored, show whatever has been counted so far
                } finally {
                    // The database is closed even when reading throws, and whatever was counted
                    // before the exception is still displayed.
                    db.close();
                }

                // Each header is shown only when at least one of its two counts is non-zero;
                // otherwise it stays hidden from the clear. For example, 2 pending photos and 0
                // videos shows the pending header with both numbers.
                if ((photoUploadedCount > 0) || (videoUploadedCount > 0)) {
                    LinearLayout header = (LinearLayout) activityView.findViewById(R.id.media_upload_header);
                    header.setVisibility(View.VISIBLE);

                    TextView uploadCount = (TextView) activityView.findViewById(R.id.txtMedia_upload);
                    uploadCount.setText(getString(R.string.Media_photos) + " " + photoUploadedCount + "   " + getString(R.string.Media_videos) + " " + videoUploadedCount);
                }

                if ((photoFailedCount > 0) || (videoFailedCount > 0)) {
                    LinearLayout header = (LinearLayout) activityView.findViewById(R.id.media_failed_header);
                    header.setVisibility(View.VISIBLE);

                    TextView uploadCount = (TextView) activityView.findViewById(R.id.txtMedia_failed);
                    uploadCount.setText(getString(R.string.Media_photos) + " " + photoFailedCount + "   " + getString(R.string.Media_videos) + " " + videoFailedCount);
                }

                if ((photoPendingCount > 0) || (videoPendingCount > 0)) {
                    LinearLayout header = (LinearLayout) activityView.findViewById(R.id.media_pending_header);
                    header.setVisibility(View.VISIBLE);

                    TextView uploadCount = (TextView) activityView.findViewById(R.id.txtMedia_pending);
                    uploadCount.setText(getString(R.string.Media_photos) + " " + photoPendingCount + "   " + getString(R.string.Media_videos) + " " + videoPendingCount);
                }
                /*
                these should display the checklist/note counts
                 */
                Button btnChecklist = (Button) activityView.findViewById(R.id.btnChecklist);
                // Counts are appended to the captions, so a ChecklistCount of 3 gives "To Do List
                // (3)"; clearBookingDetails restores the plain captions.
                btnChecklist.setText("To Do List" + " (" + result.Value.ChecklistCount.toString() + ")");

                Button btnNotes = (Button) activityView.findViewById(R.id.btnNotes);
                btnNotes.setText("Notes" + " (" + result.Value.NoteCount.toString() + ")");

                TextView bookingId = (TextView) activityView.findViewById(R.id.bookingId);
                // Read back from settings, which was set from the reply a few lines above.
                bookingId.setText(String.valueOf(settings.getBookingId()));

                TextView txtCustomer = (TextView) activityView.findViewById(R.id.txtCustomer);
                txtCustomer.setText(result.Value.Salutation);

                TextView txtRegNo = (TextView) activityView.findViewById(R.id.txtRegNo);
                txtRegNo.setText(result.Value.RegNo);

                TextView txtVehicle = (TextView) activityView.findViewById(R.id.txtVehicle);
                txtVehicle.setText(result.Value.VehDesc);

                settings.putVehicleDetails(result.Value.VehDesc, result.Value.Chassis, result.Value.DateReg);

                TextView txtDate = (TextView) activityView.findViewById(R.id.txtDueIn);
                TextView txtTime = (TextView) activityView.findViewById(R.id.txtDueOut);

                Utilities u = new Utilities();
                // getDate returning an empty string means the raw value is shown unchanged;
                // otherwise the text is date, " @ ", then time.
                String dueDate = u.getDate(result.Value.DateTimeIn);
                if (dueDate.equals("")) {
                    txtDate.setText(result.Value.DateTimeIn);
                } else {
                    txtDate.setText(dueDate + " @ " + u.getTime(result.Value.DateTimeIn));
                }

                String expectedDate = u.getDate(result.Value.DateTimeOut);
                if (expectedDate.equals("")) {
                    txtTime.setText(result.Value.DateTimeOut);
                } else {
                    txtTime.setText(expectedDate + " @ " + u.getTime(result.Value.DateTimeOut));
                }

                TextView txtStatus = (TextView) activityView.findViewById(R.id.txtStatus);
                txtStatus.setText(result.Value.StatusDescription);

                View imgStatus = activityView.findViewById(R.id.imgStatus);
                imgStatus.setVisibility(View.VISIBLE);
                // The colour text must be in a form Color.parseColor accepts, such as #RRGGBB, or
                // parseColor throws.
                imgStatus.setBackgroundColor(Color.parseColor(result.Value.getStatusBackColour()));

                ImageView imgFacilities = (ImageView) activityView.findViewById(R.id.imgFacilities);
                TextView txtFacilities = (TextView) activityView.findViewById(R.id.txtFacilities);
                TextView txtAccount = (TextView) activityView.findViewById(R.id.txtAccount);
                TextView txtPayType = (TextView) activityView.findViewById(R.id.txtPayType);

                txtFacilities.setText(result.Value.Facilities);
                txtAccount.setText(result.Value.Account);
                txtPayType.setText(result.Value.PayType);

                RelativeLayout grpFacilities = (RelativeLayout) activityView.findViewById(R.id.grpFacilities);

                // Four facility codes each show the facilities group with their own icon; any
                // other code hides the group and clears the icon.
                switch (result.Value.Facilities) {
                    case "CCAR":
                        grpFacilities.setVisibility(View.VISIBLE);
                        imgFacilities.setImageResource(R.drawable.ic_loan);
                        break;
                    case "WAIT":
                        grpFacilities.setVisibility(View.VISIBLE);
                        imgFacilities.setImageResource(R.drawable.ic_wait);
                        break;
                    case "COLDEL":
                        grpFacilities.setVisibility(View.VISIBLE);
                        imgFacilities.setImageResource(R.drawable.ic_collect);
                        break;
                    case "LIFT":
                        grpFacilities.setVisibility(View.VISIBLE);
                        imgFacilities.setImageResource(R.drawable.ic_lift);
                        break;
                    default:
                        grpFacilities.setVisibility(View.GONE);
                        imgFacilities.setImageResource(0);
                }


                // If the key no. is there, then display it
                TextView txtKeyNo = (TextView) activityView.findViewById(R.id.txtKeyNo);
                RelativeLayout grpKeyNo = (RelativeLayout) activityView.findViewById(R.id.grpKeyNo);

                // The key number group is shown only for a non-null, non-empty value; the same
                // rule is used for the bay number below.
                if (result.Value.KeyNo != null && !result.Value.KeyNo.equals("")) {
                    txtKeyNo.setText(result.Value.KeyNo);
                    grpKeyNo.setVisibility(View.VISIBLE);
                } else {
                    grpKeyNo.setVisibility(View.GONE);
                }

                // If the bay no. is there, then display it
                TextView txtBayNo = (TextView) activityView.findViewById(R.id.txtBayNo);
                RelativeLayout grpBayNo = (RelativeLayout) activityView.findViewById(R.id.grpBayNo);

                if (result.Value.BayNo != null && !result.Value.BayNo.equals("")) {
                    txtBayNo.setText(result.Value.BayNo);
                    grpBayNo.setVisibility(View.VISIBLE);
                } else {
                    grpBayNo.setVisibility(View.GONE);
                }


                //Display 'add labour link as per settings
                Boolean PDALabour = settings.getPDALabour();
                ImageView add_labour = (ImageView) activityView.findViewById(R.id.add_labour);
                // Unboxed here, so the setting must return a non-null Boolean.
                if (PDALabour) {
                    add_labour.setVisibility(View.VISIBLE);
                } else {
                    add_labour.setVisibility(View.GONE);
                }


                // Now parse any labour
                if (result.Value.Labour.length != 0) {

                    // When mileage in is zero and mileage is mandatory on check-in, the heading
                    // explains it and isError is set. That makes every row below skip the clocking
                    // logic and hide its clocking control.
                    final TextView errorMessage = (TextView) activityView.findViewById(R.id.labour_details);
                    boolean isError = false;
                    // If we can't clock on due to mandatory mileage
                    if (result.Value.MileageIn == 0 && result.Value.MandatoryMileageOnCheckIn) {
                        errorMessage.setText(R.string.labour_details_mandatory_mileage);
                        isError = true;
                    } else {
                        errorMessage.setText(R.string.labour_details);
                    }

                    LinearLayout labourList = (LinearLayout) activityView.findViewById(R.id.labourList);
                    // Rows are cleared again so a reply arriving after an earlier one cannot leave
                    // duplicate rows.
                    labourList.removeAllViews();

                    // One inflated row per labour line, added to the list in array order.
                    for (int i = 0; i < result.Value.Labour.length; i++) {

                        /*
                          create a view instance for the layout file
                         */
                        View rowView = LayoutInflater.from(getActivity().getApplicationContext()).
                                inflate(R.layout.labour_list_item, null);
                        TextView repairCode = (TextView) rowView.findViewById(R.id.repairCode);
                        TextView notes = (TextView) rowView.findViewById(R.id.notes);
                        TextView authorisation = (TextView) rowView.findViewById(R.id.authorisation);
                        TextView allowed = (TextView) rowView.findViewById(R.id.allowed);
                        TextView price = (TextView) rowView.findViewById(R.id.price);

                        ImageView imgClocking = (ImageView) rowView.findViewById(R.id.imgClocking);
                        LinearLayout clocking = (LinearLayout) rowView.findViewById(R.id.clocking);

                        ImageView imgWriteUp = (ImageView) rowView.findViewById(R.id.imgWriteUp);
                        LinearLayout details = (LinearLayout) rowView.findViewById(R.id.details);

                        TextView labourTriageURL = rowView.findViewById(R.id.labourTriageURL);
                        // Only an exactly empty TriageURL hides the link; any other value, null
                        // included, gets the click handler that opens the URL in the web view.
                        if (!Objects.equals(result.Value.Labour[i].TriageURL, "")) {
                            // The line object is stored on the view so the listener reads the line
                            // it was attached to rather than a loop variable.
                            labourTriageURL.setTag(result.Value.Labour[i]);
                            labourTriageURL.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    LabourHeader labour = (LabourHeader) v.getTag();

                                    String url = labour.TriageURL;
                                    Intent nextScreen;
                                    nextScreen = new Intent(getActivity(), WebViewActivity.class);
                                    nextScreen.putExtra("url", url);
                                    startActivity(nextScreen);
                                }
                            });
                        }else{
                            labourTriageURL.setText("");
                            labourTriageURL.setVisibility(View.GONE);
                        }

                        // Both the clocking area and the whole row carry the line object; their
                        // click handlers retrieve it from the tag.
                        clocking.setTag(result.Value.Labour[i]);
                        rowView.setTag(result.Value.Labour[i]);

                        if (result.Value.Labour[i].HasWriteup) {
                            imgWriteUp.setImageResource(R.drawable.ic_writeup);
                        }

                        /*
                          The repair code name, allowed, price and note details
                           */
                        repairCode.setText(result.Value.Labour[i].getRepairCodeId());
                        // Two decimal places in the device locale, so 1.5 shows as "1.50", or
                        // "1,50" where a comma is the decimal mark.
                        allowed.setText(String.format(Locale.getDefault(), "%.2f", result.Value.Labour[i].getAllowed()));
                        price.setText(getString(R.string.currency) + result.Value.Labour[i].getPrice());
                        notes.setText(result.Value.Labour[i].getNote1());

                        Boolean clockingTime = false;
                        String authDetails = "";

                        // Authorise -1 means declined and is greyed; 0 means pending and is
                        // greyed; null or any other value allows clocking. A value of 1 is later
                        // marked approved. For example, Authorise 1 and not clocked on first gets
                        // the clock-on icon, then the require-action colour and "AUTHORISATION
                        // APPROVED".
                        if (result.Value.CanClock && !isError) {
                            if ((result.Value.Labour[i].Authorise != null) && (result.Value.Labour[i].Authorise == -1)) {
                                details.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorTransparentGrey));
                                authDetails = "AUTHORISATION DECLINED";
                            } else if ((result.Value.Labour[i].Authorise == null) || (result.Value.Labour[i].Authorise != 0)) {
                                if (result.Value.Labour[i].getTechClockedOn()) {
                                    imgClocking.setImageResource(R.drawable.clock_off);
                                    // A line already clocked on makes every later clock-on click
                                    // on this booking go to the switch screen.
                                    blnSwitch = true;
                                    Utilities ut = new Utilities();
                                    // Time taken is computed from the clock-on value and
                                    // subtracted from the target; a remaining string containing
                                    // "-" is treated as overrun and coloured red.
                                    String taken = ut.getTimeTaken(String.valueOf(result.Value.Labour[i].ClockedOn));
                                    String remain = ut.getTimeRemaining(result.Value.Labour[i].TargetTime, Double.parseDouble(String.valueOf(taken)));

                                    if (remain.contains("-")) {
                                        details.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorTransparentRed));
                                    } else {
                                        details.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorClockedOn));
                                    }

                                } else {
                                    // Check if we have something else clocked on, if so then switch
                                    if (result.Value.TechClockedOn) {
                                        // The booking reports a clock-on on some other job, so
                                        // clocking on here must switch rather than start fresh.
                                        blnSwitch = true;
                                    }

                                    imgClocking.setImageResource(R.drawable.clock_on);
                                    details.setBackgroundColor(Color.TRANSPARENT);
                                }
                                clockingTime = true;
                            } else {
                                details.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorTransparentGrey));
                                authDetails = "AUTHORISATION PENDING";
                            }

                            //If authorized change the background colour
                            if ((result.Value.Labour[i].Authorise != null) && (result.Value.Labour[i].Authorise == 1)) {
                                if (!result.Value.Labour[i].getTechClockedOn()) {
                                    details.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorRequireAction));
                                }
                                authDetails = "AUTHORISATION APPROVED";
                            }

                            // A listener is attached only to clockable lines; pending or declined
                            // lines keep a visible clocking area that does nothing when tapped.
                            if (clockingTime == true) {
                                clocking.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        /*
                                          Set up the intent to pass the user to the right route to either book on or off
                                         */
                                        LabourHeader theJob = (LabourHeader) v.getTag();
                                        Intent ClockingActivity = null;

                                        // The line-level flag is checked at click time; when false
                                        // only a message is shown and no screen opens.
                                        if (!theJob.AllowLabourClocking) {
                                            Toast.makeText(getActivity(), R.string.clocking_not_allowed_at_current_status, Toast.LENGTH_LONG).show();
                                        } else {

                                            //Is the technician clocked on?
                                            if (theJob.getTechClockedOn()) {

                                                //If mandatory
                                                if ((result.Value.MileageOut == 0) && (result.Value.MandatoryMileageOnCheckOut)) {
                                                    // Clocking off needs mileage out when it is
                                                    // mandatory; instead the checklist opens, presumably
                                                    // to capture it, and the click ends here.
                                                    Toast.makeText(getActivity(), R.string.mandatory_mileage_out, Toast.LENGTH_LONG).show();
                                                    checklistClick();
                                                    return;
                                                } else {
                                                    // For clock-off the fourth value stored is
                                                    // TargetTime, whereas the clock-on branch below
                                                    // stores getAllowed in that position.
                                                    settings.putLabourDetails(
                                                            theJob.getLineId(),
                                                            theJob.getRepairCodeId(),
                                                            theJob.getNote1(),
                                                            theJob.TargetTime,
                                                            theJob.getClockedOn(),
                                                            theJob.RegularWork,
                                                            theJob.AuthorityLabour,
                                                            theJob.CauseCureWriteUp,
                                                            theJob.AllowLabourClocking);

                                                    ClockingActivity = new Intent(getActivity(), ClockOffActivity.class);
                                                }

                                            } else {

                                                settings.putLabourDetails(
                                                        theJob.getLineId(),
                                                        theJob.getRepairCodeId(),
                                                        theJob.getNote1(),
                                                        theJob.getAllowed(),
                                                        theJob.getClockedOn(),
                                                        theJob.RegularWork,
                                                        theJob.AuthorityLabour,
                                                        theJob.CauseCureWriteUp,
                                                        theJob.AllowLabourClocking);

                                                //Are we wanting to switch or just simply to Clock On
                                                if (blnSwitch) {
                                                    // blnSwitch is read here at click time, so it
                                                    // reflects every row of the loaded booking, not just
                                                    // rows built before this one.
                                                    ClockingActivity = new Intent(getActivity(), SwitchLineActivity.class);
                                                } else {
                                                    ClockingActivity = new Intent(getActivity(), ClockOnActivity.class);

                                                    //Pass Auth details to clock on activity
                                                    ClockingActivity.putExtra("vin", result.Value.Chassis);
                                                    // Chassis, brand and email are passed only to the
                                                    // plain clock-on screen, not to the switch screen.
                                                    ClockingActivity.putExtra("ocwBrand", result.Value.OCWBrand);
                                                    ClockingActivity.putExtra("email", result.Value.Email);
                                                }
                                            }

                                            // setFlags replaces any flags, leaving only NEW_TASK;
                                            // the screen is started from the clicked view's
                                            // context.
                                            ClockingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            v.getContext().startActivity(ClockingActivity);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Can't clock so hide
                            clocking.setVisibility(View.INVISIBLE);
                        }

                        // An empty description hides the status text. Otherwise its own background
                        // and text colours are applied, overriding the background chosen by the
                        // authorisation logic above, and both colour strings must be parseable.
                        TextView DisplayClockingStatus = (TextView) rowView.findViewById(R.id.labourClockingStatus);
                        if ("".equals(result.Value.Labour[i].ClockingStatusDescription)) {
                            DisplayClockingStatus.setVisibility(View.GONE);
                        } else {
                            DisplayClockingStatus.setText(result.Value.Labour[i].ClockingStatusDescription);
                            details.setBackgroundColor(Color.parseColor(result.Value.Labour[i].ClockingStatusBackColour));
                            DisplayClockingStatus.setTextColor(Color.parseColor(result.Value.Labour[i].ClockingStatusForeColour));
                        }

                        // The authorisation label appears only when one of the three states above
                        // set a text.
                        if (!authDetails.equals("")) {
                            authorisation.setVisibility(View.VISIBLE);
                            authorisation.setText(authDetails);
                        } else {
                            authorisation.setVisibility(View.GONE);
                        }

                        //Set the click event and send the user to Add/Update
                        rowView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                LabourHeader theJob = (LabourHeader) v.getTag();
                                // The selected line id is stored in settings before opening the
                                // labour screen.
                                settings.putLabourId(theJob.getLineId());
                                loadLabour();
                            }
                        });
                        /*
                         * Add row (in Grid) for Repair Code.
                         */
                        labourList.addView(rowView);
                    }
                }
            }
        }
    }

    /**
     * Opens the labour screen for the line id last stored in settings.
     */
    public void loadLabour() {
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), LabourActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextScreen);
    }

    public void addLabourClick() {
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), AddLabourActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextScreen);
    }

    /**
     * Only a RESULT_OK reply to the status request is handled. A change into status "F" starts the
     * workshop mode check; for example, an old "W" and new "F" triggers it, while "F" to "F" does
     * not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == STATUS_SAVED_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // The status screen returns the saved status under the "status" extra.
                String newStatus = data.getStringExtra("status");

                //Check if status has been changed and new status is "F"
                if (!oldStatus.equals(newStatus) && newStatus.equals("F")) {
                    // oldStatus was captured in changeStatusClick just before launch, so the
                    // comparison is against the status shown at that time.
                    CheckWorkshopModeDisengaged();
                }
            }
        }
    }

    /**
     * The current status is captured before launch; the fragment's startActivityForResult routes
     * the reply to this fragment's onActivityResult.
     */
    public void changeStatusClick() {

        oldStatus = settings.getBookingStatus();
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), ChangeStatusActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(nextScreen, STATUS_SAVED_REQUEST_CODE);
    }

    /**
     * Service history screen, started with CLEAR_TOP like the other navigation methods below.
     */
    public void viewServiceHistory() {
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), VehicleHistoryActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextScreen);
    }

    /**
     * Also called by the clock-off path when mandatory mileage out is still zero.
     */
    public void checklistClick() {
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), ChecklistActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextScreen);
    }

    public void notesClick() {
        Intent nextScreen;
        nextScreen = new Intent(getActivity(), NotesActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextScreen);
    }

    /**
     * The prompt appears only when the vehicle is connect-capable, enrolled and has workshop mode
     * enabled. Its text comes from the downloaded scripts when present, otherwise from a string
     * resource; "yes" requests the landing page and "no" just closes the dialog.
     */
    @Override
    public void ReceiveOCWVehicleStatus(APIResponseResult<OCWVehicleStatus> result) {
        // A reply arriving after the fragment has left its activity is dropped, as in the booking
        // reply.
        if (!isAdded()) return;
        progress.setVisibility(View.INVISIBLE);
        if (!result.Status.equals(StatusCodes.success)) {
            Toast.makeText(getActivity(), result.Message, Toast.LENGTH_LONG).show();
            return;
        }

        if (result.Value.IsConnectCapable && result.Value.Enrolled && result.Value.WorkshopModeEnabled) {

            String strDisablePrompt;

            Scripts scripts = settings.getScripts();
            if (scripts != null) {
                strDisablePrompt = scripts.WorkshopModeDisablePrompt;
            } else {
                strDisablePrompt = getString(R.string.unset_workshop_mode_prompt);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.set_workshop_mode_prompt_title);
            builder.setMessage(strDisablePrompt);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getOCWLandingPageUrl();
                }

            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Runs only when the workshop mode check setting is on, the booking has an OCW brand and that
     * brand has a dealer id; any failed guard ends the check silently.
     */
    private void CheckWorkshopModeDisengaged() {
        Boolean checkWorkshopMode = settings.getOCWWorkshopModeCheck();
        if (!checkWorkshopMode) {
            return;
        }

        if (bookingDetails.OCWBrand == null) {
            return;
        }

        String dealerId = settings.getBrandDealerId(bookingDetails.OCWBrand);
        if (dealerId == null) {
            return;
        }

        // The request is filled from the loaded booking: brand, the brand's dealer id, email and
        // chassis as VIN.
        OCWVehicleStatusRequest ocwVehicleStatusRequest = settings.createOCWVehicleStatusRequest();
        ocwVehicleStatusRequest.Brand = bookingDetails.OCWBrand;
        ocwVehicleStatusRequest.BrandDealerId = settings.getBrandDealerId(bookingDetails.OCWBrand);
        ocwVehicleStatusRequest.Email = bookingDetails.Email;
        ocwVehicleStatusRequest.Vin = bookingDetails.Chassis;

        // The status reply arrives on ReceiveOCWVehicleStatus, which hides the progress bar shown
        // here.
        if (Utilities.isDeviceOnline(getActivity())) {
            progress.setVisibility(View.VISIBLE);

            APIClient.getOCWVehicleStatus getData = new APIClient().new getOCWVehicleStatus();
            getData.setOnResultsListener(BookingDetailsActivity.this);
            getData.execute(ocwVehicleStatusRequest);

        } else {
            Toast.makeText(getActivity(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached only from the dialog's yes button; builds the same brand, dealer, email and VIN
     * request as the status check and sends it when online.
     */
    private void getOCWLandingPageUrl() {
        if (Utilities.isDeviceOnline(getActivity())) {

            OCWLandingPageUrlRequest ocwLandingPageUrlRequest = settings.createOCWLandingPageUrlRequest();
            ocwLandingPageUrlRequest.Brand = bookingDetails.OCWBrand;
            ocwLandingPageUrlRequest.BrandDealerId = settings.getBrandDealerId(bookingDetails.OCWBrand);
            ocwLandingPageUrlRequest.Email = bookingDetails.Email;
            ocwLandingPageUrlRequest.Vin = bookingDetails.Chassis;

            progress.setVisibility(View.VISIBLE);

            APIClient.getOCWLandingPageUrl getData = new APIClient().new getOCWLandingPageUrl();
            getData.setOnResultsListener(BookingDetailsActivity.this);
            getData.execute(ocwLandingPageUrlRequest);

        } else {
            Toast.makeText(getActivity(), R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success the returned URL is opened in the web view; on failure the server message is
     * shown. Either way progress is hidden first.
     */
    @Override
    public void ReceiveOCWLandingPageUrl(APIResponseResult<OCWLandingPageResponse> result) {
        if (!isAdded()) return;
        progress.setVisibility(View.INVISIBLE);

        if (!result.Status.equals(StatusCodes.success)) {
            Toast mToast = Toast.makeText(getActivity(), result.Message, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            Intent nextScreen;
            nextScreen = new Intent(getActivity(), WebViewActivity.class);
            nextScreen.putExtra("url", result.Value.Url);
            startActivity(nextScreen);
        }
    }
}
