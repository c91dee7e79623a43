/*
 * Each test logs in through the shared login helper, opens a search screen from the dashboard menu
 * and drives it as a user would, by spinner, text box, date picker and Search button. Results are
 * read back with column, which inflates every row of the screen's list and pulls one view's text,
 * so assertions compare plain string lists. Replies arrive off the main thread, so checks that
 * follow a search go through Screens.waitFor, which keeps running the main looper until the list
 * or progress bar shows the expected state or 10 s pass.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

/** The booking and clocking searches, opened from the dashboard's menu, against the server stand-in. */
public class SearchTest extends AppTest
{
    @Test
    public void searchesBookingsByIdRegNameAndDateThenOpensOne()
    {
        Activity search = fromDashboard(R.id.action_search);
        assertEquals(BookingSearchActivity.class, search.getClass());

        // Spinner positions 0 to 3 select ID, registration, name and date in; as these calls show,
        // registration and name share the txtName box.
        searchBy(search, 0, R.id.txtID, "10232");
        assertEquals(List.of("10232"), column(search, R.id.booking));
        searchBy(search, 1, R.id.txtName, "ya19kzt");
        // A registration search can match more than one booking; both rows come back in this
        // order.
        assertEquals(List.of("10198", "10231"), column(search, R.id.booking));
        searchBy(search, 2, R.id.txtName, "Pat");
        assertEquals(List.of("10232"), column(search, R.id.booking));

        // date in: picking a date searches at once
        choose(search, 3);
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtDate).getVisibility());
        search.findViewById(R.id.txtDate).performClick();
        // The date comes from the clock at run time, not a fixed value.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDate(tomorrow);
        // Picking the date starts the search with no Search press, so the test polls until the
        // list shows the single expected row.
        Screens.waitFor(() -> column(search, R.id.booking).equals(List.of("10233")));

        ListView list = search.findViewById(R.id.list);
        // A freshly inflated row view, position 0 and id 0, are passed so the list's item listener
        // fires as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(BookingManagementActivity.class, next(search).getClass());
        // Opening a row stores that booking's number, unique id and registration in
        // GlobalSettings.
        GlobalSettings settings = GlobalSettings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(10233, settings.getBookingId());
        assertEquals(50003, settings.getCurrentUniqueBookingID());
        assertEquals("BV20 ONX", settings.getRegNo());
    }

    @Test
    public void bookingSearchAsksForAValueAndSaysWhenNothingIsFound()
    {
        Activity search = fromDashboard(R.id.action_search);
        choose(search, 0);
        button(search, R.string.search).performClick();
        assertEquals(search.getString(R.string.enter_search_details), toast());

        // Clears the toasts recorded so far, so the next check sees only the one this search
        // shows.
        ShadowToast.reset();
        searchBy(search, 2, R.id.txtName, "Nobody");
        assertEquals(search.getString(R.string.no_bookings_found), toast());
        // An empty result leaves the list with no adapter at all, not an empty one.
        assertEquals(null, ((ListView) search.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void listsMyClockingsBetweenTwoDatesWithOrWithoutNonProductive()
    {
        Activity clockings = fromDashboard(R.id.view_clockings);
        assertEquals(ClockingSearchActivity.class, clockings.getClass());
        assertEquals("1001", ((TextView) clockings.findViewById(R.id.empno)).getText().toString());

        // today, as the boxes start: nothing clocked yet
        button(clockings, R.string.search).performClick();
        assertEquals(clockings.getString(R.string.no_clockings_found), toast());

        // picking yesterday as the first date searches at once: the two jobs
        clockings.findViewById(R.id.txtDateIn).performClick();
        pickDate(LocalDate.now().minusDays(1));
        // Waits on the count first, so a wrong order fails on the assertion below with the actual
        // list instead of timing out.
        Screens.waitFor(() -> column(clockings, R.id.booking).size() == 2);
        assertEquals(List.of("Booking: 10198", "Booking: 10232"), column(clockings, R.id.booking));

        // with non-productive time: available and lunch too, shown without booking
        ((CheckBox) clockings.findViewById(R.id.chkNonProd)).setChecked(true);
        button(clockings, R.string.search).performClick();
        Screens.waitFor(() -> column(clockings, R.id.description).size() == 4);
        assertEquals(List.of("-1 Available", "1 Vehicle health check", "-2 Lunch", "1 Engine management light on"),
                column(clockings, R.id.description));
        ListView list = clockings.findViewById(R.id.list);
        // The first row is a non-productive entry and hides its booking view.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.booking).getVisibility());
    }

    @Test
    public void clockingSearchRefusesAnEmptyDate()
    {
        Activity clockings = fromDashboard(R.id.view_clockings);
        type(clockings, R.id.txtDateOut, "");
        button(clockings, R.string.search).performClick();
        assertEquals(clockings.getString(R.string.enter_search_details), toast());
        // The empty date is rejected before any request, so the progress bar is never shown.
        assertEquals(View.INVISIBLE, clockings.findViewById(R.id.pbLoading).getVisibility());
    }

    // ---- helpers

    private Activity fromDashboard(int menuItem)
    {
        Activity dash = login("1001", "Spanner1");
        assertEquals(DashboardActivity.class, dash.getClass());
        // the settings screen may have toasted its check of the server typed in an earlier test
        ShadowToast.reset();
        // The menu item is clicked through the activity's shadow; the screen it launches is
        // returned.
        shadowOf(dash).clickMenuItem(menuItem);
        return next(dash);
    }

    private static void choose(Activity search, int type)
    {
        ((Spinner) search.findViewById(R.id.SearchSpinner)).setSelection(type);
        // A condition that is already true just idles the main looper once, letting the spinner's
        // selection listener show the right input box before the caller checks it.
        Screens.waitFor(() -> true);
    }

    /** Chooses the search type, types the value and presses Search; waits for the reply. */
    private static void searchBy(Activity search, int type, int field, String value)
    {
        choose(search, type);
        assertEquals(View.VISIBLE, search.findViewById(field).getVisibility());
        type(search, field, value);
        button(search, R.string.search).performClick();
        // The progress bar hiding again marks the reply as handled, whether rows or a toast
        // resulted.
        Screens.waitFor(() -> search.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
    }

    private static void pickDate(LocalDate date)
    {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 while LocalDate's run from 1, so March (3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Pressing the positive button fires the dialog's date-set listener, as a user confirming
        // the date would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of one view in every row of the screen's result list. */
    private static List<String> column(Activity screen, int id)
    {
        ListView list = screen.findViewById(R.id.list);
        List<String> values = new ArrayList<>();
        // The adapter is checked on every pass, so a screen whose list has no adapter gives an
        // empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            values.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return values;
    }

    /** The screen's button with this label. */
    private static Button button(Activity screen, int label)
    {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by text content, ignoring case, so other views with the same text can be
        // found too; the first Button among them is returned.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return (Button) v;
        throw new AssertionError("no button " + screen.getString(label));
    }
}
