/*
 * Drives the labour screens as a user would and checks both what they show and what reaches the
 * server's store. The static helpers chain together: openBooking goes from the dashboard's Jobs
 * tab to a booking, labourRows waits for that booking's labour rows, and tapLine and openNote
 * click through and return the activity each click started. Every read that depends on data
 * loading in the background waits first through Screens.waitFor, so the helpers must be called in
 * that order. Tests change server.store either before a screen opens (triage URL, read-only flags)
 * or while it is open (a withdrawn right) to set up each case.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

/** Labour lines, write-ups and tech notes, through the real screens against the server stand-in. */
public class LabourTest extends AppTest
{
    /** From the dashboard: the Jobs tab, then a tap on the booking with this id; returns BookingManagementActivity. */
    static Activity openBooking(Activity dashboard, int bookingId)
    {
        ((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        // The list belongs to the AllocatedBookingsActivity fragment hosted by the dashboard, so
        // that fragment is found first; fragment() throws an AssertionError naming the type if the
        // tab click did not attach it.
        ListView list = (ListView) fragment(dashboard, AllocatedBookingsActivity.class).getView().findViewById(R.id.list);
        // Bookings load in the background. Reading the adapter earlier would find it null or
        // empty, and the loop below would then click nothing.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Every row whose BookingId matches is clicked, not only the first. Each row view is built
        // through getView, and the row's position is passed as its id.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).BookingId == bookingId)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return next(dashboard);
    }

    /** The labour rows the Booking tab lists, once loaded. */
    static ViewGroup labourRows(Activity booking)
    {
        // labourList is a plain ViewGroup with one child per labour line, so callers index lines
        // with getChildAt.
        ViewGroup rows = (ViewGroup) fragment(booking, BookingDetailsActivity.class).getView().findViewById(R.id.labourList);
        // Waits until at least one row exists, which means the booking's labour has loaded.
        Screens.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    /** Taps labour row `line` (1-based) of the booking and returns the screen it opens. */
    static Activity tapLine(Activity booking, int line)
    {
        labourRows(booking).getChildAt(line - 1).performClick();
        return next(booking);
    }

    /**
     * Returns the first fragment in the support fragment manager that is an instance of type. The
     * unchecked cast is sound because isInstance has just checked the same Class. If no fragment
     * matches, it throws an AssertionError naming the type, so a screen that never attached fails
     * with a readable message.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity screen, Class<T> type)
    {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Logs in as 1001 and opens labour line `line` of booking `bookingId`, waiting for it to load. */
    protected Activity openLine(int bookingId, int line)
    {
        // Each step passes on the activity that the previous click started: login as 1001, then
        // the booking, then the labour row.
        Activity labour = tapLine(openBooking(login("1001", "Spanner1"), bookingId), line);
        assertEquals(LabourActivity.class, labour.getClass());
        // txtLine stays empty until the line's data arrives, so a non-empty value marks the load
        // as finished.
        Screens.waitFor(() -> !text(labour, R.id.txtLine).isEmpty());
        return labour;
    }

    /** The first child of a list view group whose text contains this. */
    static View row(Activity screen, int list, String contains)
    {
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        // A one-element array lets the lambda pass the matching view out, because a lambda can
        // only capture effectively final locals.
        View[] hit = new View[1];
        // The search runs again on every poll, so rows that arrive late are still found. The first
        // matching child in order wins.
        Screens.waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++)
                if (texts(rows.getChildAt(i)).contains(contains)) return (hit[0] = rows.getChildAt(i)) != null;
            return false;
        });
        return hit[0];
    }

    /**
     * Collects text depth-first. A TextView, including subclasses such as Button and EditText,
     * gives its text plus a newline. A ViewGroup gives its children's text joined in order, and
     * any other view gives "". For example, a row holding TextViews "A" and "B" gives "A\nB\n", so
     * contains() can match any one field in the row.
     */
    static String texts(View v)
    {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        String all = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all += texts(((ViewGroup) v).getChildAt(i));
        return all;
    }

    /** Types the notes on an edit screen, taps Update and waits for the screen to close; returns the toast. */
    static String saveNotes(Activity edit, String notes)
    {
        type(edit, R.id.txtNotes, notes);
        // Takes the toast the tap raised before waiting for the close.
        String toast = clickToast(edit, R.id.btnUpdate);
        // Waits for the screen to finish. A refusal keeps the screen open, so a test expecting one
        // calls clickToast directly, as the empty-notes test does.
        Screens.waitFor(edit::isFinishing);
        return toast;
    }

    /** Clears the field and types the text key by key, as the keyboard does (input filters see each key). */
    static void keys(Activity screen, int id, String text)
    {
        android.text.Editable field = ((android.widget.EditText) screen.findViewById(id)).getText();
        // Clears first so the earlier value does not end up in front of the new one.
        field.clear();
        // Each append passes through the field's input filters on its own. For example, typing
        // "1234.567" this way loses the fourth whole-number digit and the third decimal, giving
        // "123.56".
        for (char c : text.toCharArray()) field.append(c);
    }

    /**
     * Returns the first write-up on the line whose notes match exactly, or null. Calling equals on
     * the argument means write-ups with null Notes do not throw. Tests read .Kind from the result,
     * so a missing note fails with a NullPointerException.
     */
    static Store.WriteUp writeUp(Store.Line line, String notes)
    {
        for (Store.WriteUp w : line.WriteUps) if (notes.equals(w.Notes)) return w;
        return null;
    }

    @Test
    public void viewALabourLineWithItsTriagePageAndLatestNotes()
    {
        // Set before openLine so the line loads with a triage URL for the link below to open.
        server.store.booking("NGM01", 10232).Labour.get(0).TriageURL = "https://triage.northgate.example/case/10232-1";
        Activity labour = openLine(10232, 1);
        assertEquals("10232", text(labour, R.id.bookingId));
        assertEquals("DIAG", text(labour, R.id.txtRepairCode));
        assertEquals("Engine management light on", text(labour, R.id.txtNote1));
        assertEquals("Diagnose and report", text(labour, R.id.txtNote2));
        // A line with only two notes hides the third note view rather than showing it blank.
        assertEquals(View.GONE, labour.findViewById(R.id.txtNote3).getVisibility());
        assertEquals("1.00", text(labour, R.id.txtAllowed));
        assertEquals("\u00a3110.00", text(labour, R.id.txtPrice));
        assertEquals("IP", text(labour, R.id.txtLabourStatus));
        assertEquals(View.GONE, labour.findViewById(R.id.grpClocking).getVisibility());
        assertTrue(texts(labour.findViewById(R.id.writeupList)).contains("Fault code P0401 stored, EGR flow insufficient."));
        assertTrue(texts(labour.findViewById(R.id.notesList)).contains("Smoke test booked for tomorrow."));

        // The tap must open WebViewActivity carrying the URL as its "url" extra. The WebView
        // shadow's last loaded URL then confirms the page was actually requested, not just passed
        // along.
        labour.findViewById(R.id.txtTriageURL).performClick();
        Activity web = next(labour);
        assertEquals(WebViewActivity.class, web.getClass());
        assertEquals("https://triage.northgate.example/case/10232-1", web.getIntent().getStringExtra("url"));
        assertEquals("https://triage.northgate.example/case/10232-1", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void addALabourLine()
    {
        Activity booking = openBooking(login("1001", "Spanner1"), 10231);
        // Called only to wait. The add button sits on the same Booking tab and is used once the
        // rows have loaded.
        labourRows(booking);
        fragment(booking, BookingDetailsActivity.class).getView().findViewById(R.id.add_labour).performClick();
        Activity add = next(booking);
        assertEquals(AddLabourActivity.class, add.getClass());
        Screens.waitFor(() -> add.findViewById(R.id.btnAddLabour).isEnabled());

        ((Spinner) add.findViewById(R.id.txtLabCode)).setSelection(2);   // BATT - Replace battery
        // Choosing a code fills the details, hours and price from it; the wait covers that
        // refresh.
        Screens.waitFor(() -> text(add, R.id.txtDetails1).equals("Replace battery"));
        assertEquals("Includes battery test", text(add, R.id.txtDetails2));
        assertEquals("0.5", text(add, R.id.txtHours));
        assertEquals("120.00", text(add, R.id.txtPrice));
        type(add, R.id.txtDetails3, "Stop-start type");
        keys(add, R.id.txtHours, "1234.567");      // the filter keeps 3 digits and 2 decimals
        assertEquals("123.56", text(add, R.id.txtHours));
        keys(add, R.id.txtHours, ".");             // no digit: refused, so nothing fails to parse
        assertEquals("", text(add, R.id.txtHours));
        // With hours empty the add is refused by a toast, and the store still holds its 3 existing
        // lines.
        assertEquals(add.getString(R.string.enter_allowed), clickToast(add, R.id.btnAddLabour));
        assertEquals(3, server.store.booking("NGM01", 10231).Labour.size());
        type(add, R.id.txtHours, ".75");           // pasted whole, a leading "." stands
        type(add, R.id.txtPrice, "150.5");
        // The new line is numbered 4, one past the 3 existing lines, so it is read back at index
        // 3.
        assertEquals("Labour line 4 added to booking 10231", clickToast(add, R.id.btnAddLabour));
        assertTrue(add.isFinishing());
        Store.Line line = server.store.booking("NGM01", 10231).Labour.get(3);
        assertEquals("BATT", line.RepairCodeId);
        assertEquals("Replace battery", line.Note1);
        assertEquals("Stop-start type", line.Note3);
        assertEquals(0.75, line.Allowed, 0);
        // Price is stored as the text typed, "150.5", while Allowed is the parsed number 0.75.
        assertEquals("150.5", line.Price);
        assertEquals("1", line.WorkType);
    }

    @Test
    public void listAddAndEditWriteUps()
    {
        Activity labour = openLine(10232, 1);
        labour.findViewById(R.id.writeups).performClick();
        Activity list = next(labour);
        assertEquals(WriteUpsActivity.class, list.getClass());
        // Tapping a row in the write-ups list opens EditWriteUpsActivity already filled with that
        // write-up's notes.
        row(list, R.id.writeupList, "Fault code P0401").performClick();
        Activity edit = next(list);
        assertEquals(EditWriteUpsActivity.class, edit.getClass());
        assertEquals("Fault code P0401 stored, EGR flow insufficient.", text(edit, R.id.txtNotes));
        assertEquals(edit.getString(R.string.writeup_updated), saveNotes(edit, "EGR valve sticking, clean and retest."));
        Store.Line line = server.store.booking("NGM01", 10232).Labour.get(0);
        // Edited write-ups are stored in the line's WriteUps with Kind "W".
        assertEquals("W", writeUp(line, "EGR valve sticking, clean and retest.").Kind);

        // The list's own add button opens the same edit screen, with an add header and empty
        // notes.
        list.findViewById(R.id.add_writeup).performClick();
        Activity add = next(list);
        assertEquals(EditWriteUpsActivity.class, add.getClass());
        assertEquals(add.getString(R.string.add_writeup), text(add, R.id.writeup_header));
        assertEquals("", text(add, R.id.txtNotes));
        saveNotes(add, "Road tested, no fault codes.");
        assertEquals("W", writeUp(line, "Road tested, no fault codes.").Kind);
        // A new write-up records the logged-in employee, 1001, as its author.
        assertEquals(Integer.valueOf(1001), writeUp(line, "Road tested, no fault codes.").EmpNo);

        // back on the list, it reloads with both
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        // row() keeps polling until the list reloaded on resume contains the new text.
        assertTrue(texts(row(list, R.id.writeupList, "Road tested")).contains("Road tested, no fault codes."));
    }

    @Test
    public void listAddAndEditTechNotes()
    {
        Activity labour = openLine(10232, 1);
        ((ViewGroup) labour.findViewById(R.id.notesList)).getChildAt(0).performClick();
        // On the labour screen, tapping the first tech-notes row opens the full TechNotesActivity
        // list.
        Activity list = next(labour);
        assertEquals(TechNotesActivity.class, list.getClass());
        // The tech-notes list uses the same writeupList id, so row() works on it unchanged.
        row(list, R.id.writeupList, "Smoke test booked").performClick();
        Activity edit = next(list);
        assertEquals(EditTechNotesActivity.class, edit.getClass());
        assertEquals("Smoke test booked for tomorrow.", text(edit, R.id.txtNotes));
        assertEquals(edit.getString(R.string.technote_updated), saveNotes(edit, "Smoke test moved to Friday."));
        Store.Line line = server.store.booking("NGM01", 10232).Labour.get(0);
        // Tech notes share the line's WriteUps list with write-ups and are told apart by Kind "T"
        // instead of "W".
        assertEquals("T", writeUp(line, "Smoke test moved to Friday.").Kind);

        list.findViewById(R.id.add_writeup).performClick();
        Activity add = next(list);
        assertEquals(EditTechNotesActivity.class, add.getClass());
        assertEquals(add.getString(R.string.add_technote), text(add, R.id.writeup_header));
        saveNotes(add, "Customer asked for a call first.");
        assertEquals("T", writeUp(line, "Customer asked for a call first.").Kind);

        // back on the line, its own + adds a write-up again
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(labour);
        // After the resume the line reloads, so the test waits for it before tapping its add
        // button.
        Screens.waitFor(() -> !text(labour, R.id.txtLine).isEmpty());
        labour.findViewById(R.id.add_writeup).performClick();
        saveNotes(next(labour), "Customer called.");
        // The labour screen's own add button always makes a "W" write-up, even right after working
        // on tech notes.
        assertEquals("W", writeUp(line, "Customer called.").Kind);
    }

    @Test
    public void othersWriteUpsAreReadOnlyAndEmptyNotesAreRefused()
    {
        Activity labour = openLine(10231, 1);
        labour.findViewById(R.id.writeups).performClick();
        Activity list = next(labour);
        // A write-up by another employee has no click listener, so it cannot be opened for
        // editing.
        assertFalse(row(list, R.id.writeupList, "oil light flickering").hasOnClickListeners());   // written by 2001

        labour.findViewById(R.id.add_writeup).performClick();
        Activity add = next(labour);
        assertEquals(EditWriteUpsActivity.class, add.getClass());
        // Empty notes are refused with a toast, the screen stays open, and the store still holds
        // only the 1 existing write-up.
        assertEquals(add.getString(R.string.enter_writeup_notes), clickToast(add, R.id.btnUpdate));
        assertFalse(add.isFinishing());
        assertEquals(1, server.store.booking("NGM01", 10231).Labour.get(0).WriteUps.size());
        saveNotes(add, "Oil pressure switch replaced.");
        assertEquals("W", writeUp(server.store.booking("NGM01", 10231).Labour.get(0), "Oil pressure switch replaced.").Kind);
    }

    /** From the labour line: its write-ups list (or its tech notes list), then a tap on the row with these notes. */
    static Activity openNote(Activity labour, boolean techNote, String notes)
    {
        // Tech notes open from the first notesList row and write-ups from the writeups button.
        // Both lists then use writeupList, so the same row() lookup finds the note.
        if (techNote) ((ViewGroup) labour.findViewById(R.id.notesList)).getChildAt(0).performClick();
        else labour.findViewById(R.id.writeups).performClick();
        Activity list = next(labour);
        row(list, R.id.writeupList, notes).performClick();
        return next(list);
    }

    @Test
    public void aReadOnlyWriteUpOrTechNoteOnlyCloses()
    {
        Store.Line line = server.store.booking("NGM01", 10232).Labour.get(0);
        for (Store.WriteUp w : line.WriteUps) w.ReadOnly = true;     // as the clocking logs are
        Activity labour = openLine(10232, 1);
        for (String notes : new String[] { "Fault code P0401", "Smoke test booked" })
        {
            // Notes starting with "Smoke" are the tech note, so this picks which list to open.
            Activity edit = openNote(labour, notes.startsWith("Smoke"), notes);
            // A read-only note shows Close in place of the update label, and tapping it finishes
            // the screen without sending anything.
            assertEquals(edit.getString(R.string.close), text(edit, R.id.btnUpdate));
            click(edit, R.id.btnUpdate);
            assertTrue(edit.isFinishing());
            Screens.waitFor(() -> true);
            assertEquals(null, ShadowToast.getLatestToast());           // nothing sent, so no refusal shown
        }
        // Nothing was added: the line still has its 2 notes.
        assertEquals(2, line.WriteUps.size());
    }

    @Test
    public void aWriteUpOrTechNoteSavedOfflineCanBeSavedOnceOnline()
    {
        Activity labour = openLine(10232, 1);
        for (String notes : new String[] { "Fault code P0401", "Smoke test booked" })
        {
            Activity edit = openNote(labour, notes.startsWith("Smoke"), notes);
            type(edit, R.id.txtNotes, notes + " Retested.");
            // Going offline before the tap makes the save wait for the network.
            online(false);
            assertEquals(edit.getString(R.string.waiting_for_network), clickToast(edit, R.id.btnUpdate));
            // The button stays enabled and the screen stays open, so the same text can be saved
            // again once the network is back.
            assertTrue(edit.findViewById(R.id.btnUpdate).isEnabled());
            assertFalse(edit.isFinishing());
            online(true);
            saveNotes(edit, notes + " Retested.");
            assertTrue(writeUp(server.store.booking("NGM01", 10232).Labour.get(0), notes + " Retested.") != null);
        }
    }

    @Test
    public void addLabourNeedsACodeAndHoursAndShowsTheServersRefusal()
    {
        Activity booking = openBooking(login("1001", "Spanner1"), 10231);
        labourRows(booking);
        fragment(booking, BookingDetailsActivity.class).getView().findViewById(R.id.add_labour).performClick();
        Activity add = next(booking);
        Screens.waitFor(() -> add.findViewById(R.id.btnAddLabour).isEnabled());
        // Tapping add with no code chosen is the first check to fail, and it shows
        // select_lab_code.
        assertEquals(add.getString(R.string.select_lab_code), clickToast(add, R.id.btnAddLabour));
        ((Spinner) add.findViewById(R.id.txtLabCode)).setSelection(1);   // WIPER
        Screens.waitFor(() -> text(add, R.id.txtDetails1).equals("Replace wiper blades"));
        // Hours of "0" are refused with the same message as empty hours.
        keys(add, R.id.txtHours, "0");
        assertEquals(add.getString(R.string.enter_allowed), clickToast(add, R.id.btnAddLabour));
        keys(add, R.id.txtHours, "0.2");
        // Valid hours with empty first details fail on error_details.
        type(add, R.id.txtDetails1, "");
        assertEquals(add.getString(R.string.error_details), clickToast(add, R.id.btnAddLabour));
        assertEquals(3, server.store.booking("NGM01", 10231).Labour.size());

        type(add, R.id.txtDetails1, "Replace wiper blades");
        server.store.user("1001").PDALabour = false;                       // the office withdrew the right meanwhile
        // The server's refusal text is shown as a toast and the screen closes. The store is still
        // at 3 lines, so nothing was added.
        assertEquals("You are not allowed to add labour", clickToast(add, R.id.btnAddLabour));
        assertTrue(add.isFinishing());
        assertEquals(3, server.store.booking("NGM01", 10231).Labour.size());
    }
}
