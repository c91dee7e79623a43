/*
 * Drives the app's inspection screens end to end under Robolectric and checks both what they show
 * and what `server.store` holds afterwards. The helpers chain together. `bookingInspections` logs
 * in as 1001, opens booking 10231 and waits for its inspection rows. `inspection` and `open` tap
 * one row and build the inspection screen from the intent it fires, waiting for its header.
 * `details` goes one step further, to the items screen. Each test first seeds or changes the store
 * (items, greens, dealer flags, clocks), then walks the screens. Replies arrive asynchronously, so
 * every check that depends on them polls through `Screens.waitFor` or `toasted`.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;

/**
 * Inspection jobs through the real screens against the stand-in: the booking's inspections, the header,
 * clocking the health-check line, inspection media, sections and items, unmapped previous items.
 */
public class InspectionTest extends AppTest
{
    /** Lets the screens' last requests come back within this test, so none lands in the next one. */
    // ---- the user's way in: login 1001, Jobs tab, booking 10231, its Inspection tab ----

    private Activity bookingInspections()
    {
        // Page 1 of the dashboard pager holds the allocated bookings list. The wait covers both
        // the list view and its adapter, because the fragment's view can exist before the adapter
        // is set, and the loop below needs the adapter.
        Activity dashboard = login("1001", "Spanner1");
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1);
        Screens.waitFor(() -> view(dashboard, AllocatedBookingsActivity.class, R.id.list) != null
                && ((ListView) view(dashboard, AllocatedBookingsActivity.class, R.id.list)).getAdapter() != null);
        ListView list = (ListView) view(dashboard, AllocatedBookingsActivity.class, R.id.list);
        // Clicks every row whose booking id is 10231, passing the row view the adapter builds. If
        // the booking is absent nothing is clicked, and `next(dashboard)` then has no screen to
        // return.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).getBookingId() == 10231)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Page 2 of the booking screen's pager is the inspection summary. The wait needs at least
        // one row, so a booking with no inspections would never get past it.
        Activity booking = next(dashboard);
        ((ViewPager) booking.findViewById(R.id.viewpager)).setCurrentItem(2);
        Screens.waitFor(() -> rows(booking) != null && rows(booking).getChildCount() > 0);
        return booking;
    }

    /** A view of the pager fragment of the given class. */
    private static View view(Activity screen, Class<?> fragment, int id)
    {
        // Looks only at fragments whose view has been created, and returns null otherwise. Callers
        // can therefore poll with `waitFor` until the pager has built the page, instead of failing
        // at once.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (fragment.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
        return null;
    }

    private static LinearLayout rows(Activity booking)
    {
        // The container that holds one summary row per inspection of the booking.
        return (LinearLayout) view(booking, InspectionSummaryActivity.class, R.id.inspectionList);
    }

    /** The summary row of this inspection. */
    private static View row(Activity booking, int id)
    {
        LinearLayout rows = rows(booking);
        // Matches on the end of the row's id text, so a label such as "Inspection 9001" is found
        // by 9001. A short id like 1 would also match 9001's row, and the first such row wins. No
        // match fails the test with the id in the message.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.id)).getText().toString().endsWith(String.valueOf(id))) return rows.getChildAt(i);
        throw new AssertionError("no row " + id);
    }

    /** Taps the inspection's summary row and starts the inspection screen it fires, once its header is shown. */
    private ActivityController<InspectionActivity> inspection(int id)
    {
        Activity booking = bookingInspections();
        row(booking, id).performClick();
        // A one-element array, because the lambda can only capture effectively final locals.
        // Assigning inside the predicate keeps the same intent whose arrival ended the wait.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(booking)) != null);
        // Built through an `ActivityController`, unlike screens reached with `next`, so tests can
        // later pause, resume or recreate this very instance. `setup()` takes it through create,
        // start and resume before the header wait.
        ActivityController<InspectionActivity> c = Robolectric.buildActivity(InspectionActivity.class, next[0]).setup();
        loaded(c.get());
        return c;
    }

    private Activity open(int id)
    {
        return inspection(id).get();
    }

    private static Activity loaded(Activity inspection)
    {
        // The header counts as loaded once the vehicle text is non-empty; until then the
        // inspection reply has not been applied.
        Screens.waitFor(() -> !text(inspection, R.id.txtVehicle).isEmpty());
        return inspection;
    }

    private static void select(Activity screen, int spinner, String label)
    {
        Spinner s = screen.findViewById(spinner);
        // Status spinners hold `BookingStatus` objects, so they are matched by `Description`;
        // other spinners are matched by `toString`. Every match is selected in turn, so the last
        // one found stays selected.
        for (int i = 0; i < s.getCount(); i++)
        {
            Object item = s.getItemAtPosition(i);
            if ((item instanceof BookingStatus ? ((BookingStatus) item).Description : item.toString()).equals(label)) s.setSelection(i);
        }
        // Position 0 counts as nothing chosen, so a label found only at position 0 still fails.
        // The label becomes the failure message.
        assertTrue(label, s.getSelectedItemPosition() > 0);
    }

    private static String selected(Activity screen, int spinner)
    {
        // Gives the `toString` of the selected item, e.g. "Service" for the job type of inspection
        // 9001 as first loaded.
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    /**
     * Clicks a button of the most recent dialog, e.g. `BUTTON_POSITIVE` for Yes.
     */
    private static void answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Waits on a condition that holds at once, a pattern these tests use to let the click's
        // consequences settle before the next check.
        Screens.waitFor(() -> true);
    }

    /** Waits for this toast (a late reply from an earlier test's server may toast in between). */
    private static void toasted(String text)
    {
        // Asks whether the toast was ever shown, not whether it was the latest one, so an extra
        // toast in between does not fail the wait.
        Screens.waitFor(() -> ShadowToast.showedToast(text));
    }

    private Store.Inspection stored(int id)
    {
        // Linear search by `Id`; returns null for an unknown id, and callers dereference the
        // result straight away.
        for (Store.Inspection i : server.store.Inspections) if (i.Id == id) return i;
        return null;
    }

    // ---- job 1: list, create, open ----

    @Test
    public void listsCreatesAndOpensInspections()
    {
        // The booking has two inspections: 9001, whose created text begins with the open label,
        // and 8801, which begins with the closed label.
        Activity booking = bookingInspections();
        assertEquals("10231", ((TextView) view(booking, InspectionSummaryActivity.class, R.id.bookingId)).getText().toString());
        assertEquals(2, rows(booking).getChildCount());
        assertTrue(((TextView) row(booking, 9001).findViewById(R.id.created)).getText().toString().startsWith(booking.getString(R.string.open)));
        assertTrue(((TextView) row(booking, 8801).findViewById(R.id.created)).getText().toString().startsWith(booking.getString(R.string.closed)));

        // no type chosen yet
        View create = view(booking, InspectionSummaryActivity.class, R.id.btnCreateInspection);
        // With no inspection type chosen, Create only toasts and fires no screen, which the null
        // next screen confirms.
        create.performClick();
        toasted(booking.getString(R.string.select_inspection_type));
        assertNull(Screens.nextScreen(booking));

        Spinner type = (Spinner) view(booking, InspectionSummaryActivity.class, R.id.txtInspectionType);
        // Spinner position 2 is "Tyre Check". The new inspection is stored with `TypeId` 2, so
        // position and stored type id agree here.
        type.setSelection(2);
        assertEquals("Tyre Check", type.getSelectedItem().toString());
        create.performClick();
        Activity created = loaded(next(booking));
        // Takes the newest inspection as the last entry of the store's list, which relies on new
        // inspections being appended.
        Store.Inspection made = server.store.Inspections.get(server.store.Inspections.size() - 1);
        assertEquals(2, (int) made.TypeId);
        assertEquals(10231, (int) made.BookingId);
        assertEquals("Tyre Check", selected(created, R.id.txtInspectionType));
        assertTrue(created.findViewById(R.id.txtMileage).isEnabled());
    }

    @Test
    public void closedInspectionOpensReadOnly()
    {
        // Inspection 8801 is reached from booking 10231's list yet shows booking 10198 in its
        // header. Because it is closed, mileage, job type and the completed box all come up
        // disabled.
        Activity inspection = open(8801);
        assertEquals("10198", text(inspection, R.id.txtBookingNo));
        assertEquals("Closed", text(inspection, R.id.txtStatus));
        assertFalse(inspection.findViewById(R.id.txtMileage).isEnabled());
        assertFalse(inspection.findViewById(R.id.txtJobType).isEnabled());
        assertFalse(inspection.findViewById(R.id.chkCompleted).isEnabled());
    }

    // ---- job 2: header ----

    @Test
    public void editsHeaderAndSavesItOnLeaving()
    {
        // Inspection 9001 starts with job type "Service", stored as 1. Choosing "MOT" should store
        // 2, and choosing "Pre-Delivery Inspection" should store `TypeId` 3.
        Activity inspection = open(9001);
        assertEquals("Service", selected(inspection, R.id.txtJobType));
        select(inspection, R.id.txtJobType, "MOT");
        select(inspection, R.id.txtInspectionType, "Pre-Delivery Inspection");
        // no mileage yet: nothing saved, the screen stays
        inspection.onBackPressed();
        toasted(inspection.getString(R.string.enter_mileage));
        assertNull(Screens.nextScreen(inspection));
        assertEquals(1, (int) stored(9001).JobType);

        // With mileage 64123 entered, back saves all three header fields and returns to the
        // booking screen.
        type(inspection, R.id.txtMileage, "64123");
        inspection.onBackPressed();
        assertEquals(BookingManagementActivity.class, next(inspection).getClass());
        Store.Inspection i = stored(9001);
        assertEquals(2, (int) i.JobType);
        assertEquals(3, (int) i.TypeId);
        assertEquals(64123, (int) i.Mileage);
    }

    @Test
    public void leavesBeforeTheHeaderHasLoaded()
    {
        Activity booking = bookingInspections();
        row(booking, 9001).performClick();
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(booking)) != null);
        // Going offline only after the row's intent has been captured means the booking list has
        // loaded, but the inspection screen cannot load its header. Back must still lead to the
        // booking screen while the screen is waiting for the network.
        online(false);
        Activity inspection = Screens.start(next[0]);
        toasted(inspection.getString(R.string.waiting_for_network));
        inspection.onBackPressed();
        assertEquals(BookingManagementActivity.class.getName(), Screens.nextScreen(inspection).getComponent().getClassName());
    }

    @Test
    public void marksInspectionComplete()
    {
        // Adds one recorded item to 9001. The refusal test below leaves this item out and is
        // refused completion, so this item is what lets completion go through here.
        Store.Itm osf = new Store.Itm();
        osf.SectionId = 3;
        osf.SubSectionId = 32;
        osf.ItemId = 604;
        osf.OutcomeId = 21;
        osf.RAG = 3;
        stored(9001).Items.add(osf);
        Activity inspection = open(9001);
        type(inspection, R.id.txtMileage, "64123");
        CheckBox done = inspection.findViewById(R.id.chkCompleted);
        // the question dismissed with back: not completed, the box unticked
        done.performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        Screens.waitFor(() -> true);
        assertFalse(done.isChecked());
        done.performClick();
        // Yes completes the inspection. The status turns to "Complete" and the store gets a
        // `Completed` value and the typed mileage. Mileage and the completed box are then locked.
        answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> "Complete".equals(text(inspection, R.id.txtStatus)));
        assertFalse(stored(9001).Completed.isEmpty());
        assertEquals(64123, (int) stored(9001).Mileage);
        assertFalse(inspection.findViewById(R.id.txtMileage).isEnabled());
        assertFalse(inspection.findViewById(R.id.chkCompleted).isEnabled());
    }

    @Test
    public void completeRefusedWhileMandatoryItemsOpen()
    {
        Activity inspection = open(9001);
        type(inspection, R.id.txtMileage, "64123");
        CheckBox done = inspection.findViewById(R.id.chkCompleted);
        // Yes is answered, but the store refuses completion and names the uninspected mandatory
        // item in the toast. The box is left unticked and still enabled, so it can be retried once
        // the item is done, and `Completed` stays empty.
        done.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        toasted("Mandatory items not inspected: Offside Front Tyre");
        assertFalse(done.isChecked());
        assertTrue(done.isEnabled());
        assertTrue(stored(9001).Completed.isEmpty());
    }

    // ---- job 3: clocking the health-check line ----

    /** The job line 1001 is clocked on to, or null. */
    private Store.Clock clockedOn()
    {
        // The store's open clock record for technician 1001, or null when none is open.
        return server.store.openJob("1001");
    }

    /**
     * The dealer flag requires the health-check line to be clocked before any items are opened.
     * Clearing 9001's items gives the inspection no recorded items to start from.
     */
    @Test
    public void clocksOnAndOffTheHealthCheckLine()
    {
        // the dealer wants the health check clocked before it is started
        server.store.dealer("NGM01").ForceVHCClocking = true;
        stored(9001).Items.clear();
        ActivityController<InspectionActivity> c = inspection(9001);
        Activity inspection = c.get();
        // While not clocked on, the items link only toasts and starts no screen.
        inspection.findViewById(R.id.lineItems).performClick();
        toasted(inspection.getString(R.string.clocked_on_message));
        assertNull(Screens.nextScreen(inspection));

        // The clocking icon sends the vehicle's VIN, brand and email as extras to the clock-on
        // screen.
        assertEquals(View.VISIBLE, inspection.findViewById(R.id.clocking).getVisibility());
        inspection.findViewById(R.id.clocking).performClick();
        Intent intent = Screens.nextScreen(inspection);
        assertEquals(ClockOnActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("WVWZZZAUZKW123456", intent.getStringExtra("vin"));
        assertEquals("VW", intent.getStringExtra("ocwBrand"));
        assertEquals("j.smith@mail.example", intent.getStringExtra("email"));
        Activity clockOn = Screens.start(intent);
        Screens.waitFor(() -> clockOn.findViewById(R.id.btnClockOn).isEnabled());
        assertEquals("VHC", text(clockOn, R.id.txtRepairCode));
        select(clockOn, R.id.txtWorkType, "Internal");
        type(clockOn, R.id.txtTargetTime, "0.3");
        clockOn.findViewById(R.id.btnClockOn).performClick();
        Screens.waitFor(() -> clockedOn() != null);
        assertEquals(10231, clockedOn().Booking);
        assertEquals(2, (int) clockedOn().LineId);

        // back on the inspection: all items open now, and the same icon clocks off
        c.pause().resume();
        Screens.waitFor(() -> !text(inspection, R.id.txtVehicle).isEmpty());
        // Now that the line is clocked, the items link opens the details screen. The same icon
        // that clocked on now opens the clock-off screen.
        inspection.findViewById(R.id.lineItems).performClick();
        assertEquals(InspectionDetailsActivity.class.getName(), Screens.nextScreen(inspection).getComponent().getClassName());
        inspection.findViewById(R.id.clocking).performClick();
        Activity clockOff = next(inspection);
        assertEquals(ClockOffActivity.class, clockOff.getClass());
        Screens.waitFor(() -> clockOff.findViewById(R.id.btnClockOff).isEnabled());
        select(clockOff, R.id.txtBookingStatus, "Work in Progress");
        select(clockOff, R.id.txtTechStatus, "Available");
        type(clockOff, R.id.txtClaimHours, "0.3");
        clockOff.findViewById(R.id.btnClockOff).performClick();
        // Clocking off closes 1001's open clock, so `openJob` returns null.
        Screens.waitFor(() -> clockedOn() == null);
    }

    @Test
    public void switchesToTheHealthCheckLine()
    {
        Store.Clock diag = clockedOn("1001", 10232, 1);
        diag.WorkType = "4";
        diag.Allowed = 1.0;
        diag.DateTimeOn = Store.now();
        Activity inspection = open(9001);
        inspection.findViewById(R.id.clocking).performClick();
        Activity switchLine = next(inspection);
        assertEquals(SwitchLineActivity.class, switchLine.getClass());
        Screens.waitFor(() -> switchLine.findViewById(R.id.btnSwitchLine).isEnabled());
        select(switchLine, R.id.txtBookingStatus, "Work in Progress");
        type(switchLine, R.id.txtNotes, "EGR valve sticking");
        switchLine.findViewById(R.id.btnSwitchLine).performClick();
        Screens.waitFor(() -> clockedOn() != diag);
        assertEquals(10231, clockedOn().Booking);
        assertEquals(2, (int) clockedOn().LineId);
        assertFalse(diag.DateTimeOff.isEmpty());
    }

    // ---- job 4: inspection media ----

    /**
     * Picks the menu item, says Yes and plays the camera app (it writes these bytes where the capture intent says
     * and returns RESULT_OK while the screen is away), then runs the upload service the screen started.
     */
    private static void capture(ActivityController<InspectionActivity> c, int menuItem, String action, byte[] bytes) throws Exception
    {
        // Most of the flow is shared with `MediaUploadTest.capture`, which returns the upload
        // intent. The service is then run synchronously, and the wait looks for the toast naming
        // the uploaded file.
        Intent upload = MediaUploadTest.capture(c, menuItem, action, bytes);
        String name = new java.io.File(upload.getStringExtra("FILE_PATH")).getName();
        Robolectric.buildIntentService(UploadMediaService.class, upload).create().handleIntent();
        Screens.waitFor(() -> ShadowToast.showedToast("Media item " + name + " uploaded"));
    }

    @Test
    public void takesAnInspectionPhotoAndVideoAndUploadsThem() throws Throwable
    {
        // The media rule is driven by hand, so only this test swaps the regular server for the
        // media host's server. The `finally` always runs `after()`, even when an assertion fails.
        MediaHostRule media = new MediaHostRule();
        media.before();
        try
        {
            server.stop();
            server = media.startServer();
            MediaHostRule.cameraDevice();
            ActivityController<InspectionActivity> c = inspection(9001);
            // A photo sets only `HasPhotos`; the later video then sets `HasVideos`.
            capture(c, R.id.action_mediaImage, MediaStore.ACTION_IMAGE_CAPTURE, MediaHostRule.jpeg());
            assertTrue(stored(9001).HasPhotos);
            assertFalse(stored(9001).HasVideos);
            capture(c, R.id.action_media, MediaStore.ACTION_VIDEO_CAPTURE, new byte[40000]);
            assertTrue(stored(9001).HasVideos);
            // Resuming makes the header reload, after which the media counts show one photo and
            // one video.
            c.pause().resume();
            Screens.waitFor(() -> c.get().findViewById(R.id.media_upload_header).getVisibility() == View.VISIBLE);
            assertEquals("Photos: 1   Videos: 1", text(c.get(), R.id.txtMedia_upload));
        } finally
        {
            media.after();
        }
    }

    /** The system recreates the screen while the camera app is open; the photo is still queued for upload. */
    @Test
    public void photoIsQueuedWhenTheScreenIsRecreatedDuringCapture() throws Exception
    {
        // Recreating the screen between launching the camera and receiving its result checks that
        // the result still reaches the new instance. The capture file path has to survive
        // recreation, since the upload intent must still carry a `.jpg` path.
        MediaHostRule.cameraDevice();
        ActivityController<InspectionActivity> c = inspection(9001);
        shadowOf(c.get()).clickMenuItem(R.id.action_mediaImage);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        c.recreate();
        MediaHostRule.cameraWrites(camera, MediaHostRule.jpeg());
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadMediaService.class.getName(), upload.getComponent().getClassName());
        assertTrue(upload.getStringExtra("FILE_PATH").endsWith(".jpg"));
    }

    @Test
    public void videoGoesToTheDealersVideoAppAndMediaNeedsACamera()
    {
        // With the dealer's `OnlineEVC` set to 2, video goes to an outside app instead of the
        // camera. No camera device is registered in this test, so the photo item only toasts
        // `no_camera`.
        server.store.dealer("NGM01").OnlineEVC = 2;
        Activity inspection = open(9001);
        shadowOf(inspection).clickMenuItem(R.id.action_mediaImage);
        answer(DialogInterface.BUTTON_POSITIVE);
        toasted(inspection.getString(R.string.no_camera));

        // With no app handling the video scheme yet, the video item toasts an error instead of
        // handing off.
        shadowOf(inspection).clickMenuItem(R.id.action_media);
        answer(DialogInterface.BUTTON_POSITIVE);
        toasted(inspection.getString(R.string.errorResolvingCitNowActivity));

        // Registers a component that accepts `ACTION_VIEW` with the default category for the
        // scheme. The hand-off can then resolve, and is started with a URL-encoded query and
        // exactly `FLAG_ACTIVITY_NEW_TASK`.
        ComponentName app = new ComponentName("com.example.video", "com.example.video.Session");
        shadowOf(inspection.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("citnow.service.public");
        shadowOf(inspection.getPackageManager()).addIntentFilterForActivity(app, filter);
        shadowOf(inspection).clickMenuItem(R.id.action_media);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent handOff = shadowOf(inspection).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handOff.getAction());
        assertEquals("citnow.service.public://session/new?version=3&identifier=YA19%20KZT&customer=Mr%20J%20Smith&jobnumber=10231&evprof=16",
                handOff.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, handOff.getFlags());
    }

    // ---- job 5: sections and items ----

    /** Opens 9001's items by a header link (lineItems = all, lineIdentified, lineSold). */
    private Activity details(int link)
    {
        // Each call opens 9001 afresh, follows the given header link and waits until at least one
        // section row is shown.
        Activity inspection = open(9001);
        inspection.findViewById(link).performClick();
        Activity details = next(inspection);
        Screens.waitFor(() -> ((LinearLayout) details.findViewById(R.id.inspectionList)).getChildCount() > 0);
        return details;
    }

    /** The names of the sections shown. */
    private static String sections(Activity details)
    {
        // Joins section names with a bare comma, so an empty list gives "" (see the Sold filter
        // below).
        LinearLayout list = details.findViewById(R.id.inspectionList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText());
        return names.toString();
    }

    /** The section row shown under this name, or with a subsection name the row within it that starts so. */
    private static View shown(Activity details, String section, String subsection)
    {
        // Sections match by exact name, and subsections by prefix, so "Front pads" finds the row
        // "Front pads 4mm". Only subsection rows already present in the section's
        // `inspectionDetailsList` are searched.
        LinearLayout list = details.findViewById(R.id.inspectionList);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (!((TextView) row.findViewById(R.id.description)).getText().toString().equals(section)) continue;
            if (subsection == null) return row;
            LinearLayout subs = row.findViewById(R.id.inspectionDetailsList);
            for (int j = 0; j < subs.getChildCount(); j++)
                if (((TextView) subs.getChildAt(j).findViewById(R.id.description)).getText().toString().startsWith(subsection)) return subs.getChildAt(j);
        }
        throw new AssertionError("not shown: " + section + "/" + subsection);
    }

    private static int rag(View row)
    {
        // Reads the RAG colour from the row's `ColorDrawable` background, which is then compared
        // with `ragGreen` or `grey`.
        return ((ColorDrawable) row.findViewById(R.id.imgRagDetail).getBackground()).getColor();
    }

    @Test
    public void browsesSectionsByAllSoldAndIdentified()
    {
        // The identified link opens with the Identified toggle on and shows only Brakes and Tyres.
        Activity details = details(R.id.lineIdentified);
        assertTrue(((ToggleButton) details.findViewById(R.id.btn_Identified)).isChecked());
        assertEquals("Brakes,Tyres", sections(details));
        assertEquals("Front pads 4mm", ((TextView) shown(details, "Brakes", "Front pads").findViewById(R.id.description)).getText());

        // All adds the unmapped-previous group in first place, plus Under Bonnet and Exterior.
        // Sold shows no sections, so the names join to "".
        details.findViewById(R.id.btn_All).performClick();
        assertEquals(details.getString(R.string.unmapped_previous) + ",Under Bonnet,Brakes,Tyres,Exterior", sections(details));
        shown(details, "Tyres", null).performClick();
        shown(details, "Tyres", "Offside Rear Tyre");

        details.findViewById(R.id.btn_Sold).performClick();
        assertEquals("", sections(details));
    }

    @Test
    public void marksSubsectionsGreenInBulkAndSavesThem()
    {
        // A long click on an opened section turns all its subsections green. A long click on one
        // subsection toggles it alone, green to grey or grey to green.
        Activity details = details(R.id.lineItems);
        View exterior = shown(details, "Exterior", null);
        exterior.performClick();
        exterior.performLongClick();
        int green = details.getColor(R.color.ragGreen);
        assertEquals(green, rag(shown(details, "Exterior", "Lights")));
        assertEquals(green, rag(shown(details, "Exterior", "Exhaust")));
        // one more green and one back to grey, each on its own
        shown(details, "Under Bonnet", null).performClick();
        shown(details, "Under Bonnet", "Coolant").performLongClick();
        assertEquals(green, rag(shown(details, "Under Bonnet", "Coolant")));
        shown(details, "Exterior", "Exhaust").performLongClick();
        assertEquals(details.getColor(R.color.grey), rag(shown(details, "Exterior", "Exhaust")));

        // Leaving saves the marks. Two keys remain, one for each subsection still green; Exhaust,
        // turned back to grey, is not among them.
        details.onBackPressed();
        assertEquals(InspectionActivity.class, next(details).getClass());
        assertEquals(Map.of("4,41", true, "1,12", true), stored(9001).Greens);
    }

    @Test
    public void subsectionMarkedGreenThenItsSectionTwiceIsNotPosted()
    {
        // Lights is green, then the whole section goes green, then grey again. Lights ends grey,
        // and leaving posts nothing, so `Greens` stays empty.
        Activity details = details(R.id.lineItems);
        View exterior = shown(details, "Exterior", null);
        exterior.performClick();
        shown(details, "Exterior", "Lights").performLongClick();
        // the whole section green, then grey again
        exterior.performLongClick();
        exterior.performLongClick();
        assertEquals(details.getColor(R.color.grey), rag(shown(details, "Exterior", "Lights")));

        details.onBackPressed();
        assertEquals(InspectionActivity.class, next(details).getClass());
        assertTrue(stored(9001).Greens.isEmpty());
    }

    /** Marks saved on the way to an unmapped item are not posted again once back on the same list. */
    @Test
    public void savedMarksAreNotPostedAgainAfterReturning()
    {
        // Starts with Lights already green in the store. The details screen is built through a
        // controller so it can be resumed after the unmapped screen.
        stored(9001).Greens.put("4,41", true);
        Activity inspection = open(9001);
        inspection.findViewById(R.id.lineItems).performClick();
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(inspection)) != null);
        ActivityController<InspectionDetailsActivity> c = Robolectric.buildActivity(InspectionDetailsActivity.class, next[0]).setup();
        Activity details = c.get();
        Screens.waitFor(() -> ((LinearLayout) details.findViewById(R.id.inspectionList)).getChildCount() > 0);
        shown(details, "Exterior", null).performClick();
        // The long click turns the stored green Lights grey. Opening the unmapped item saves that
        // change on the way, which empties `Greens`.
        shown(details, "Exterior", "Lights").performLongClick();
        shown(details, details.getString(R.string.unmapped_previous), "Electrical").performClick();
        Activity unmapped = next(details);
        assertTrue(stored(9001).Greens.isEmpty());
        Screens.waitFor(() -> unmapped.findViewById(R.id.btnSave).isEnabled());

        // back on the same list, reloaded: Lights grey, marked green again
        unmapped.onBackPressed();
        // Resuming reloads the list, so Lights comes back grey. Greening it and leaving stores
        // exactly that one key again, once.
        c.pause().resume();
        Screens.waitFor(() -> ((LinearLayout) details.findViewById(R.id.inspectionList)).getChildCount() > 0);
        assertEquals(details.getColor(R.color.grey), rag(shown(details, "Exterior", "Lights")));
        shown(details, "Exterior", "Lights").performLongClick();
        details.onBackPressed();
        assertEquals(InspectionActivity.class, next(details).getClass());
        assertEquals(Map.of("4,41", true), stored(9001).Greens);
    }

    // ---- job 6: unmapped previous items ----

    @Test
    public void mapsAnUnmappedItem()
    {
        // The unmapped screen shows the old item's section and subsection. It enables Save once
        // its mapping choices have loaded.
        Activity details = details(R.id.lineItems);
        shown(details, details.getString(R.string.unmapped_previous), "Electrical").performClick();
        Activity unmapped = next(details);
        assertEquals("Electrical", text(unmapped, R.id.txtUnmappedSection));
        assertEquals("Number Plate Lamp", text(unmapped, R.id.txtUnmappedSubSection));
        Screens.waitFor(() -> unmapped.findViewById(R.id.btnSave).isEnabled());
        select(unmapped, R.id.txtMappedSection, "Exterior");
        // a section alone is not enough
        unmapped.findViewById(R.id.btnSave).performClick();
        toasted(unmapped.getString(R.string.select_mapping));
        assertEquals(1, stored(9001).UnmappedPreviousItems.size());

        // The subsection spinner refills for the chosen section; the wait expects exactly 3
        // entries before selecting Lights.
        Screens.waitFor(() -> ((Spinner) unmapped.findViewById(R.id.txtMappedSubSection)).getCount() == 3);
        select(unmapped, R.id.txtMappedSubSection, "Lights");
        // offline: nothing saved, and the choice can be saved again once back online
        online(false);
        // Offline, Save toasts and leaves both spinners and Save enabled, so the same choice can
        // be saved again.
        unmapped.findViewById(R.id.btnSave).performClick();
        toasted(unmapped.getString(R.string.waiting_for_network));
        for (int id : new int[]{R.id.txtMappedSection, R.id.txtMappedSubSection, R.id.btnSave})
            assertTrue(unmapped.findViewById(id).isEnabled());
        online(true);
        // Online, Save finishes the screen and stores the mapping under the chosen section and
        // subsection key, with `ItemId` 7705. It also empties the unmapped list.
        unmapped.findViewById(R.id.btnSave).performClick();
        Screens.waitFor(() -> unmapped.isFinishing());
        toasted(unmapped.getString(R.string.item_mapped));
        assertEquals(7705, stored(9001).Mapped.get("4,41").get("ItemId").getAsInt());
        assertTrue(stored(9001).UnmappedPreviousItems.isEmpty());
    }
}
