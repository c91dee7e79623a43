package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

/** Booking jobs (details, status, vehicle, to-do list, notes, media), through the real screens against the stand-in. */
public class BookingTest extends AppTest
{
    /** Logs in as 1001, opens the Jobs tab of the dashboard and taps the booking with this id. */
    protected Activity openBooking(int bookingId)
    {
        return Screens.start(bookingIntent(login("1001", "Spanner1"), bookingId));
    }

    /** On the dashboard, opens the Jobs tab and taps the booking with this id; returns the intent it fires. */
    static Intent bookingIntent(Activity dashboard, int bookingId)
    {
        tab(dashboard, 1);
        ListView list = (ListView) fragment(dashboard, AllocatedBookingsActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).BookingId == bookingId)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(dashboard)) != null);
        return next[0];
    }

    /** Taps the tab at this position on the screen's PagerSlidingTabStrip. */
    static void tab(Activity screen, int position)
    {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        Screens.waitFor(() -> true);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity screen, Class<T> type)
    {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View v, int id)
    {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void openABookingShowsItsDetails()
    {
        Activity booking = openBooking(10231);
        assertEquals(BookingManagementActivity.class, booking.getClass());
        View details = fragment(booking, BookingDetailsActivity.class).getView();
        Screens.waitFor(() -> !text(details, R.id.bookingId).isEmpty());
        assertEquals("10231", text(details, R.id.bookingId));
        assertEquals("Mr J Smith", text(details, R.id.txtCustomer));
        assertEquals("YA19 KZT", text(details, R.id.txtRegNo));
        assertEquals("Volkswagen Golf 1.5 TSI Life 5dr", text(details, R.id.txtVehicle));
        assertEquals("Arrived", text(details, R.id.txtStatus));
        assertEquals("WAIT", text(details, R.id.txtFacilities));
        assertEquals("K12", text(details, R.id.txtKeyNo));
        assertEquals("3", text(details, R.id.txtBayNo));
        assertEquals("To Do List (2)", text(details, R.id.btnChecklist));
        assertEquals("Notes (2)", text(details, R.id.btnNotes));
        System.out.println("DUE " + text(details, R.id.txtDueIn) + " / " + text(details, R.id.txtDueOut));
        assertEquals(3, ((ViewGroup) details.findViewById(R.id.labourList)).getChildCount());
    }

    @Test
    public void changeTheStatusToFinishedOffersToUnsetWorkshopMode()
    {
        Activity booking = openBooking(10232);
        View details = fragment(booking, BookingDetailsActivity.class).getView();
        Screens.waitFor(() -> text(details, R.id.txtStatus).equals("Work in Progress"));
        details.findViewById(R.id.imgStatusChange).performClick();
        Activity change = next(booking);
        assertEquals(ChangeStatusActivity.class, change.getClass());
        android.widget.GridView grid = change.findViewById(R.id.gridView1);
        Screens.waitFor(() -> grid.getAdapter() != null);
        int finished = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((uk.co.wellelor.aftersalesv2.Model.BookingStatus) grid.getAdapter().getItem(i)).Code.equals("F")) finished = i;
        grid.performItemClick(grid.getAdapter().getView(finished, null, grid), finished, finished);
        change.findViewById(R.id.btnUpdate).performClick();
        Screens.waitFor(change::isFinishing);
        assertEquals("F", server.store.booking("NGM01", 10232).Status);
        org.robolectric.Shadows.shadowOf(booking).receiveResult(org.robolectric.Shadows.shadowOf(booking).getNextStartedActivityForResult().intent,
                org.robolectric.Shadows.shadowOf(change).getResultCode(), org.robolectric.Shadows.shadowOf(change).getResultIntent());
        Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Activity web = next(booking);
        assertEquals(WebViewActivity.class, web.getClass());
        System.out.println("URL " + web.getIntent().getStringExtra("url"));
    }

    /** Opens booking 10231 and waits for its details to load. */
    protected Activity bookingLoaded(int bookingId, View[] details)
    {
        Activity booking = openBooking(bookingId);
        details[0] = fragment(booking, BookingDetailsActivity.class).getView();
        Screens.waitFor(() -> text(details[0], R.id.bookingId).equals(String.valueOf(bookingId)));
        return booking;
    }

    @Test
    public void viewTheVehicleAndItsServiceHistory()
    {
        View[] details = new View[1];
        Activity booking = bookingLoaded(10231, details);
        details[0].findViewById(R.id.imgVehicleHistory).performClick();
        Activity history = next(booking);
        assertEquals(VehicleHistoryActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null && !text(history, R.id.txtColour).isEmpty());
        assertEquals("YA19 KZT", text(history, R.id.regno));
        assertEquals("WVWZZZAUZKW123456", text(history, R.id.txtChassis));
        assertEquals("Atlantic Blue", text(history, R.id.txtColour));
        assertEquals("1.5 TSI EVO 130PS", text(history, R.id.txtEngineNo));
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Annual service, front wiper blades", text(row, R.id.details));
        System.out.println("ROW " + text(row, R.id.date) + " | " + text(row, R.id.booking) + " | " + text(row, R.id.mileage));
    }

    @Test
    public void workTheToDoListAndRecordMileage()
    {
        View[] details = new View[1];
        Activity booking = bookingLoaded(10231, details);
        details[0].findViewById(R.id.btnChecklist).performClick();
        Activity checklist = next(booking);
        assertEquals(ChecklistActivity.class, checklist.getClass());
        ViewGroup items = checklist.findViewById(R.id.checklistList);
        Screens.waitFor(() -> items.getChildCount() == 3);
        assertTrue(checklist.findViewById(R.id.txtMileageIn).isEnabled());
        type(checklist, R.id.txtMileageIn, "41250");
        items.getChildAt(0).performClick();
        Activity item = next(checklist);
        assertEquals(41250, (int) server.store.booking("NGM01", 10231).MileageIn);
        assertEquals(ChecklistItemActivity.class, item.getClass());
        Screens.waitFor(() -> item.findViewById(R.id.btnSave).isEnabled());
        assertEquals("Seat and steering wheel covers fitted", text(item, R.id.title));
        ((android.widget.Spinner) item.findViewById(R.id.txtOutcome)).setSelection(1);
        type(item, R.id.txtComments, "Covers on");
        item.findViewById(R.id.btnSave).performClick();
        Screens.waitFor(item::isFinishing);
        Store_CheckItem: {
            standin.Store.CheckItem c = server.store.booking("NGM01", 10231).Checklist.get(0);
            assertEquals(1, (int) c.OutcomeId);
            assertEquals("Covers on", c.Comments);
            assertEquals("Tom Baker", c.OpName);
        }
    }

    @Test
    public void readTheBookingsNotes()
    {
        View[] details = new View[1];
        Activity booking = bookingLoaded(10231, details);
        details[0].findViewById(R.id.btnNotes).performClick();
        Activity notes = next(booking);
        assertEquals(NotesActivity.class, notes.getClass());
        ViewGroup list = notes.findViewById(R.id.notesList);
        Screens.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Customer waiting in showroom, please call when done.", text(list.getChildAt(0), R.id.details));
        assertEquals("Status: Completed", text(list.getChildAt(1), R.id.status));
    }
}
