package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

/** Inspection jobs (list, header, clocking, media, sections, unmapped items) through the real screens against the stand-in. */
public class InspectionTest extends AppTest
{
    // ---- the user's way in ----

    /** Logs in as 1001, opens booking 10231 from the Jobs tab and turns to its Inspection tab; returns the booking screen. */
    private Activity bookingInspections()
    {
        Activity dashboard = login("1001", "Spanner1");
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1);
        Screens.waitFor(() -> view(dashboard, AllocatedBookingsActivity.class, R.id.list) != null
                && ((ListView) view(dashboard, AllocatedBookingsActivity.class, R.id.list)).getAdapter() != null);
        ListView list = (ListView) view(dashboard, AllocatedBookingsActivity.class, R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).getBookingId() == 10231)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Activity booking = next(dashboard);
        ((ViewPager) booking.findViewById(R.id.viewpager)).setCurrentItem(2);
        Screens.waitFor(() -> rows(booking) != null && rows(booking).getChildCount() > 0);
        return booking;
    }

    /** A view of the pager fragment of the given class. */
    private static View view(Activity screen, Class<?> fragment, int id)
    {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (fragment.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
        return null;
    }

    private static LinearLayout rows(Activity booking)
    {
        return (LinearLayout) view(booking, InspectionSummaryActivity.class, R.id.inspectionList);
    }

    /** The summary row of this inspection id. */
    private static View row(Activity booking, int id)
    {
        LinearLayout rows = rows(booking);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.id)).getText().toString().endsWith(String.valueOf(id))) return rows.getChildAt(i);
        throw new AssertionError("no row " + id);
    }

    /** Opens the inspection from its summary row and waits for its header. */
    private Activity open(int id)
    {
        Activity booking = bookingInspections();
        row(booking, id).performClick();
        return loaded(next(booking));
    }

    private static Activity loaded(Activity inspection)
    {
        Screens.waitFor(() -> !text(inspection, R.id.txtVehicle).isEmpty());
        return inspection;
    }

    private static void select(Activity screen, int spinner, String label)
    {
        Spinner s = screen.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i);
        assertEquals(label, s.getSelectedItem().toString());
    }

    private static String selected(Activity screen, int spinner)
    {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    private Store.Inspection stored(int id)
    {
        for (Store.Inspection i : server.store.Inspections) if (i.Id == id) return i;
        return null;
    }

    private static void answer(int button)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
    }

    // ---- job 1: list, create, open ----

    @Test
    public void listsCreatesAndOpensInspections()
    {
        Activity booking = bookingInspections();
        assertEquals("10231", ((TextView) view(booking, InspectionSummaryActivity.class, R.id.bookingId)).getText().toString());
        assertEquals(2, rows(booking).getChildCount());
        assertTrue(((TextView) row(booking, 9001).findViewById(R.id.created)).getText().toString().startsWith(booking.getString(R.string.open)));
        assertTrue(((TextView) row(booking, 8801).findViewById(R.id.created)).getText().toString().startsWith(booking.getString(R.string.closed)));

        // a new Tyre Check
        Spinner type = (Spinner) view(booking, InspectionSummaryActivity.class, R.id.txtInspectionType);
        type.setSelection(2);
        assertEquals("Tyre Check", type.getSelectedItem().toString());
        view(booking, InspectionSummaryActivity.class, R.id.btnCreateInspection).performClick();
        Activity created = loaded(next(booking));
        Store.Inspection made = server.store.Inspections.get(server.store.Inspections.size() - 1);
        assertEquals(2, (int) made.TypeId);
        assertEquals(10231, (int) made.BookingId);
        assertEquals("Tyre Check", selected(created, R.id.txtInspectionType));
        assertTrue(created.findViewById(R.id.txtMileage).isEnabled());
    }

    @Test
    public void closedInspectionOpensReadOnly()
    {
        Activity inspection = open(8801);
        assertEquals("10198", text(inspection, R.id.txtBookingNo));
        assertEquals("Closed", text(inspection, R.id.txtStatus));
        assertFalse(inspection.findViewById(R.id.txtMileage).isEnabled());
        assertFalse(inspection.findViewById(R.id.txtJobType).isEnabled());
        assertFalse(inspection.findViewById(R.id.chkCompleted).isEnabled());
    }

    @Test
    public void createWithoutTypeAsksForOne()
    {
        Activity booking = bookingInspections();
        view(booking, InspectionSummaryActivity.class, R.id.btnCreateInspection).performClick();
        assertEquals(booking.getString(R.string.select_inspection_type), toast());
        assertNull(Screens.nextScreen(booking));
    }

    // ---- job 2: header ----

    @Test
    public void editsHeaderAndSavesOnBack()
    {
        Activity inspection = open(9001);
        assertEquals("Service", selected(inspection, R.id.txtJobType));
        select(inspection, R.id.txtJobType, "MOT");
        select(inspection, R.id.txtInspectionType, "Pre-Delivery Inspection");
        type(inspection, R.id.txtMileage, "64123");
        inspection.onBackPressed();
        assertEquals(BookingManagementActivity.class, next(inspection).getClass());
        Store.Inspection i = stored(9001);
        assertEquals(2, (int) i.JobType);
        assertEquals(3, (int) i.TypeId);
        assertEquals(64123, (int) i.Mileage);
    }

    @Test
    public void marksInspectionComplete()
    {
        Store.Itm osf = new Store.Itm();
        osf.SectionId = 3; osf.SubSectionId = 32; osf.ItemId = 604; osf.OutcomeId = 21; osf.RAG = 3;
        stored(9001).Items.add(osf);
        Activity inspection = open(9001);
        type(inspection, R.id.txtMileage, "64123");
        inspection.findViewById(R.id.chkCompleted).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> !stored(9001).Completed.isEmpty());
        Screens.waitFor(() -> "Complete".equals(text(inspection, R.id.txtStatus)));
        assertFalse(inspection.findViewById(R.id.txtMileage).isEnabled());
        assertEquals(64123, (int) stored(9001).Mileage);
    }

    @Test
    public void completeRefusedWhileMandatoryItemsOpen()
    {
        Activity inspection = open(9001);
        type(inspection, R.id.txtMileage, "64123");
        CheckBox done = inspection.findViewById(R.id.chkCompleted);
        done.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mandatory items not inspected: Offside Front Tyre", toast());
        assertFalse(done.isChecked());
        assertTrue(done.isEnabled());
        assertTrue(stored(9001).Completed.isEmpty());
    }

    @Test
    public void leavingWithoutMileageAsksForIt()
    {
        Activity inspection = open(9001);
        select(inspection, R.id.txtJobType, "MOT");
        inspection.onBackPressed();
        assertEquals(inspection.getString(R.string.enter_mileage), toast());
        assertNull(Screens.nextScreen(inspection));
        assertEquals(1, (int) stored(9001).JobType);
    }

    // ---- job 5: sections and items ----

    /** Opens 9001's items from its header link (lineItems = All, lineIdentified, lineSold). */
    private Activity details(int link)
    {
        Activity inspection = open(9001);
        inspection.findViewById(link).performClick();
        Activity details = next(inspection);
        Screens.waitFor(() -> ((LinearLayout) details.findViewById(R.id.inspectionList)).getChildCount() > 0);
        return details;
    }

    /** The names of the section rows shown. */
    private static String sections(Activity details)
    {
        LinearLayout list = details.findViewById(R.id.inspectionList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText());
        return names.toString();
    }

    /** The section row (or, with a subsection name, the subsection row within it) shown under this name. */
    private static View shown(Activity details, String section, String subsection)
    {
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

    private static int rag(View row, int id)
    {
        return ((android.graphics.drawable.ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void browsesSectionsByAllSoldAndIdentified()
    {
        Activity details = details(R.id.lineIdentified);
        assertTrue(((android.widget.ToggleButton) details.findViewById(R.id.btn_Identified)).isChecked());
        assertEquals("Brakes,Tyres", sections(details));
        assertNotNull(shown(details, "Brakes", "Front Brakes"));

        details.findViewById(R.id.btn_All).performClick();
        assertEquals(details.getString(R.string.unmapped_previous) + ",Under Bonnet,Brakes,Tyres,Exterior", sections(details));
        shown(details, "Tyres", null).performClick();
        assertEquals("Nearside Front Tyre", ((TextView) shown(details, "Tyres", "Nearside Front Tyre").findViewById(R.id.description)).getText());

        details.findViewById(R.id.btn_Sold).performClick();
        assertEquals("", sections(details));
    }

    @Test
    public void marksSubsectionsGreenInBulkAndSavesThem()
    {
        Activity details = details(R.id.lineItems);
        View exterior = shown(details, "Exterior", null);
        exterior.performClick();
        exterior.performLongClick();
        int green = details.getColor(R.color.ragGreen);
        assertEquals(green, rag(shown(details, "Exterior", "Lights"), R.id.imgRagDetail));
        assertEquals(green, rag(shown(details, "Exterior", "Exhaust"), R.id.imgRagDetail));
        // one back to grey, on its own
        shown(details, "Under Bonnet", null).performClick();
        shown(details, "Under Bonnet", "Coolant").performLongClick();
        assertEquals(green, rag(shown(details, "Under Bonnet", "Coolant"), R.id.imgRagDetail));
        shown(details, "Exterior", "Exhaust").performLongClick();
        assertEquals(details.getColor(R.color.grey), rag(shown(details, "Exterior", "Exhaust"), R.id.imgRagDetail));

        details.onBackPressed();
        assertEquals(InspectionActivity.class, next(details).getClass());
        assertEquals(java.util.Map.of("4,41", true, "1,12", true), stored(9001).Greens);
    }

    // ---- job 6: unmapped items ----

    @Test
    public void mapsAnUnmappedItem()
    {
        Activity details = details(R.id.lineItems);
        shown(details, details.getString(R.string.unmapped_previous), "Electrical").performClick();
        Activity unmapped = next(details);
        assertEquals("Electrical", text(unmapped, R.id.txtUnmappedSection));
        assertEquals("Number Plate Lamp", text(unmapped, R.id.txtUnmappedSubSection));
        Screens.waitFor(() -> unmapped.findViewById(R.id.btnSave).isEnabled());
        select(unmapped, R.id.txtMappedSection, "Exterior");
        Screens.waitFor(() -> ((Spinner) unmapped.findViewById(R.id.txtMappedSubSection)).getCount() == 3);
        select(unmapped, R.id.txtMappedSubSection, "Lights");
        unmapped.findViewById(R.id.btnSave).performClick();
        assertEquals(unmapped.getString(R.string.item_mapped), toast());
        assertTrue(unmapped.isFinishing());
        assertEquals(7705, stored(9001).Mapped.get("4,41").get("ItemId").getAsInt());
        assertTrue(stored(9001).UnmappedPreviousItems.isEmpty());
    }

    @Test
    public void mappingNeedsASubsection()
    {
        Activity details = details(R.id.lineItems);
        shown(details, details.getString(R.string.unmapped_previous), "Electrical").performClick();
        Activity unmapped = next(details);
        Screens.waitFor(() -> unmapped.findViewById(R.id.btnSave).isEnabled());
        select(unmapped, R.id.txtMappedSection, "Exterior");
        unmapped.findViewById(R.id.btnSave).performClick();
        assertEquals(unmapped.getString(R.string.select_mapping), toast());
        assertEquals(1, stored(9001).UnmappedPreviousItems.size());
    }

    // ---- job 3: clocking the health-check line ----

    /** The job line 1001 is clocked on to, or null. */
    private Store.Clock clockedOn()
    {
        return server.store.openJob("1001");
    }

    @Test
    public void clocksOnAndOffTheHealthCheckLine()
    {
        Activity inspection = open(9001);
        assertEquals(View.VISIBLE, inspection.findViewById(R.id.clocking).getVisibility());
        inspection.findViewById(R.id.clocking).performClick();
        android.content.Intent intent = Screens.nextScreen(inspection);
        assertEquals(ClockOnActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("WVWZZZAUZKW123456", intent.getStringExtra("vin"));
        assertEquals("VW", intent.getStringExtra("ocwBrand"));
        assertEquals("j.smith@mail.example", intent.getStringExtra("email"));
        Activity clockOn = Screens.start(intent);
        Screens.waitFor(() -> ((Spinner) clockOn.findViewById(R.id.txtWorkType)).getCount() > 1);
        assertEquals("VHC", text(clockOn, R.id.txtRepairCode));
        select(clockOn, R.id.txtWorkType, "Internal");
        type(clockOn, R.id.txtTargetTime, "0.3");
        clockOn.findViewById(R.id.btnClockOn).performClick();
        Screens.waitFor(() -> clockedOn() != null);
        assertEquals(10231, clockedOn().Booking);
        assertEquals(2, (int) clockedOn().LineId);

        // back on the inspection, the same icon now clocks off
        Activity again = loaded(Screens.start(new android.content.Intent(inspection, InspectionActivity.class)));
        again.findViewById(R.id.clocking).performClick();
        Activity clockOff = next(again);
        assertEquals(ClockOffActivity.class, clockOff.getClass());
        Screens.waitFor(() -> clockOff.findViewById(R.id.btnClockOff).isEnabled());
        Spinner status = clockOff.findViewById(R.id.txtBookingStatus);
        for (int i = 1; i < status.getCount(); i++)
            if ("W".equals(((uk.co.wellelor.aftersalesv2.Model.BookingStatus) status.getItemAtPosition(i)).Code)) status.setSelection(i);
        select(clockOff, R.id.txtTechStatus, "Available");
        type(clockOff, R.id.txtClaimHours, "0.3");
        clockOff.findViewById(R.id.btnClockOff).performClick();
        Screens.waitFor(() -> clockedOn() == null);
    }

    @Test
    public void switchesToTheHealthCheckLine()
    {
        Store.Clock diag = new Store.Clock();
        diag.Id = 99; diag.EmpNo = "1001"; diag.DealerId = "NGM01"; diag.Booking = 10232; diag.UniqueBookingId = 50002; diag.LineId = 1;
        diag.RegNo = "LM68 HGF"; diag.WorkType = "4"; diag.Allowed = 1.0; diag.DateTimeOn = Store.now();
        server.store.Clockings.add(diag);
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
}
