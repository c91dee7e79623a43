/*
 * Drives the booking screens end to end under Robolectric. Each test logs in through AppTest,
 * opens a booking from the dashboard's Jobs tab, works a screen, then checks both the views and
 * the records held in the DealerServer's store. The static helpers chain: bookingIntent taps the
 * matching list row and captures the intent it fires, bookingScreen builds the booking screen from
 * that intent and keeps its controller, and chooseStatus and changeStatus open the status grid
 * from the details fragment. holdRequests parks a task on AsyncTask's serial executor so the app's
 * later requests queue behind it, which lets tests recreate screens while replies are still
 * outstanding.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Adapters.ChecklistAwareBookingStatusAdapter;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;

/** Booking jobs (details, status, vehicle, to-do list, notes, media), through the real screens against the stand-in. */
public class BookingTest extends AppTest
{
    /** On the dashboard, opens the Jobs tab and taps the booking with this id; returns the intent it fires. */
    static Intent bookingIntent(Activity dashboard, int bookingId)
    {
        // The Jobs tab sits at position 1 of the dashboard's tab strip; its list is filled by a
        // background request, so the code waits for at least one row before scanning.
        tab(dashboard, 1);
        ListView list = (ListView) fragment(dashboard, AllocatedBookingsActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Every row is checked rather than assuming an order, and each row whose BookingId matches
        // is clicked; if none matches, no screen is started and the wait below cannot succeed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).BookingId == bookingId)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // A one-element array lets the lambda hand back the intent it found, since a lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(dashboard)) != null);
        return next[0];
    }

    /** On the dashboard, opens this booking from the Jobs tab, keeping the screen's controller; waits for its details. */
    static ActivityController<BookingManagementActivity> bookingScreen(Activity dashboard, int bookingId)
    {
        // Building the activity from the captured intent, instead of going through next(), keeps
        // the ActivityController, so tests can later pause, recreate or resume this same screen;
        // setup() runs it through create, start and resume.
        ActivityController<BookingManagementActivity> c = Robolectric.buildActivity(BookingManagementActivity.class, bookingIntent(dashboard, bookingId)).setup();
        View details = fragment(c.get(), BookingDetailsActivity.class).getView();
        // Waiting until the id field equals the requested booking id, rather than for any text,
        // makes sure the details reply for this booking has arrived.
        Screens.waitFor(() -> text(details, R.id.bookingId).equals(String.valueOf(bookingId)));
        return c;
    }

    /** Taps the tab at this position on the screen's PagerSlidingTabStrip. */
    static void tab(Activity screen, int position)
    {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        Screens.waitFor(() -> true);
    }

    /**
     * The unchecked cast cannot fail because each fragment is tested with isInstance before it is
     * returned.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity screen, Class<T> type)
    {
        // Returns the first attached fragment of the type; a missing fragment fails the test with
        // an AssertionError that names the type.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Same as AppTest.text but reads from any view, so it works on fragment views and list rows
     * that are not the activity's own content.
     */
    static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Logs in as 1001, opens this booking from the Jobs tab and waits for its details. */
    protected Activity openBooking(int bookingId)
    {
        // Each call runs login, which goes through configure, so the app is set up and signed in
        // from the launcher every time.
        return bookingScreen(login("1001", "Spanner1"), bookingId).get();
    }

    static View details(Activity booking)
    {
        return fragment(booking, BookingDetailsActivity.class).getView();
    }

    /** Opens the status screen from the booking's details, taps the status with this code (null: none), then Update. */
    static Activity changeStatus(Activity booking, String code)
    {
        // Update is pressed even when chooseStatus matched no status, which is how a null code
        // exercises the unchanged-status path.
        Activity change = chooseStatus(booking, code);
        change.findViewById(R.id.btnUpdate).performClick();
        return change;
    }

    /** Opens the booking's status screen and chooses the status with this code, without updating. */
    static Activity chooseStatus(Activity booking, String code)
    {
        details(booking).findViewById(R.id.imgStatusChange).performClick();
        Activity change = next(booking);
        GridView grid = change.findViewById(R.id.gridView1);
        Screens.waitFor(() -> grid.getAdapter() != null);
        // A null code never equals a status Code, so with null no grid item is clicked; with a
        // code, each item whose Code matches is clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((BookingStatus) grid.getAdapter().getItem(i)).Code.equals(code))
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        return change;
    }

    /** Holds the app's background requests, in their queue, until the latch is counted down. */
    static CountDownLatch holdRequests()
    {
        // SERIAL_EXECUTOR runs its tasks one at a time, so every request queued after this
        // blocking task waits until the latch is counted down.
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try
            {
                // The wait is capped at 10 seconds, so the queue is freed even if a test never
                // counts the latch down.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored)
            {
            }
        });
        return latch;
    }

    @Test
    public void openABookingShowsItsDetails()
    {
        Activity booking = openBooking(10231);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) booking.findViewById(R.id.tabs)).getChildAt(0);
        // The three tab labels are joined and upper-cased before comparing, so the check holds
        // whatever letter case the tab strip renders.
        assertEquals("BOOKING MEDIA INSPECTION", (((TextView) tabs.getChildAt(0)).getText() + " " + ((TextView) tabs.getChildAt(1)).getText()
                + " " + ((TextView) tabs.getChildAt(2)).getText()).toUpperCase());
        View details = details(booking);
        assertEquals("10231", text(details, R.id.bookingId));
        assertEquals("Mr J Smith", text(details, R.id.txtCustomer));
        assertEquals("YA19 KZT", text(details, R.id.txtRegNo));
        assertEquals("Volkswagen Golf 1.5 TSI Life 5dr", text(details, R.id.txtVehicle));
        assertEquals("Today @ 08:00", text(details, R.id.txtDueIn));
        assertEquals("Today @ 17:00", text(details, R.id.txtDueOut));
        assertEquals("Arrived", text(details, R.id.txtStatus));
        assertEquals(View.VISIBLE, details.findViewById(R.id.imgStatus).getVisibility());
        assertEquals("WAIT", text(details, R.id.txtFacilities));
        assertNotNull(((ImageView) details.findViewById(R.id.imgFacilities)).getDrawable());
        assertEquals("SMI001", text(details, R.id.txtAccount));
        assertEquals("K12", text(details, R.id.txtKeyNo));
        assertEquals("3", text(details, R.id.txtBayNo));
        assertEquals("To Do List (2)", text(details, R.id.btnChecklist));
        assertEquals("Notes (2)", text(details, R.id.btnNotes));
        ViewGroup labour = details.findViewById(R.id.labourList);
        // Booking 10231 has three labour lines; the third is the one still awaiting authorisation.
        assertEquals(3, labour.getChildCount());
        assertEquals("AUTHORISATION PENDING", text(labour.getChildAt(2), R.id.authorisation));
    }

    @Test
    public void changeTheStatusToFinishedOffersToUnsetWorkshopMode()
    {
        Activity booking = openBooking(10232);
        assertEquals("Work in Progress", text(details(booking), R.id.txtStatus));
        // Unlike 10231, whose bay "3" is shown, this booking's bay group is hidden.
        assertEquals(View.GONE, details(booking).findViewById(R.id.grpBayNo).getVisibility());
        Activity change = changeStatus(booking, "F");
        Screens.waitFor(change::isFinishing);
        // The server's own record is checked, so the test proves the status reached the server and
        // not just the screen.
        assertEquals("F", server.store.booking("NGM01", 10232).Status);
        // the result goes back to the details tab, which asks about the vehicle's workshop mode
        shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent,
                shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        // Accepting the workshop-mode dialog starts the web screen, whose loaded URL must carry
        // the dealer, brand and VIN for this vehicle.
        MediaUploadTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Activity web = next(booking);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals("https://ocw.northgate.example/workshop?dealer=41234V&brand=VW&vin=WVWZZZ3CZJE654321",
                shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void viewTheVehicleAndItsServiceHistory()
    {
        Activity booking = openBooking(10231);
        details(booking).findViewById(R.id.imgVehicleHistory).performClick();
        Activity history = next(booking);
        assertEquals(VehicleHistoryActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.list);
        // The list and the colour field are waited on together, so the assertions below find both
        // the history rows and the vehicle fields filled.
        Screens.waitFor(() -> list.getAdapter() != null && !text(history, R.id.txtColour).isEmpty());
        assertEquals("YA19 KZT", text(history, R.id.regno));
        assertEquals("WVWZZZAUZKW123456", text(history, R.id.txtChassis));
        assertEquals("Volkswagen Golf 1.5 TSI Life 5dr", text(history, R.id.txtDescription));
        assertEquals("Atlantic Blue", text(history, R.id.txtColour));
        assertEquals("1.5 TSI EVO 130PS", text(history, R.id.txtEngineNo));
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row's four fields are joined into one string, so a mismatch shows the whole row in
        // one failure message.
        assertEquals("14/03/2023 Booking 8812 Mileage 28410 Annual service, front wiper blades", text(row, R.id.date) + " "
                + text(row, R.id.booking) + " " + text(row, R.id.mileage) + " " + text(row, R.id.details));
    }

    @Test
    public void workTheToDoListAndRecordMileage()
    {
        Activity booking = openBooking(10231);
        details(booking).findViewById(R.id.btnChecklist).performClick();
        Activity checklist = next(booking);
        assertEquals(ChecklistActivity.class, checklist.getClass());
        ViewGroup items = checklist.findViewById(R.id.checklistList);
        Screens.waitFor(() -> items.getChildCount() == 3);
        assertTrue(checklist.findViewById(R.id.txtMileageIn).isEnabled());
        type(checklist, R.id.txtMileageIn, "41250");
        // opening an item first saves the mileage
        items.getChildAt(0).performClick();
        Activity item = next(checklist);
        // The mileage is checked on the server and in GlobalSettings, proving that opening an item
        // both sent it and kept a local copy.
        assertEquals(41250, (int) server.store.booking("NGM01", 10231).MileageIn);
        assertEquals(41250, GlobalSettings.getInstance(checklist).getMileageIn());
        assertEquals(ChecklistItemActivity.class, item.getClass());
        Screens.waitFor(() -> item.findViewById(R.id.btnSave).isEnabled());
        assertEquals("Seat and steering wheel covers fitted", text(item, R.id.title));
        ((Spinner) item.findViewById(R.id.txtOutcome)).setSelection(1);
        type(item, R.id.txtComments, "Covers on");
        item.findViewById(R.id.btnSave).performClick();
        Screens.waitFor(item::isFinishing);
        standin.Store.CheckItem saved = server.store.booking("NGM01", 10231).Checklist.get(0);
        // OpName is filled from the signed-in agent 1001, so the save is attributed to the user
        // who made it.
        assertEquals("1 Covers on Tom Baker", saved.OutcomeId + " " + saved.Comments + " " + saved.OpName);
    }

    @Test
    public void readTheBookingsNotes()
    {
        Activity booking = openBooking(10231);
        details(booking).findViewById(R.id.btnNotes).performClick();
        Activity notes = next(booking);
        assertEquals(NotesActivity.class, notes.getClass());
        ViewGroup list = notes.findViewById(R.id.notesList);
        Screens.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Customer waiting in showroom, please call when done.", text(list.getChildAt(0), R.id.details));
        assertEquals("Type: Customer", text(list.getChildAt(0), R.id.type));
        assertEquals("Status: Completed", text(list.getChildAt(1), R.id.status));

        // after Logout the notes are not reachable again without signing in
        shadowOf(notes).clickMenuItem(R.id.logout);
        assertEquals(LoginActivity.class, next(notes).getClass());
        // Restarting the notes screen from its own intent also lands on login, so the screen
        // checks the session when it starts, not only when Logout is chosen.
        assertEquals(LoginActivity.class, next(Screens.start(notes.getIntent())).getClass());
    }

    @Test
    public void statusUnchangedSendsNothingAndARefusedChangeIsReported()
    {
        Activity booking = openBooking(10231);
        // With no status chosen there is nothing to send, so the screen is expected to finish
        // straight away, with no wait.
        assertTrue(changeStatus(booking, null).isFinishing());
        // "Work Finished" needs the to-do list done; the server refuses and the screen says so
        ShadowToast.reset();
        Activity change = changeStatus(booking, "F");
        Screens.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.status_update_error), toast());
        // The booking keeps its earlier status "A" (shown as Arrived), so the refusal left the
        // server record untouched.
        assertEquals("A", server.store.booking("NGM01", 10231).Status);
        // the details are not told of a status that was never saved
        assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
    }

    @Test
    public void offlineStatusUpdateAndToDoItemSaveCanBeRetried()
    {
        Activity booking = openBooking(10231);
        Activity change = chooseStatus(booking, "W");
        online(false);
        // Offline, Update only shows the waiting-for-network toast and leaves the button enabled,
        // so the same choice can be sent again once back online.
        assertEquals(change.getString(R.string.waiting_for_network), clickToast(change, R.id.btnUpdate));
        assertTrue(change.findViewById(R.id.btnUpdate).isEnabled());
        online(true);
        click(change, R.id.btnUpdate);
        Screens.waitFor(change::isFinishing);
        assertEquals("W", server.store.booking("NGM01", 10231).Status);

        // The same booking screen is reused after the status change, so the checklist opens from
        // details that have already been updated.
        details(booking).findViewById(R.id.btnChecklist).performClick();
        Activity checklist = next(booking);
        ViewGroup items = checklist.findViewById(R.id.checklistList);
        Screens.waitFor(() -> items.getChildCount() == 3);
        items.getChildAt(0).performClick();
        Activity item = next(checklist);
        Screens.waitFor(() -> item.findViewById(R.id.btnSave).isEnabled());
        ((Spinner) item.findViewById(R.id.txtOutcome)).setSelection(1);
        online(false);
        // The to-do item follows the same rule as the status screen: offline the save is held, and
        // the button stays enabled for a retry.
        assertEquals(item.getString(R.string.waiting_for_network), clickToast(item, R.id.btnSave));
        assertTrue(item.findViewById(R.id.btnSave).isEnabled());
        online(true);
        click(item, R.id.btnSave);
        Screens.waitFor(item::isFinishing);
        assertEquals(1, (int) server.store.booking("NGM01", 10231).Checklist.get(0).OutcomeId);
    }

    @Test
    public void repliesThatArriveAfterTheScreenIsRecreatedGoToTheNewOne()
    {
        Activity dashboard = login("1001", "Spanner1");
        // the dashboard opens on its Media tab, with the Jobs tab beside it
        GlobalSettings.getInstance(dashboard).putDashboardTab(2);
        // Requests the dashboard makes from here on are held, so its replies are still pending
        // when the screen is recreated below.
        CountDownLatch held = holdRequests();
        ActivityController<DashboardActivity> jobs = Robolectric.buildActivity(DashboardActivity.class, dashboard.getIntent()).setup();
        jobs.recreate();
        // Releasing the queue only after recreate means the replies come back after the original
        // dashboard is gone; the list must still fill on the new instance.
        held.countDown();
        ListView list = fragment(jobs.get(), AllocatedBookingsActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null);

        ActivityController<BookingManagementActivity> c = bookingScreen(dashboard, 10232);
        held = holdRequests();
        // pause and resume queue fresh requests behind the held task, then recreate swaps the
        // activity before any of them answers.
        c.pause().resume();
        c.recreate();
        held.countDown();
        ListView media = fragment(c.get(), BookingMediaActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> media.getAdapter() != null && text(details(c.get()), R.id.bookingId).equals("10232"));
        // The media list of the recreated booking screen shows both items, so the late replies
        // reached the new fragments.
        assertEquals(2, media.getAdapter().getCount());
    }

    @Test
    public void clockingOffGreysTheStatusesTheOpenToDoListBlocks()
    {
        // The helper's clocking is moved to start 20 minutes ago instead of an hour ago.
        clockedOn("1001", 10231, 1).DateTimeOn = LocalDateTime.now().minusMinutes(20).withNano(0).toString();
        Activity booking = openBooking(10231);
        ((ViewGroup) details(booking).findViewById(R.id.labourList)).getChildAt(0).findViewById(R.id.clocking).performClick();
        // The clock-off screen is read from the application's queue of started activities rather
        // than the booking screen's.
        Activity clockOff = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ClockOffActivity.class, clockOff.getClass());
        Spinner statuses = clockOff.findViewById(R.id.txtBookingStatus);
        Screens.waitFor(() -> statuses.getAdapter() instanceof ChecklistAwareBookingStatusAdapter);
        ChecklistAwareBookingStatusAdapter adapter = (ChecklistAwareBookingStatusAdapter) statuses.getAdapter();
        // Position 0 is left out; for every other status only "F" must be disabled and labelled
        // with the outstanding-checklist text, since this booking's to-do list still has open
        // items.
        for (int i = 1; i < adapter.getCount(); i++)
        {
            String label = ((TextView) adapter.getView(i, null, statuses)).getText().toString();
            boolean blocked = adapter.getItem(i).Code.equals("F");
            assertEquals(!blocked, adapter.isEnabled(i));
            assertEquals(blocked, label.endsWith(clockOff.getString(R.string.status_outstanding_checklist_items)));
        }
    }

    @Test
    public void toDoListNeedsAnOutcomeKeepsCompletedItemsReadOnlyAndShowsAMileageRefusal()
    {
        Activity booking = openBooking(10231);
        details(booking).findViewById(R.id.btnChecklist).performClick();
        Activity checklist = next(booking);
        ViewGroup items = checklist.findViewById(R.id.checklistList);
        Screens.waitFor(() -> items.getChildCount() == 3);

        items.getChildAt(0).performClick();
        Activity open = next(checklist);
        Screens.waitFor(() -> open.findViewById(R.id.btnSave).isEnabled());
        // Saving with no outcome chosen must be refused with a toast and must leave the item's
        // OutcomeId null on the server.
        open.findViewById(R.id.btnSave).performClick();
        assertEquals(open.getString(R.string.select_outcome), toast());
        assertEquals(null, server.store.booking("NGM01", 10231).Checklist.get(0).OutcomeId);

        // The second item is already completed by Tom Baker, so its screen opens with saving and
        // the outcome picker disabled.
        items.getChildAt(1).performClick();
        Activity done = next(checklist);
        Screens.waitFor(() -> text(done, R.id.txtComplete).endsWith("Tom Baker"));
        assertFalse(done.findViewById(R.id.btnSave).isEnabled());
        assertFalse(done.findViewById(R.id.txtOutcome).isEnabled());

        type(checklist, R.id.txtMileageIn, "41000");
        type(checklist, R.id.txtMileageOut, "40000");
        ShadowToast.reset();
        // Mileage out 40000 is below mileage in 41000, so leaving the checklist shows the refusal;
        // the screen still goes back to the booking.
        checklist.onBackPressed();
        assertEquals("Mileage out cannot be less than mileage in", toast());
        assertEquals(BookingManagementActivity.class, next(checklist).getClass());
        // MileageIn stays 0 on the server, so the refused pair was not saved.
        assertEquals(0, (int) server.store.booking("NGM01", 10231).MileageIn);
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsStillUploaded() throws Exception
    {
        // Gives the device a camera, so taking a photo gets as far as the camera app.
        MediaHostRule.cameraDevice();
        ActivityController<BookingManagementActivity> c = bookingScreen(login("1001", "Spanner1"), 10231);
        shadowOf(c.get()).clickMenuItem(R.id.action_mediaImage);
        MediaUploadTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The camera intent is taken before the screen is torn down, because the result must later
        // be delivered against that same request.
        ShadowActivity.IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
        // the booking screen is destroyed and made again while the camera app is open
        c.pause().stop();
        c.recreate();
        // The camera writes a JPEG to the place named in its intent, and the result goes to the
        // recreated activity, not the destroyed one.
        MediaHostRule.cameraWrites(camera.intent, MediaHostRule.jpeg());
        shadowOf(c.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        c.start().resume();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        // The upload service is started for a file that holds the photo, so the capture survived
        // the recreate.
        assertTrue(new File(start.getStringExtra("FILE_PATH")).length() > 0);
    }

    @Test
    public void captureNeedsACameraAndPermissionAndAnUploadTheAddressGuardRefusesIsRetriedByTheAlarm() throws Exception
    {
        // the media host handed out is on loopback, which the upload client refuses to reach
        server.store.Site.MediaBaseURL = "http://127.0.0.1:" + server.port() + "/";
        ActivityController<BookingManagementActivity> c = bookingScreen(login("1001", "Spanner1"), 10231);
        BookingManagementActivity booking = c.get();
        shadowOf(booking).clickMenuItem(R.id.action_mediaImage);
        MediaUploadTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // With no camera on the device, the menu action stops at the no-camera toast.
        assertEquals(booking.getString(R.string.no_camera), toast());
        MediaHostRule.cameraDevice();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(booking).clickMenuItem(R.id.action_mediaImage);
        MediaUploadTest.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // With a camera but the permission denied, it stops at the permission toast instead.
        assertEquals(booking.getString(R.string.no_camera_permissions), toast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent start = MediaUploadTest.capture(c, R.id.action_mediaImage, MediaStore.ACTION_IMAGE_CAPTURE, MediaHostRule.jpeg());
        String path = start.getStringExtra("FILE_PATH");
        ShadowToast.reset();
        // handleIntent runs the upload service synchronously, so its failure toast and database
        // row exist once it returns.
        Robolectric.buildIntentService(UploadMediaService.class, start).create().handleIntent();
        assertEquals("Failed uploading Media item " + new File(path).getName(), toast());
        DatabaseHandler db = new DatabaseHandler(app);
        MediaItem row = db.createMediaUploadsTableHelper().getMediaItem(path);
        db.close();
        // After the refused upload the local row stays incomplete with one failed attempt, and the
        // file is kept for a retry.
        assertFalse(row.isUploadCompleted());
        assertEquals(1, row.getFailedAttempts());
        assertTrue(new File(path).exists());
        // pause and resume refresh the details, whose pending-media header then counts the one
        // photo still waiting.
        c.pause().resume();
        Screens.waitFor(() -> details(booking).findViewById(R.id.media_pending_header).getVisibility() == View.VISIBLE);
        assertEquals("Photos: 1   Videos: 0", text(details(booking), R.id.txtMedia_pending));

        // the retry alarm goes off and the upload service is started again for the file
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent stands for the alarm going off; the service must be
        // started again for the same file path.
        alarm.operation.send();
        Intent[] retry = new Intent[1];
        Screens.waitFor(() -> (retry[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(path, retry[0].getStringExtra("FILE_PATH"));
    }
}
