/*
 * Exercises the technician and controller dashboards end to end: their tab strips, the fragment on
 * each tab, the technician account panel, the allocated jobs list, the uploads list, dealer
 * switching and the toolbar menus. technicianDashboard logs in as 1001 and keeps an
 * ActivityController, so a test can stop and resume the same activity. controllerDashboard logs in
 * as 2002 and picks a dealer first. Helpers find tab views, fragments with views, list rows and
 * column text, and they read or seed the media uploads table through DatabaseHandler. Tests change
 * the server store directly to mimic changes made elsewhere, then check that the screens catch up
 * after a wait or a simulated pull-down.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;

/** The dashboards, their tabs and menus, through the real screens against the server stand-in. */
public class DashboardTest extends AppTest
{
    @Test
    public void dashboardDrawsThreeTabsAndKeepsTheJobsTabChosen()
    {
        // The controller is kept so the lifecycle can be driven below.
        ActivityController<DashboardActivity> controller = technicianDashboard();
        DashboardActivity dash = controller.get();
        ViewGroup tabs = tabs(dash);
        assertEquals(List.of("DASHBOARD", "JOBS", "UPLOADS"), titles(tabs));
        ViewPager pager = dash.findViewById(R.id.viewpager);
        // The pager starts on the first tab.
        assertEquals(0, pager.getCurrentItem());

        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Opening a job from the Jobs tab stores tab 1 in settings, and the resume below expects
        // the pager to be back on that tab.
        ListView jobs = rows(fragment(dash, AllocatedBookingsActivity.class));
        tap(jobs, 0);
        assertEquals(BookingManagementActivity.class.getName(), Screens.nextScreen(dash).getComponent().getClassName());
        assertEquals(1, settings().getDashboardTab());

        // Back from the booking: the dashboard comes to the front on the Jobs tab
        controller.pause().stop().restart().start().resume();
        assertEquals(1, ((ViewPager) dash.findViewById(R.id.viewpager)).getCurrentItem());
        // Still three tabs, so returning to the front does not add the tabs a second time.
        assertEquals(3, tabs(dash).getChildCount());
    }

    @Test
    public void technicianSeesStatusAndStatsThenStartsAndFinishesWork()
    {
        DashboardActivity dash = technicianDashboard().get();
        View account = fragment(dash, TechnicianAccountActivity.class).getView();
        // The account panel fills after the screen appears, so the test waits for the name.
        Screens.waitFor(() -> text(account, R.id.opname).length() > 0);
        assertEquals("1001", text(account, R.id.opnum));
        assertEquals("Tom Baker", text(account, R.id.opname));
        // Before work starts, the server's state reads Off Site with 2 allocated jobs.
        assertEquals("Off Site", text(account, R.id.status));
        assertEquals("2", text(account, R.id.jobs));
        assertEquals(View.VISIBLE, account.findViewById(R.id.grpStatistics).getVisibility());
        Button startFinish = account.findViewById(R.id.btnStartFinish);
        assertEquals("Start Work", startFinish.getText().toString());

        startFinish.performClick();
        assertEquals("Work started.", toast());
        // The status changes only once the server has answered, so the test waits rather than
        // asserting at once.
        Screens.waitFor(() -> text(account, R.id.status).equals("Available"));
        assertNotNull(server.store.tech("1001", "NGM01").StartedWork);
        assertEquals("Finish Work", startFinish.getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.btnUpdate).getVisibility());

        // Clears the earlier toast so that toast() returns the finish message and not the start
        // one.
        ShadowToast.reset();
        startFinish.performClick();
        assertEquals("Work finished.", toast());
        Screens.waitFor(() -> text(account, R.id.status).equals("Off Site"));
        assertEquals(null, server.store.tech("1001", "NGM01").StartedWork);
    }

    @Test
    public void startWorkRefusedByTheServerSaysSoAndShowsTheServersState()
    {
        DashboardActivity dash = technicianDashboard().get();
        View account = fragment(dash, TechnicianAccountActivity.class).getView();
        Screens.waitFor(() -> text(account, R.id.btnStartFinish).equals("Start Work"));
        // meanwhile work was started on another device
        server.store.tech("1001", "NGM01").StartedWork = Store.now();
        account.findViewById(R.id.btnStartFinish).performClick();
        assertEquals(dash.getString(R.string.start_work_error), toast());
        // After the refusal the button follows the server's started state, so the panel was
        // reloaded.
        Screens.waitFor(() -> text(account, R.id.btnStartFinish).equals("Finish Work"));
    }

    @Test
    public void technicianSetsANonProductiveStatus() throws Exception
    {
        // Work must already be started for the update button to appear.
        server.store.tech("1001", "NGM01").StartedWork = Store.now();
        DashboardActivity dash = technicianDashboard().get();
        View account = fragment(dash, TechnicianAccountActivity.class).getView();
        Screens.waitFor(() -> account.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        account.findViewById(R.id.btnUpdate).performClick();
        Activity status = next(dash);
        assertEquals(ChangeTechStatusActivity.class, status.getClass());
        Screens.waitFor(() -> status.findViewById(R.id.btnChangeStatus).isEnabled());

        // nothing chosen yet
        status.findViewById(R.id.btnChangeStatus).performClick();
        assertEquals(status.getString(R.string.select_tech_status), toast());

        Spinner types = status.findViewById(R.id.tech_status);
        // The spinner is left on its initial choice for the first tap, which is refused; Lunch
        // sits at position 2.
        assertEquals("Lunch", types.getItemAtPosition(2));
        types.setSelection(2);
        // offline, nothing is sent and the button stays usable for a retry
        online(false);
        assertEquals(status.getString(R.string.waiting_for_network), clickToast(status, R.id.btnChangeStatus));
        assertTrue(status.findViewById(R.id.btnChangeStatus).isEnabled());
        online(true);
        status.findViewById(R.id.btnChangeStatus).performClick();
        // The screen closes itself after a successful update.
        Screens.waitFor(status::isFinishing);
        assertEquals("Status updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("LUN", server.store.tech("1001", "NGM01").NpCode);
        // back on the dashboard, a pull-down shows it
        swipe(account.findViewById(R.id.swiperefresh));
        Screens.waitFor(() -> text(account, R.id.status).equals("Lunch"));
    }

    @Test
    public void technicianOpensTheJobHeIsClockedOn()
    {
        Store.Clock c = clockedOn("1001", 10231, 1);
        c.Description = "Annual service";
        // on it for two hours against 1.5 allowed
        c.DateTimeOn = LocalDateTime.now().minusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        server.store.tech("1001", "NGM01").StartedWork = Store.now();

        DashboardActivity dash = technicianDashboard().get();
        View account = fragment(dash, TechnicianAccountActivity.class).getView();
        // Waits for the clocked job number before checking the rest of the panel.
        Screens.waitFor(() -> text(account, R.id.job).equals("10231"));
        assertEquals("Allocated to Job", text(account, R.id.status));
        assertEquals("YA19 KZT", text(account, R.id.regno));
        // While a clocking is open, the start/finish button reads Clock Off.
        assertEquals("Clock Off", ((Button) account.findViewById(R.id.btnStartFinish)).getText().toString());
        // overrun: the clocking block turns red
        assertEquals(dash.getColor(R.color.colorTransparentRed),
                ((ColorDrawable) account.findViewById(R.id.clocking_details).getBackground()).getColor());

        // The load icon opens the booking and saves both the booking number and its unique booking
        // id in settings.
        account.findViewById(R.id.imgBookingLoad).performClick();
        Activity booking = next(dash);
        assertEquals(BookingManagementActivity.class, booking.getClass());
        assertEquals(10231, settings().getBookingId());
        assertEquals(50001, settings().getCurrentUniqueBookingID());
    }

    @Test
    public void allocatedJobsListRefreshesBySwipingAndOpensOne() throws Exception
    {
        DashboardActivity dash = technicianDashboard().get();
        tabs(dash).getChildAt(1).performClick();
        AllocatedBookingsActivity jobs = fragment(dash, AllocatedBookingsActivity.class);
        ListView list = rows(jobs);
        // 1001 starts with two allocated bookings, in this order.
        assertEquals(List.of("10231", "10232"), column(list, R.id.booking));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("YA19 KZT", text(row, R.id.regno));
        assertEquals("Mr J Smith", text(row, R.id.salutation));

        // a job allocated meanwhile shows after a swipe
        synchronized (server.store)
        {
            server.store.bookingByUbid(50003).AllocatedTo.add("1001");
        }
        SwipeRefreshLayout swipe = jobs.getView().findViewById(R.id.swiperefresh);
        swipe(swipe);
        // The new row appears only after the refresh completes, and isRefreshing turning false
        // shows that the fragment stopped the spinner.
        Screens.waitFor(() -> column(list, R.id.booking).size() == 3);
        assertEquals(List.of("10231", "10232", "10233"), column(list, R.id.booking));
        assertFalse(swipe.isRefreshing());

        tap(list, 2);
        assertEquals(BookingManagementActivity.class, next(dash).getClass());
        assertEquals(10233, settings().getBookingId());
        assertEquals(50003, settings().getCurrentUniqueBookingID());
        assertEquals("BV20 ONX", settings().getRegNo());
    }

    @Test
    public void uploadsTabRetriesAFailedUploadAndClearsFinishedOnes()
    {
        // Seeds three rows: one failed three times, one uploaded with media id 7, and one waiting
        // after a single failure.
        addUpload("/sdcard/failed.jpg", 0, 3);
        addUpload("/sdcard/done.jpg", 7, 0);
        addUpload("/sdcard/waiting.jpg", 0, 1);
        DashboardActivity dash = technicianDashboard().get();
        tabs(dash).getChildAt(2).performClick();
        MediaActivity media = fragment(dash, MediaActivity.class);
        ListView list = media.getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());

        // Finds the row by file name, since the list's order is not assumed.
        int failed = position(list, "/sdcard/failed.jpg");
        View row = list.getAdapter().getView(failed, null, list);
        assertEquals("Failed", text(row, R.id.status));
        // Tapping a failed row asks first; answering Yes resets its failed count to 0 and starts
        // the upload service with its path.
        tap(list, failed);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
        assertEquals(0, uploads().get("/sdcard/failed.jpg").getFailedAttempts());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("/sdcard/failed.jpg", service.getStringExtra("FILE_PATH"));

        // clear uploaded keeps the failed and waiting ones; clear all also drops the failed one (the retried one now waits)
        addUpload("/sdcard/failed2.jpg", 0, 3);
        // Clear uploaded removes only the row with a media id; clear all then drops failed2, with
        // three failures, and keeps the reset failed.jpg and waiting.jpg.
        media.getView().findViewById(R.id.btnClearUploaded).performClick();
        assertEquals(Set.of("/sdcard/failed.jpg", "/sdcard/waiting.jpg", "/sdcard/failed2.jpg"), uploads().keySet());
        media.getView().findViewById(R.id.btnClearAll).performClick();
        assertEquals(Set.of("/sdcard/failed.jpg", "/sdcard/waiting.jpg"), uploads().keySet());
        // The adapter shows the two rows that are left.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void controllerDashboardDrawsItsFourTabs()
    {
        Activity dash = controllerDashboard();
        ViewGroup tabs = tabs(dash);
        assertEquals(List.of("JOBS", "EMPLOYEE", "AUTHORISED WORK", "WORKSHOP STATUS"), titles(tabs));
        tabs.getChildAt(3).performClick();
        assertEquals(3, ((ViewPager) dash.findViewById(R.id.viewpager)).getCurrentItem());
        // After moving to the fourth tab, a MediaActivity fragment with a view exists.
        assertTrue(fragment(dash, MediaActivity.class) != null);
    }

    @Test
    public void switchingDealerFromEitherDashboardReturnsToTheRightOne()
    {
        Activity controller = controllerDashboard();
        assertEquals("NGM01", text(controller, R.id.toolbar_title));
        shadowOf(controller).clickMenuItem(R.id.select_dealer);
        // In these dealer lists, position 2 picks NGM03 and position 1 picks NGM01.
        Activity again = pickDealer(next(controller), 2);
        assertEquals(ControllerDashboardActivity.class, again.getClass());
        assertEquals("NGM03", settings().getDealerCode());
        assertEquals("NGM03", text(again, R.id.toolbar_title));

        // 1001 has a single dealer, so logging in goes straight to the technician dashboard.
        Activity dash = logOutAndIn(again, "1001", "Spanner1");
        assertEquals(DashboardActivity.class, dash.getClass());
        shadowOf(dash).clickMenuItem(R.id.select_dealer);
        assertEquals(DashboardActivity.class, pickDealer(next(dash), 1).getClass());
        assertEquals("NGM01", settings().getDealerCode());
    }

    @Test
    public void dashboardMenusOpenSearchClockingsSettingsAndLogout()
    {
        DashboardActivity dash = technicianDashboard().get();
        assertMenu(dash, BookingSearchActivity.class, ClockingSearchActivity.class);
        // the controller's menu has no clockings case
        Activity controller = pickDealer(logOutAndIn(dash, "2002", "Advisor7"), 1);
        assertMenu(controller, BookingSearchActivity.class, null);
    }

    /**
     * Clicks the four menu items in turn and compares the class name of the screen each one
     * started; a null entry expects no screen, which is how the controller's missing clockings
     * item is checked.
     */
    private static void assertMenu(Activity dash, Class<?> search, Class<?> clockings)
    {
        int[] items = { R.id.action_search, R.id.view_clockings, R.id.settings, R.id.logout };
        Class<?>[] screens = { search, clockings, ViewSettingsActivity.class, LoginActivity.class };
        for (int i = 0; i < items.length; i++)
        {
            shadowOf(dash).clickMenuItem(items[i]);
            Intent next = Screens.nextScreen(dash);
            assertEquals(screens[i] == null ? null : screens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    // ---- helpers

    /** What a pull-down does: the layout shows its spinner and calls its refresh listener. */
    private static void swipe(SwipeRefreshLayout layout) throws Exception
    {
        // Reads the private mListener field by reflection, because setRefreshing(true) only shows
        // the spinner and does not call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Logs in as the one-dealer technician; keeps the dashboard's controller, so it can go to the back and return. */
    private ActivityController<DashboardActivity> technicianDashboard()
    {
        Activity login = configure();
        type(login, R.id.agent, "1001");
        type(login, R.id.password, "Spanner1");
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(login)) != null);
        // setup takes the dashboard built from the login's intent through create, start and
        // resume.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, next[0]).setup();
        // the settings screen may have toasted its check of the server typed in an earlier test
        ShadowToast.reset();
        return dashboard;
    }

    /** Logs in as the controller with two dealers and picks the first. */
    private Activity controllerDashboard()
    {
        Activity select = login("2002", "Advisor7");
        assertEquals(SelectDealerActivity.class, select.getClass());
        Activity dash = pickDealer(select, 1);
        assertEquals(ControllerDashboardActivity.class, dash.getClass());
        return dash;
    }

    /** Logs out through the dashboard's menu and logs in again as another user. */
    private static Activity logOutAndIn(Activity dash, String agent, String password)
    {
        shadowOf(dash).clickMenuItem(R.id.logout);
        Activity login = next(dash);
        type(login, R.id.agent, agent);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        return next(login);
    }

    private static Activity pickDealer(Activity select, int position)
    {
        // The button is enabled only after the dealer list loads, so the selection is made after
        // the wait.
        Screens.waitFor(() -> select.findViewById(R.id.btnLogin).isEnabled());
        ((Spinner) select.findViewById(R.id.select_dealer)).setSelection(position);
        select.findViewById(R.id.btnLogin).performClick();
        return next(select);
    }

    private static GlobalSettings settings()
    {
        return GlobalSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The tab strip's row of tabs. */
    private static ViewGroup tabs(Activity dash)
    {
        return (ViewGroup) ((ViewGroup) dash.findViewById(R.id.tabs)).getChildAt(0);
    }

    private static List<String> titles(ViewGroup tabs)
    {
        List<String> titles = new ArrayList<>();
        // Each tab view is cast to TextView to read its title.
        for (int i = 0; i < tabs.getChildCount(); i++) titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        return titles;
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type)
    {
        // Calls Screens.waitFor once, then returns the first fragment of the type whose view is
        // created, or null when there is none.
        Screens.waitFor(() -> true);
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** The fragment's list once it has rows. */
    private static ListView rows(Fragment fragment)
    {
        ListView list = fragment.getView().findViewById(R.id.list);
        // Waits for an adapter with at least one row.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static void tap(ListView list, int position)
    {
        // Builds a fresh row view to pass as the clicked view, and uses the position as the id
        // too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of one view in every row of the list. */
    private static List<String> column(ListView list, int id)
    {
        List<String> values = new ArrayList<>();
        // With no adapter yet, this returns an empty list instead of failing, which the swipe
        // test's wait depends on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            values.add(text(list.getAdapter().getView(i, null, list), id));
        return values;
    }

    private static int position(ListView list, String fileName)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MediaItem) list.getAdapter().getItem(i)).getFileName().equals(fileName)) return i;
        // Returns -1 when no row has that file name.
        return -1;
    }

    /** Queues a media upload as the capture screens do; mediaId above 0 marks it uploaded. */
    private static void addUpload(String fileName, int mediaId, int failedAttempts)
    {
        MediaItem item = new MediaItem();
        item.setFileName(fileName);
        item.setSiteName("Northgate Motors Group");
        item.setUniqueBookingId(50001);
        item.setBooking(10231);
        item.setRegNo("YA19 KZT");
        item.setCustomerName("Mr J Smith");
        item.setDealerCode("NGM01");
        // A failed item gets an error message; a mediaId above 0 sets the last chunk to -1, and
        // other items start at chunk 0.
        item.setErrorMessage(failedAttempts > 0 ? "Host unreachable" : "");
        item.setDetails("");
        item.setMediaId(mediaId);
        item.setLastChunk(mediaId > 0 ? -1 : 0);
        item.setFailedAttempts(failedAttempts);
        item.setCreatedDateToNow();
        // The handler is closed in finally, even if the insert throws.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        try
        {
            db.createMediaUploadsTableHelper().addMediaItem(item);
        } finally
        {
            db.close();
        }
    }

    /** The media uploads table, by file name, oldest first. */
    private static java.util.Map<String, MediaItem> uploads()
    {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        try
        {
            java.util.Map<String, MediaItem> all = new java.util.LinkedHashMap<>();
            List<MediaItem> items = db.createMediaUploadsTableHelper().getAllMediaItems();
            // Walks the list backwards into a LinkedHashMap, so keys follow the reversed list
            // order; for a repeated file name, the value from the earliest index is put last and
            // wins.
            for (int i = items.size() - 1; i >= 0; i--) all.put(items.get(i).getFileName(), items.get(i));
            return all;
        } finally
        {
            db.close();
        }
    }
}
