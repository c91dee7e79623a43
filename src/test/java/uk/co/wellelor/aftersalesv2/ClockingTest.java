/*
 * Drives the clock-on, clock-off, switch-line and change-of-work screens end to end under
 * Robolectric, then checks what the test server's store recorded. Most tests first seed an open
 * clocking with clockedOn. They then reach a screen through tapClock, which logs in and taps a
 * labour row's clock button, fill it through select, keys and type, and tap its button through
 * clickToast. The returned toast is compared with a string resource. open re-reads technician
 * 1001's open clocking from the store on every call, while a held Store.Clock shows through
 * DateTimeOff whether that clocking was closed. The offline tests toggle online to show that a
 * refused send leaves the button enabled and the store untouched.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.wellelor.aftersalesv2.LabourTest.keys;
import static uk.co.wellelor.aftersalesv2.LabourTest.labourRows;
import static uk.co.wellelor.aftersalesv2.LabourTest.openBooking;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Spinner;

import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/** Clocking on, off, switching line and changing work, through the real screens against the server stand-in. */
public class ClockingTest extends AppTest
{

    /** Logs in as 1001, opens the booking and taps the clock button of labour line `line`; waits for the screen's button. */
    Activity tapClock(int bookingId, int line, int button)
    {
        // Always logs in as 1001, so a test that seeds a clocking for another technician, such as
        // 1002, reaches the refused-line path.
        Activity booking = openBooking(login("1001", "Spanner1"), bookingId);
        labourRows(booking).getChildAt(line - 1).findViewById(R.id.clocking).performClick();
        Activity clocking = next(booking);
        // Blocks until the given button is enabled, so the caller reads the screen's fields only
        // after that point.
        Screens.waitFor(() -> clocking.findViewById(button).isEnabled());
        return clocking;
    }

    /**
     * Sets a spinner by its 0-based position, then calls Screens.waitFor with a condition that is
     * already true, the same step this class takes after every dialog tap.
     */
    static void select(Activity screen, int spinner, int position)
    {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        Screens.waitFor(() -> true);
    }

    /**
     * Returns the 0-based position, which can be compared directly with the positions passed to
     * select.
     */
    static int selected(Activity screen, int spinner)
    {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    /** Waits for a dialog and taps its button. */
    static Dialog answer(int button)
    {
        // Waits until the latest dialog exists and is showing, so the dialog opened by the
        // caller's last tap is the one answered.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be the AndroidX or the framework AlertDialog, and each has its own
        // getButton, so the cast follows the runtime class; DatePickerDialog is a framework
        // AlertDialog subclass and takes the second branch.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        Screens.waitFor(() -> true);
        return dialog;
    }

    /**
     * Returns null when 1001 has nothing open, which the refusal and offline tests assert.
     */
    Store.Clock open()
    {
        return server.store.openJob("1001");
    }

    @Test
    public void clockOnAndSetWorkshopMode()
    {
        Activity clockOn = tapClock(10231, 1, R.id.btnClockOn);
        assertEquals(ClockOnActivity.class, clockOn.getClass());
        assertEquals("WVWZZZAUZKW123456", clockOn.getIntent().getStringExtra("vin"));
        assertEquals("SERV-A", text(clockOn, R.id.txtRepairCode));
        assertEquals("1.5", text(clockOn, R.id.txtTargetTime));
        assertEquals(1, selected(clockOn, R.id.txtWorkType));          // the dealer's default, Customer Pay
        select(clockOn, R.id.txtWorkType, 4);                           // Diagnosis
        // Replaces the prefilled 1.5 target with 2.25, which the store must then hold as Allowed.
        keys(clockOn, R.id.txtTargetTime, "2.25");

        assertEquals(clockOn.getString(R.string.clock_on_success), clickToast(clockOn, R.id.btnClockOn));
        // 50001 is the unique booking id the store holds for booking 10231, and work type position
        // 4 is stored as the string "4".
        assertEquals(50001, (int) open().UniqueBookingId);
        assertEquals(1, (int) open().LineId);
        assertEquals("4", open().WorkType);
        assertEquals(2.25, open().Allowed, 0);

        // the vehicle can take workshop mode: Yes opens the dealer's landing page
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity web = next(clockOn);
        assertEquals(WebViewActivity.class, web.getClass());
        // The expected landing address carries the dealer code, the brand and the VIN shown on the
        // screen, and it must match both the intent extra and the WebView's last load.
        String url = "https://ocw.northgate.example/workshop?dealer=41234V&brand=VW&vin=WVWZZZAUZKW123456";
        assertEquals(url, web.getIntent().getStringExtra("url"));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The clock-on screen finishes once it has handed over to the web screen.
        assertTrue(clockOn.isFinishing());
    }

    @Test
    public void clockOff()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        Activity clockOff = tapClock(10231, 1, R.id.btnClockOff);
        assertEquals(ClockOffActivity.class, clockOff.getClass());
        assertEquals("SERV-A", text(clockOff, R.id.txtRepairCode));
        assertEquals(1, selected(clockOff, R.id.txtSaleType));         // default Retail
        select(clockOff, R.id.txtSaleType, 2);                          // Warranty
        select(clockOff, R.id.txtBookingStatus, 3);                     // Work in Progress
        select(clockOff, R.id.txtLabourStatus, 3);                      // Complete
        select(clockOff, R.id.txtTechStatus, 2);                        // Lunch
        keys(clockOff, R.id.txtClaimHours, "1.25");
        type(clockOff, R.id.txtNotes, "Oil and filter changed.");
        clockOff.findViewById(R.id.txtNextDue).performClick();          // regular work: next due date
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is the third month; the field then shows
        // day/month/year, and the store keeps the date at midnight in ISO form.
        picker.updateDate(2026, 2, 14);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("14/03/2026", text(clockOff, R.id.txtNextDue));

        // The time taken is about one hour plus however long the test runs, so only the prefix is
        // compared.
        assertTrue(clickToast(clockOff, R.id.btnClockOff).startsWith("Clocked off job 10231 line 1 after 1.0"));
        assertTrue(clockOff.isFinishing());
        // The returned Clock is read again without any lookup, so the test relies on it being the
        // store's live record.
        assertTrue(!clock.DateTimeOff.isEmpty());
        assertEquals(1.25, clock.Allowed, 0);
        assertEquals("Warranty", clock.SaleType);
        // Booking status position 3 is stored as "W", labour status Complete as "CO" and tech
        // status Lunch as NP code "LUN"; the notes become write-up index 1.
        Store.Booking b = server.store.booking("NGM01", 10231);
        assertEquals("W", b.Status);
        assertEquals("CO", b.Labour.get(0).ClockingStatus);
        assertEquals("2026-03-14T00:00:00", b.Labour.get(0).NextDue);
        assertEquals("Oil and filter changed.", b.Labour.get(0).WriteUps.get(1).Notes);
        assertEquals("LUN", server.store.tech("1001", "NGM01").NpCode);
    }

    @Test
    public void switchToAnotherLine()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        Activity switchLine = tapClock(10231, 2, R.id.btnSwitchLine);
        assertEquals(SwitchLineActivity.class, switchLine.getClass());
        // The line being left (SERV-A) and the line being joined (VHC) are filled in after the
        // screen opens, so the test waits for the first of them.
        Screens.waitFor(() -> text(switchLine, R.id.txtRepairCode).equals("SERV-A"));
        assertEquals("VHC", text(switchLine, R.id.txtRepairCodeOn));
        assertEquals("0.3", text(switchLine, R.id.txtTargetTime));
        select(switchLine, R.id.txtWorkType, 3);                         // Internal
        type(switchLine, R.id.txtNotes, "Service done, starting the health check.");

        assertEquals(switchLine.getString(R.string.clock_on_success), clickToast(switchLine, R.id.btnSwitchLine));
        assertTrue(switchLine.isFinishing());
        assertTrue(!clock.DateTimeOff.isEmpty());
        assertEquals(2, (int) open().LineId);
        assertEquals("3", open().WorkType);
        assertEquals(0.3, open().Allowed, 0);
    }

    @Test
    public void changeTheWorkTypeAndTarget()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        Activity labour = LabourTest.tapLine(openBooking(login("1001", "Spanner1"), 10231), 1);
        Screens.waitFor(() -> labour.findViewById(R.id.grpClocking).getVisibility() == android.view.View.VISIBLE);
        // The 1.50 target less 1.0 elapsed gives the 0.50 remaining that is shown.
        assertEquals("1.50", text(labour, R.id.txtTarget_time));
        assertEquals("1.0", text(labour, R.id.txtElapsed_time));
        assertEquals("0.50", text(labour, R.id.txtRemaining_time));
        assertEquals(android.view.View.VISIBLE, labour.findViewById(R.id.clock_off).getVisibility());
        labour.findViewById(R.id.btnClockChangeWork).performClick();
        Activity change = next(labour);
        assertEquals(ClockChangeWorkActivity.class, change.getClass());
        Screens.waitFor(() -> change.findViewById(R.id.btnClockChangeWork).isEnabled());
        select(change, R.id.txtWorkType, 2);                             // Warranty
        keys(change, R.id.txtTargetTime, "2.5");

        assertEquals(change.getString(R.string.clock_on_success), clickToast(change, R.id.btnClockChangeWork));
        assertTrue(change.isFinishing());
        assertTrue(!clock.DateTimeOff.isEmpty());
        assertEquals(1, (int) open().LineId);
        assertEquals("2", open().WorkType);
        assertEquals(2.5, open().Allowed, 0);
    }

    @Test
    public void clockOnNeedsWorkTypeAndTargetAndRefusesALineTakenByAnother()
    {
        clockedOn("1002", 10231, 1);
        Activity clockOn = tapClock(10231, 1, R.id.btnClockOn);
        String target = clockOn.getString(R.string.enter_target_time);
        // Position 0 counts as no work type chosen.
        select(clockOn, R.id.txtWorkType, 0);
        assertEquals(clockOn.getString(R.string.select_work_type), clickToast(clockOn, R.id.btnClockOn));
        select(clockOn, R.id.txtWorkType, 1);
        keys(clockOn, R.id.txtTargetTime, "");
        assertEquals(target, clickToast(clockOn, R.id.btnClockOn));
        // 25 is refused with the same message as an empty target.
        keys(clockOn, R.id.txtTargetTime, "25");
        assertEquals(target, clickToast(clockOn, R.id.btnClockOn));
        assertEquals(null, open());

        keys(clockOn, R.id.txtTargetTime, "1.5");
        // With valid input the server refuses because 1002 holds the line; the screen closes, and
        // 1001 still has no clocking.
        assertEquals(clockOn.getString(R.string.another_technician_already_clocked_to_line), clickToast(clockOn, R.id.btnClockOn));
        assertTrue(clockOn.isFinishing());
        assertEquals(null, open());
    }

    @Test
    public void clockOffNeedsTechStatusAndCauseAndCure()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        // This value on the first labour line makes clock-off ask for separate cause and cure
        // text.
        server.store.booking("NGM01", 10231).Labour.get(0).CauseCureWriteUp = 2;
        Activity clockOff = tapClock(10231, 1, R.id.btnClockOff);
        assertTrue(text(clockOff, R.id.txtTakenTime).startsWith("1.0")); // an hour, and the minutes the test took
        // Each tap stops at the first missing item, in this order: booking status, tech status,
        // cause, then cure.
        assertEquals(clockOff.getString(R.string.select_book_status), clickToast(clockOff, R.id.btnClockOff));
        select(clockOff, R.id.txtBookingStatus, 2);
        assertEquals(clockOff.getString(R.string.select_tech_status), clickToast(clockOff, R.id.btnClockOff));
        select(clockOff, R.id.txtTechStatus, 1);
        assertEquals(clockOff.getString(R.string.enter_cause), clickToast(clockOff, R.id.btnClockOff));
        type(clockOff, R.id.txtCause, "Worn pressure switch");
        assertEquals(clockOff.getString(R.string.enter_cure), clickToast(clockOff, R.id.btnClockOff));
        // None of the refused taps closed the clocking.
        assertTrue(clock.DateTimeOff.isEmpty());

        type(clockOff, R.id.txtNotes, "Switch replaced");
        clickToast(clockOff, R.id.btnClockOff);
        // The cause field and the notes field are joined into one write-up with CAUSE and CURE
        // labels.
        assertEquals("CAUSE: Worn pressure switch\n\n CURE: Switch replaced", server.store.booking("NGM01", 10231).Labour.get(0).WriteUps.get(1).Notes);
    }

    @Test
    public void switchFromAnotherBookingNeedsThatBookingsStatus()
    {
        // 1001 is on booking 10232, so switching from 10231 also closes 10232 and asks for that
        // booking's status.
        Store.Clock clock = clockedOn("1001", 10232, 1);
        Activity switchLine = tapClock(10231, 1, R.id.btnSwitchLine);
        assertEquals(SwitchLineActivity.class, switchLine.getClass());
        assertEquals("10232", text(switchLine, R.id.clockoffBooking));
        assertEquals(android.view.View.VISIBLE, switchLine.findViewById(R.id.grpBookingStatus).getVisibility());
        assertEquals(switchLine.getString(R.string.enter_writeup_notes), clickToast(switchLine, R.id.btnSwitchLine));   // that line wants notes
        type(switchLine, R.id.txtNotes, "EGR valve cleaned, parts needed.");
        assertEquals(switchLine.getString(R.string.select_book_status), clickToast(switchLine, R.id.btnSwitchLine));
        assertTrue(clock.DateTimeOff.isEmpty());

        select(switchLine, R.id.txtBookingStatus, 4);                      // Awaiting Parts, for 10232
        assertEquals(switchLine.getString(R.string.clock_on_success), clickToast(switchLine, R.id.btnSwitchLine));
        // Position 4 is stored as "P" on 10232; the new clocking is on 10231's unique booking id
        // 50001, and the notes land in 10232's third write-up.
        assertEquals("P", server.store.booking("NGM01", 10232).Status);
        assertEquals(50001, (int) open().UniqueBookingId);
        assertEquals("EGR valve cleaned, parts needed.", server.store.booking("NGM01", 10232).Labour.get(0).WriteUps.get(2).Notes);
    }

    @Test
    public void clockOnTriedOfflineCanBeRetriedOnceOnline()
    {
        Activity clockOn = tapClock(10231, 1, R.id.btnClockOn);
        // Going offline before the tap makes the send fail at once; the button stays enabled, so
        // the same tap can be retried.
        online(false);
        assertEquals(clockOn.getString(R.string.waiting_for_network), clickToast(clockOn, R.id.btnClockOn));
        assertTrue(clockOn.findViewById(R.id.btnClockOn).isEnabled());
        assertEquals(null, open());
        online(true);
        assertEquals(clockOn.getString(R.string.clock_on_success), clickToast(clockOn, R.id.btnClockOn));
        assertEquals(1, (int) open().LineId);
    }

    @Test
    public void clockOffAfterADayRefusesALoneDecimalPointAndCanBeRetriedOnceOnline()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        // Moves clock-on 26 hours back, with nanoseconds dropped so the text has no fraction.
        clock.DateTimeOn = LocalDateTime.now().minusHours(26).withNano(0).toString();   // since yesterday
        Activity clockOff = tapClock(10231, 1, R.id.btnClockOff);
        // Elapsed hours keep counting past 24 and are not cut back to a single day.
        assertTrue(text(clockOff, R.id.txtTakenTime).startsWith("26.0"));
        select(clockOff, R.id.txtBookingStatus, 3);
        select(clockOff, R.id.txtTechStatus, 2);
        // A lone decimal point is refused as claim hours instead of being read as a number.
        keys(clockOff, R.id.txtClaimHours, ".");
        assertEquals(clockOff.getString(R.string.enter_claim_hours), clickToast(clockOff, R.id.btnClockOff));

        keys(clockOff, R.id.txtClaimHours, "1.25");
        online(false);
        assertEquals(clockOff.getString(R.string.waiting_for_network), clickToast(clockOff, R.id.btnClockOff));
        assertTrue(clockOff.findViewById(R.id.btnClockOff).isEnabled());
        assertTrue(clock.DateTimeOff.isEmpty());
        online(true);
        assertTrue(clickToast(clockOff, R.id.btnClockOff).startsWith("Clocked off job 10231 line 1"));
        assertTrue(!clock.DateTimeOff.isEmpty());
        assertEquals(1.25, clock.Allowed, 0);
    }

    @Test
    public void switchLineRefusesALoneDecimalPointAndCanBeRetriedOnceOnline()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        Activity switchLine = tapClock(10231, 2, R.id.btnSwitchLine);
        Screens.waitFor(() -> text(switchLine, R.id.txtRepairCode).equals("SERV-A"));
        select(switchLine, R.id.txtWorkType, 3);
        // The switch screen refuses a lone decimal point in the same way.
        keys(switchLine, R.id.txtClaimHours, ".");
        assertEquals(switchLine.getString(R.string.enter_claim_hours), clickToast(switchLine, R.id.btnSwitchLine));

        keys(switchLine, R.id.txtClaimHours, "0.75");
        online(false);
        assertEquals(switchLine.getString(R.string.waiting_for_network), clickToast(switchLine, R.id.btnSwitchLine));
        assertTrue(switchLine.findViewById(R.id.btnSwitchLine).isEnabled());
        assertTrue(clock.DateTimeOff.isEmpty());
        online(true);
        assertEquals(switchLine.getString(R.string.clock_on_success), clickToast(switchLine, R.id.btnSwitchLine));
        assertEquals(2, (int) open().LineId);
    }

    @Test
    public void changeOfWorkTriedOfflineCanBeRetriedOnceOnline()
    {
        Store.Clock clock = clockedOn("1001", 10231, 1);
        Activity labour = LabourTest.tapLine(openBooking(login("1001", "Spanner1"), 10231), 1);
        Screens.waitFor(() -> labour.findViewById(R.id.grpClocking).getVisibility() == android.view.View.VISIBLE);
        labour.findViewById(R.id.btnClockChangeWork).performClick();
        Activity change = next(labour);
        Screens.waitFor(() -> change.findViewById(R.id.btnClockChangeWork).isEnabled());
        select(change, R.id.txtWorkType, 2);                             // Warranty
        online(false);
        assertEquals(change.getString(R.string.waiting_for_network), clickToast(change, R.id.btnClockChangeWork));
        assertTrue(change.findViewById(R.id.btnClockChangeWork).isEnabled());
        assertTrue(clock.DateTimeOff.isEmpty());
        online(true);
        assertEquals(change.getString(R.string.clock_on_success), clickToast(change, R.id.btnClockChangeWork));
        assertEquals("2", open().WorkType);
    }
}
