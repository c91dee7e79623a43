/*
 * Drives the inspection screens end to end under Robolectric: each test logs in, walks from the
 * dashboard to a booking, its inspection, the item list and then a tyre, item or damage screen by
 * real clicks, acts as a user would, and then checks both what reached the server's store and what
 * the screen shows when reopened. The navigation helpers wait through Screens.waitFor until each
 * new screen has finished loading, so they must be chained in order, each taking the screen the
 * previous one returned. The inherited server field and its store are shared by every step of a
 * test. Several tests change the store while a screen is open, such as marking inspection 9001
 * complete, to provoke a refusal from the server. The media tests replace the server with a media
 * host and play the camera result and the upload service by hand.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.Model.InspectionSummaryItem;
import uk.co.wellelor.aftersalesv2.Model.ItemHeader;

/** Inspection items (tyres, normal items) and vehicle damage, through the real screens against the stand-in. */
public class InspectionItemTest extends AppTest
{
    /** Job 1: treads, pressure, size, manufacturer, DOT code, an option, amber with deferral; saved and read back. */
    @Test
    public void recordTyre()
    {
        // Item 603 is a tyre, so tapping its row opens the tyre screen rather than the generic
        // item screen.
        Activity details = details(inspection());
        Activity tyre = item(details, 603);
        assertEquals(InspectionTyreActivity.class, tyre.getClass());
        // All three tread positions get the same choice, which is why InnerId, MiddleId and
        // OuterId below all hold the same id, 23.
        for (int id : new int[]{R.id.txtInner, R.id.txtMiddle, R.id.txtOuter}) pick(tyre, id, "4mm");
        pick(tyre, R.id.txtpressure, "Correct");
        pick(tyre, R.id.txtwidth, "215");
        pick(tyre, R.id.txtload, "94");
        pick(tyre, R.id.txtspeed, "W");
        pick(tyre, R.id.txtmanufacturer, "Michelin");
        type(tyre, R.id.txtDOTCode, "0521");
        // The tyre option boxes are found by their tag. After these choices the deferral group is
        // visible and its number is preset to 6.
        tyre.findViewById(R.id.TyreTypesList).findViewWithTag("2").performClick();
        assertEquals(View.VISIBLE, tyre.findViewById(R.id.grpDeferred).getVisibility());
        assertEquals("6", text(tyre, R.id.txtNumber));
        type(tyre, R.id.txtNumber, "3");
        // Changing the follow-up to 3 months recalculates the due date. Its shown text is captured
        // so the reopened screen can be compared with exactly the same string.
        pick(tyre, R.id.txtType, tyre.getString(R.string.c_months));
        String due = text(tyre, R.id.txtDate);
        type(tyre, R.id.txtdetails, "Inner edge wear");
        // clickToast presses the button and returns the toast it raised; details_saved means the
        // server accepted the save.
        assertEquals(tyre.getString(R.string.details_saved), clickToast(tyre, R.id.btnSave));

        // stored() reads the server's store directly, so these checks prove what the server holds
        // and not only what the form shows.
        Store.Itm t = stored(603);
        assertEquals(Integer.valueOf(23), t.OutcomeId);
        assertEquals(Integer.valueOf(2), t.RAG);
        assertEquals(Integer.valueOf(3), t.FollNum);
        assertEquals(Integer.valueOf(3), t.FollType);
        assertEquals("Inner edge wear", t.Details);
        // sorted() keeps only present, non-null keys in a fixed order, so the comparison does not
        // depend on key order or empty fields. RatioValue 55 and DiameterValue 16 were not picked
        // in this test, yet they are expected in the stored details.
        assertEquals("{\"TyreTypeId\":1,\"PressureId\":1,\"InnerId\":23,\"MiddleId\":23,\"OuterId\":23,\"WidthValue\":215,\"RatioValue\":55,"
                + "\"DiameterValue\":16,\"LoadIndex\":94,\"SpeedRatingValue\":\"W\",\"ManufacturerListId\":1,\"TyreOptionsValue\":3,\"DOTCodeDate\":\"0521\"}",
                sorted(t.TyreDetails));

        // Back from a saved screen returns to the item list; next() fetches that list screen so
        // the same tyre can be reopened from it.
        tyre.onBackPressed();
        Activity again = item(next(tyre), 603);
        for (int id : new int[]{R.id.txtInner, R.id.txtMiddle, R.id.txtOuter}) assertEquals("4mm", selected(again, id));
        assertEquals("Correct", selected(again, R.id.txtpressure));
        assertEquals("215", selected(again, R.id.txtwidth));
        assertEquals("Michelin", selected(again, R.id.txtmanufacturer));
        // The summary line joins manufacturer, width, ratio, diameter, load index and speed rating
        // with single spaces.
        assertEquals("Michelin 215 55 16 94 W", text(again, R.id.txtTyreDetails));
        assertEquals("0521", text(again, R.id.txtDOTCode));
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.TyreTypesList).findViewWithTag("2")).isChecked());
        assertEquals(due, text(again, R.id.txtDate));
        assertEquals("Inner edge wear", text(again, R.id.txtdetails));
    }

    /** Job 1: a tyre left unchanged, its DOT code among its values, is not sent again: offline, Back still leaves. */
    @Test
    public void unchangedTyreIsNotSentAgain()
    {
        Activity tyre = item(details(inspection()), 603);
        // The untouched tyre shows the DOT code already stored for it.
        assertEquals("2319", text(tyre, R.id.txtDOTCode));
        // With the network off, any resend on Back would fail. Reaching the details screen shows
        // that the unchanged tyre was left as it was.
        online(false);
        tyre.onBackPressed();
        assertEquals(InspectionDetailsActivity.class, next(tyre).getClass());
    }

    /** Job 1: Next reloads the tyre screen for the next tyre; a new tyre needs its treads; Previous opens the brake item. */
    @Test
    public void stepFromTyre()
    {
        Activity tyre = item(details(inspection()), 603);
        // Next reloads the same activity with the following tyre, so the test waits for the
        // subsection title and then checks that no new screen was started.
        tyre.findViewById(R.id.btnNext).performClick();
        Screens.waitFor(() -> text(tyre, R.id.subsection).equals("Offside Front Tyre"));
        assertNull(Screens.nextScreen(tyre));
        // Loading must finish before Previous is pressed, or the click would act on a half-filled
        // form.
        Screens.waitFor(() -> tyre.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // The new tyre has no treads, so Previous is refused with the tyre_measurements toast and
        // the screen stays where it is.
        assertEquals(tyre.getString(R.string.tyre_measurements), clickToast(tyre, R.id.btnPrevious));
        tyre.onBackPressed();
        // Back on the unfinished tyre asks first; Yes leaves without saving.
        answer(true);
        Activity again = item(next(tyre), 603);
        // From the first tyre, Previous leaves the tyre screen for the generic item screen of the
        // subsection before it.
        again.findViewById(R.id.btnPrevious).performClick();
        Activity brakes = next(again);
        assertEquals(InspectionItemActivity.class, brakes.getClass());
        Screens.waitFor(() -> text(brakes, R.id.subsection).equals("Rear Brakes"));
        // A brake item shows its brake work-found group instead of the plain outcome spinner.
        assertEquals(View.VISIBLE, brakes.findViewById(R.id.grpBrakesworkFound).getVisibility());
    }

    /** Jobs 1 and 2: Delete removes the item and returns to the list without it. */
    @Test
    public void deleteItems()
    {
        Activity item = item(details(inspection()), 601);
        // The toast record is cleared so toast() returns only the one raised by Delete.
        ShadowToast.reset();
        shadowOf(item).clickMenuItem(R.id.delete_item);
        assertEquals(item.getString(R.string.item_deleted), toast());
        Activity details = next(item);
        // Deleting returns to a freshly loaded details screen; waiting for it to load keeps the
        // row search below from running on an empty list.
        Screens.waitFor(() -> details.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        Activity tyre = item(details, 603);
        // The whole window is searched, so 601's row is gone from every section and not just
        // hidden.
        assertNull(find(details.getWindow().getDecorView(), 601));
        ShadowToast.reset();
        shadowOf(tyre).clickMenuItem(R.id.delete_item);
        assertEquals(tyre.getString(R.string.item_deleted), toast());
        Activity list = next(tyre);
        assertEquals(InspectionDetailsActivity.class, list.getClass());
        // Both deletions reached the store, and not only the list on screen.
        for (Store.Itm t : server.store.inspection(9001).Items) assertTrue(t.ItemId != 601 && t.ItemId != 603);
    }

    /** Jobs 1 and 2: a tyre's photo and a new item's video (saved first) go to the media host, flagged on the item. */
    @Test
    public void captureItemMedia() throws Throwable
    {
        MediaHostRule media = new MediaHostRule();
        // before() prepares the media host's folder; after() in the finally block undoes it even
        // when an assertion fails.
        media.before();
        try
        {
            server.stop();
            // The old server is stopped and replaced, so uploads land in media.store() where
            // uploaded() reads them.
            server = media.startServer();
            MediaHostRule.cameraDevice();
            Activity details = details(inspection());
            Activity tyre = item(details, 603);
            // capture() returns the service intent the screen started; upload() then runs that
            // service at once.
            upload(capture(tyre, R.id.action_mediaImage, MediaStore.ACTION_IMAGE_CAPTURE, MediaHostRule.jpeg()));
            // The media host's record carries the inspection and item the photo belongs to.
            JsonObject photo = uploaded(media, ".jpg");
            assertEquals(9001, photo.get("InspectionId").getAsInt());
            assertEquals(603, photo.get("ItemId").getAsInt());
            tyre.onBackPressed();
            Activity again = item(next(tyre), 603);
            assertEquals("Photos: 1   Videos: 0", text(again, R.id.txtMedia_upload));

            again.onBackPressed();
            Activity item = item(next(again), 601);
            // Coolant has no stored item yet, so an outcome is picked before the video capture.
            // The screen saves the item before the camera starts, which gives the upload an item
            // id.
            item.findViewById(R.id.btnNext).performClick();
            Screens.waitFor(() -> text(item, R.id.subsection).equals("Coolant") && item.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
            pick(item, R.id.txtworkFound, "OK - no action required");
            upload(capture(item, R.id.action_media, MediaStore.ACTION_VIDEO_CAPTURE, new byte[4096]));
            // subsection() finds Coolant's item by subsection id, because its ItemId was only
            // given out by the server during that save.
            Store.Itm coolant = subsection(12);
            JsonObject video = uploaded(media, ".mp4");
            assertEquals(coolant.ItemId.intValue(), video.get("ItemId").getAsInt());
            // The stored item is flagged with VideoStatus 1 after the video upload.
            assertEquals(Integer.valueOf(1), coolant.VideoStatus);
            item.onBackPressed();
            // The reopened Coolant item counts the one video and no photos.
            assertEquals("Photos: 0   Videos: 1", text(item(next(item), coolant.ItemId), R.id.txtMedia_upload));
        } finally
        {
            media.after();
        }
    }

    /** Jobs 1 and 2: the system recreates the tyre or item screen while the camera app is open; the photo is still queued. */
    @Test
    public void photoIsQueuedWhenTheScreenIsRecreatedDuringCapture() throws Exception
    {
        MediaHostRule.cameraDevice();
        ActivityController<? extends Activity> tyre = screen(details(inspection()), 603);
        // The started upload carries FILE_PATH, and its .jpg ending shows the photo's path
        // survived the recreation.
        assertTrue(captureAcrossRecreation(tyre).getStringExtra("FILE_PATH").endsWith(".jpg"));
        // After recreate, get() returns the new activity instance, so Back is pressed on the live
        // screen.
        tyre.get().onBackPressed();
        ActivityController<? extends Activity> item = screen(next(tyre.get()), 601);
        assertTrue(captureAcrossRecreation(item).getStringExtra("FILE_PATH").endsWith(".jpg"));
    }

    /** Job 2: outcome, no parts, amber with its follow-up, details; saved and read back. */
    @Test
    public void recordItem()
    {
        Activity item = item(details(inspection()), 601);
        assertEquals(InspectionItemActivity.class, item.getClass());
        assertEquals("Engine Oil", text(item, R.id.subsection));
        // A stored item opens with its saved outcome already selected.
        assertEquals("OK - no action required", selected(item, R.id.txtworkFound));
        pick(item, R.id.txtworkFound, "Advisory - monitor");
        // Choosing an advisory outcome shows the deferral group, preset to 3 weeks.
        assertEquals(View.VISIBLE, item.findViewById(R.id.grpDeferred).getVisibility());
        assertEquals("3", text(item, R.id.txtNumber));
        assertEquals(item.getString(R.string.c_weeks), selected(item, R.id.txtType));
        item.findViewById(R.id.chknoParts).performClick();
        type(item, R.id.txtNumber, "2");
        pick(item, R.id.txtType, item.getString(R.string.c_months));
        String due = text(item, R.id.txtDate);
        type(item, R.id.txtdetails, "Level at minimum");
        assertEquals(item.getString(R.string.details_saved), clickToast(item, R.id.btnSave));

        Store.Itm t = stored(601);
        assertEquals(Integer.valueOf(2), t.OutcomeId);
        assertEquals(Integer.valueOf(2), t.RAG);
        assertEquals(Boolean.FALSE, t.NoParts);
        assertEquals(Integer.valueOf(2), t.FollNum);
        assertEquals(Integer.valueOf(3), t.FollType);
        // The due date is compared through the app's own Utilities.formatDate of the shown text,
        // so the test follows whatever conversion the app applies between screen and server.
        assertEquals(new uk.co.wellelor.aftersalesv2.Common.Utilities().formatDate(due), t.FollDate);
        assertEquals("Level at minimum", t.Details);

        item.onBackPressed();
        Activity again = item(next(item), 601);
        assertEquals("Advisory - monitor", selected(again, R.id.txtworkFound));
        assertFalse(((android.widget.CheckBox) again.findViewById(R.id.chknoParts)).isChecked());
        assertEquals("2", text(again, R.id.txtNumber));
        assertEquals(item.getString(R.string.c_months), selected(again, R.id.txtType));
        assertEquals(due, text(again, R.id.txtDate));
        assertEquals("Level at minimum", text(again, R.id.txtdetails));
    }

    /** Job 2: an item with brake measurements combines its four positions; a RAG chosen by hand is kept. */
    @Test
    public void recordBrakes()
    {
        Activity item = item(details(inspection()), 602);
        // A brake item hides the plain outcome spinner; its outcome comes from the four position
        // spinners instead.
        assertEquals(View.GONE, item.findViewById(R.id.grpworkFound).getVisibility());
        assertEquals("Pads and discs OK", selected(item, R.id.txtInnerOS));
        pick(item, R.id.txtOuterOS, "Pads below 3mm - replace");
        // Choosing a position's outcome copies its label into the details box.
        assertEquals("Pads below 3mm - replace", text(item, R.id.txtdetails));
        // The amber group is picked by hand; the assertions below show that this RAG survives the
        // save.
        item.findViewById(R.id.grpAmber).performClick();
        assertEquals(item.getString(R.string.details_saved), clickToast(item, R.id.btnSave));

        Store.Itm t = stored(602);
        // The item's outcome is 13, the same id as the offside outer choice, while the offside
        // inner keeps 11.
        assertEquals(Integer.valueOf(13), t.OutcomeId);
        assertEquals(Integer.valueOf(2), t.RAG);
        assertEquals(13, t.BrakeMeasurements.get("OSOuterId").getAsInt());
        assertEquals(11, t.BrakeMeasurements.get("OSInnerId").getAsInt());

        item.onBackPressed();
        Activity again = item(next(item), 602);
        assertEquals("Pads below 3mm - replace", selected(again, R.id.txtOuterOS));
        assertEquals("Pads below 2mm - replace".replace("2", "3"), text(again, R.id.txtdetails));
        // The deferral group is visible on reopening because the amber RAG was kept.
        assertEquals(View.VISIBLE, again.findViewById(R.id.grpDeferred).getVisibility());
    }

    /** Job 2: Next and Previous step through the subsections in place; a new entry is saved on the way. */
    @Test
    public void stepThroughItems()
    {
        Activity item = item(details(inspection()), 601);
        // On the first subsection, Previous is labelled as the way back to the details list.
        assertEquals(item.getString(R.string.details), text(item, R.id.btnPrevious));
        item.findViewById(R.id.btnNext).performClick();
        Screens.waitFor(() -> text(item, R.id.subsection).equals("Coolant"));
        assertNull(Screens.nextScreen(item));
        Screens.waitFor(() -> item.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // Next on an empty Coolant entry is refused with select_outcome, and the screen does not
        // move.
        assertEquals(item.getString(R.string.select_outcome), clickToast(item, R.id.btnNext));
        pick(item, R.id.txtworkFound, "OK - no action required");
        // Once an outcome is chosen, Next saves the new entry and then steps on.
        assertEquals(item.getString(R.string.details_saved), clickToast(item, R.id.btnNext));
        Screens.waitFor(() -> text(item, R.id.subsection).equals("Wiper Blades"));
        Screens.waitFor(() -> item.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        pick(item, R.id.txtworkFound, "Replace now");
        // Previous also saves before stepping back.
        assertEquals(item.getString(R.string.details_saved), clickToast(item, R.id.btnPrevious));
        Screens.waitFor(() -> text(item, R.id.subsection).equals("Coolant") && item.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        assertEquals("OK - no action required", selected(item, R.id.txtworkFound));
        // The store holds RAG 3 for the OK outcome and RAG 1 for Replace now.
        assertEquals(Integer.valueOf(3), subsection(12).RAG);
        assertEquals(Integer.valueOf(1), subsection(13).RAG);
    }

    /** Job 3: marks on the vehicle picture in the damage type's colour, undo and clear, saved; read back on reopening. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordDamage()
    {
        Activity insp = inspection();
        Activity damage = damage(insp);
        Spinner types = damage.findViewById(R.id.damageSpinner);
        // The spinner offers three damage types, with Dent selected first.
        assertEquals(3, types.getCount());
        assertEquals("Dent", text(types.getSelectedView(), R.id.textView));
        ImageView picture = damage.findViewById(R.id.imgVehicle);
        Bitmap blank = shown(picture);
        assertEquals(Color.WHITE, blank.getPixel(5, 5));

        // tap() takes picture pixel coordinates. With Dent selected, the mark covers pixel (126,
        // 60), six pixels to the right of the tap, which is where the check looks.
        tap(picture, 120, 60);
        assertEquals(Color.BLUE, shown(picture).getPixel(126, 60));
        damage.findViewById(R.id.btnUndo).performClick();
        // Undo removes the last mark, so that pixel matches the blank picture again.
        assertEquals(blank.getPixel(126, 60), shown(picture).getPixel(126, 60));
        tap(picture, 120, 60);
        damage.findViewById(R.id.btnClear).performClick();
        assertEquals(blank.getPixel(126, 60), shown(picture).getPixel(126, 60));
        // The adapter's first item is passed as an object; pick() matches it by equality. Marks in
        // that type are red.
        pick(damage, R.id.damageSpinner, types.getAdapter().getItem(0));
        tap(picture, 60, 30);
        assertEquals(Color.RED, shown(picture).getPixel(66, 30));

        ShadowToast.reset();
        // Back saves the damage, toasts vehicle_damage_saved and closes the screen without asking.
        damage.onBackPressed();
        assertEquals(damage.getString(R.string.vehicle_damage_saved), toast());
        assertTrue(damage.isFinishing());
        // The store keeps the marked picture as base64 under DamageImage. Decoding it shows the
        // red mark and no trace of the cleared blue one.
        Bitmap saved = decode(server.store.inspection(9001).Damage.get("DamageImage").getAsString());
        assertEquals(Color.RED, saved.getPixel(66, 30));
        assertEquals(blank.getPixel(126, 60), saved.getPixel(126, 60));

        Activity again = damage(insp);
        assertEquals(Color.RED, shown(again.findViewById(R.id.imgVehicle)).getPixel(66, 30));
        // The created line ends with the by text followed by the creator's name.
        assertTrue(text(again, R.id.created).endsWith(again.getString(R.string.by) + " Tom Baker"));
    }

    /** An item needs an outcome; a tyre its manufacturer and pressure; leaving an unfinished form asks first. */
    @Test
    public void incompleteFormsAreNotSaved()
    {
        Activity item = item(details(inspection()), 601);
        // Choosing the placeholder leaves the item without an outcome, so Save is refused with
        // select_outcome.
        pick(item, R.id.txtworkFound, item.getString(R.string.select));
        assertEquals(item.getString(R.string.select_outcome), clickToast(item, R.id.btnSave));
        item.onBackPressed();
        // No keeps the form open, so no new screen starts; the second Back with Yes leaves without
        // saving.
        answer(false);
        assertNull(Screens.nextScreen(item));
        item.onBackPressed();
        answer(true);
        Activity tyre = item(next(item), 603);
        // The earlier outcome id is still in the store.
        assertEquals(Integer.valueOf(1), stored(601).OutcomeId);

        pick(tyre, R.id.txtmanufacturer, tyre.getString(R.string.please_select));
        // A tyre without a manufacturer is refused first; once a manufacturer is set, a missing
        // pressure is refused next.
        assertEquals(tyre.getString(R.string.select_tyre_details), clickToast(tyre, R.id.btnSave));
        pick(tyre, R.id.txtmanufacturer, "Pirelli");
        pick(tyre, R.id.txtpressure, tyre.getString(R.string.please_select));
        assertEquals(tyre.getString(R.string.select_pressure), clickToast(tyre, R.id.btnSave));
        // After both refused saves, the stored manufacturer id is still 2.
        assertEquals(2, stored(603).TyreDetails.get("ManufacturerListId").getAsInt());
    }

    /** The server's refusal is shown; leaving then asks whether to go without saving. Same for the damage. */
    @Test
    public void serverErrorsAreShown()
    {
        Activity insp = inspection();
        Activity item = item(details(insp), 601);
        pick(item, R.id.txtworkFound, "Replace now");
        // The inspection is completed behind the open screen, so the server refuses the next save
        // and its message becomes the toast.
        server.store.inspection(9001).Completed = Store.now();
        assertEquals("Inspection 9001 is already complete", clickToast(item, R.id.btnSave));
        assertEquals(Integer.valueOf(1), stored(601).OutcomeId);
        ShadowToast.reset();
        // Back tries to save again, shows the same refusal, and then asks whether to leave.
        item.onBackPressed();
        assertEquals("Inspection 9001 is already complete", toast());
        answer(true);
        assertEquals(InspectionDetailsActivity.class, next(item).getClass());

        server.store.inspection(9001).Completed = "";
        Activity damage = damage(insp);
        // The mark is drawn before completion is set, so the refusal comes only from the server
        // when Back saves.
        tap(damage.findViewById(R.id.imgVehicle), 120, 60);
        server.store.inspection(9001).Completed = Store.now();
        ShadowToast.reset();
        damage.onBackPressed();
        assertEquals("Inspection 9001 is already complete", toast());
        // While the question is open the screen stays; Yes closes it, and no damage reaches the
        // store.
        assertFalse(damage.isFinishing());
        answer(true);
        assertTrue(damage.isFinishing());
        assertNull(server.store.inspection(9001).Damage);
    }

    /** On a completed inspection nothing can be changed: no save, no delete, no damage marks. */
    @Test
    public void completedInspectionIsReadOnly()
    {
        // Completion is set before any screen opens, so each screen loads in its read-only state.
        server.store.inspection(9001).Completed = Store.now();
        Activity insp = inspection();
        Activity item = item(details(insp), 601);
        assertFalse(item.findViewById(R.id.btnSave).isEnabled());
        assertFalse(item.findViewById(R.id.txtworkFound).isEnabled());
        ShadowToast.reset();
        shadowOf(item).clickMenuItem(R.id.delete_item);
        // Delete is refused with item_readonly and the item stays.
        assertEquals(item.getString(R.string.item_readonly), toast());

        Activity damage = damage(insp);
        assertFalse(damage.findViewById(R.id.btnUndo).isEnabled());
        assertFalse(damage.findViewById(R.id.btnClear).isEnabled());
        // A tap and Back on the read-only damage screen close it without asking and store nothing.
        tap(damage.findViewById(R.id.imgVehicle), 120, 60);
        damage.onBackPressed();
        assertTrue(damage.isFinishing());
        assertNull(server.store.inspection(9001).Damage);
        assertEquals(Integer.valueOf(1), stored(601).OutcomeId);
    }

    // ---- the way there ----

    /** Logs in as 1001, opens booking 10231, its Inspection tab and inspection 9001; waits for its header. */
    private Activity inspection()
    {
        Activity dashboard = login("1001", "Spanner1");
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The bookings fragment and its list adapter appear after loading; jobs() returns null
        // until then, which keeps the wait polling.
        Screens.waitFor(() -> jobs(dashboard) != null && jobs(dashboard).getAdapter() != null);
        ListView list = jobs(dashboard);
        int row = -1;
        // The row for booking 10231 is found by the BookingDetails behind each adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookingDetails) list.getAdapter().getItem(i)).getBookingId() == 10231) row = i;
        // A row view is built from the adapter, so the click goes through the list's item click
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity booking = next(dashboard);
        ((ViewPager) booking.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The wait lasts until the summary fragment has added its rows.
        Screens.waitFor(() -> summary(booking) != null && summary(booking).getChildCount() > 0);
        LinearLayout rows = summary(booking);
        // Each summary row carries its InspectionSummaryItem as a tag; only the row for inspection
        // 9001 is clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getTag() instanceof InspectionSummaryItem && ((InspectionSummaryItem) rows.getChildAt(i).getTag()).Id == 9001)
                rows.getChildAt(i).performClick();
        Activity insp = next(booking);
        // The damage icon becomes visible once the inspection header has loaded, so it marks the
        // screen as ready.
        Screens.waitFor(() -> insp.findViewById(R.id.imgDamage).getVisibility() == View.VISIBLE);
        return insp;
    }

    /** All items on the inspection screen; waits for the sections. */
    private static Activity details(Activity insp)
    {
        // The items line opens the details screen, and next() returns it.
        insp.findViewById(R.id.lineItems).performClick();
        Activity details = next(insp);
        Screens.waitFor(() -> details.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        return details;
    }

    /** Taps the item's row on the details screen (expanding sections as needed); waits for the item screen to load. */
    private static Activity item(Activity details, int itemId)
    {
        return screen(details, itemId).get();
    }

    /** As item(), returning the item screen's controller. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> screen(Activity details, int itemId)
    {
        // Item rows can sit inside collapsed sections. When the row is not found, every section
        // header is clicked to expand it, and the search repeats on the next poll.
        View decor = details.getWindow().getDecorView();
        // Single-element arrays carry results out of the lambdas, which can only capture
        // effectively final locals.
        View[] row = new View[1];
        Screens.waitFor(() -> {
            if (find(decor, itemId) == null)
            {
                for (View section : sections(decor, new java.util.ArrayList<>())) section.performClick();
            }
            return (row[0] = find(decor, itemId)) != null;
        });
        row[0].performClick();
        Intent[] next = new Intent[1];
        // The row's click only records the started intent; nextScreen() returns it once it
        // appears.
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(details)) != null);
        ActivityController<? extends Activity> c;
        try
        {
            // Robolectric does not launch started activities itself, so the screen is built from
            // the intent's class and run through setup(). The controller is returned so that
            // callers can recreate the screen.
            c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup();
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        Activity item = c.get();
        Screens.waitFor(() -> item.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        return c;
    }

    /**
     * Picks the media menu item and says Yes; plays the camera app, which writes the bytes where the capture intent
     * says and returns RESULT_OK. Returns the upload service intent the screen started.
     * Robolectric also lists every plain startActivity as "for result", newest first, and an item
     * not yet saved is saved before the camera starts: so this waits for the camera's intent, passing
     * over the earlier screens' intents.
     */
    private static Intent capture(Activity screen, int menuItem, String action, byte[] bytes) throws Exception
    {
        shadowOf(screen).clickMenuItem(menuItem);
        // The capture menu asks a Yes/No question first; Yes starts the camera.
        answer(true);
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        Screens.waitFor(() -> {
            // Each started intent is taken off the queue until one with the capture action is
            // found, which skips the intents of earlier screens.
            while ((camera[0] = shadowOf(screen).getNextStartedActivityForResult()) != null)
                if (action.equals(camera[0].intent.getAction())) return true;
            return false;
        });
        MediaHostRule.cameraWrites(camera[0].intent, bytes);
        // The camera's result goes back to the screen that started it, which then starts the
        // upload service; that is read from the application.
        shadowOf(screen).receiveResult(camera[0].intent, Activity.RESULT_OK, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Picks Photo and says Yes; while the camera app is open the system recreates the screen, then the camera
     * writes a picture and returns RESULT_OK to the new screen. Returns the upload service intent it started.
     */
    private static Intent captureAcrossRecreation(ActivityController<? extends Activity> c) throws Exception
    {
        shadowOf(c.get()).clickMenuItem(R.id.action_mediaImage);
        answer(true);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Screens.waitFor(() -> {
            while ((started[0] = shadowOf(c.get()).getNextStartedActivityForResult()) != null)
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started[0].intent.getAction())) return true;
            return false;
        });
        Intent camera = started[0].intent;
        // The activity is recreated between the camera starting and its result. The result is then
        // delivered to the new instance, so the screen must have kept the capture's file path.
        c.recreate();
        MediaHostRule.cameraWrites(camera, MediaHostRule.jpeg());
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadMediaService.class.getName(), upload.getComponent().getClassName());
        return upload;
    }

    /** Runs the upload service as the app starts it; waits for its toast. */
    private static void upload(Intent start)
    {
        // Only the upload service is accepted; any other started service fails here.
        assertEquals(UploadMediaService.class.getName(), start.getComponent().getClassName());
        ShadowToast.reset();
        // The intent service is created and its intent handled on the test thread, so the upload
        // has finished before the toast is read.
        Robolectric.buildIntentService(UploadMediaService.class, start).create().handleIntent();
        assertTrue(toast().endsWith("uploaded"));
    }

    /** The media host's record of the one file with this ending. */
    private static JsonObject uploaded(MediaHostRule media, String ending) throws Exception
    {
        JsonObject found = null;
        // The media host keeps a JSON array in media/index.json. The last record whose FileName
        // has this ending wins, and null is returned when none does.
        for (JsonElement e : JsonParser.parseString(Files.readString(new File(media.store(), "media/index.json").toPath())).getAsJsonArray())
            if (e.getAsJsonObject().get("FileName").getAsString().endsWith(ending)) found = e.getAsJsonObject();
        return found;
    }

    /** Answers the open Yes/No question. */
    private static void answer(boolean yes)
    {
        // The newest dialog is taken to be the open question; Yes maps to the positive button and
        // No to the negative one.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(yes ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // An already-true condition ends the wait at once; it is placed after the click, as in
        // pick(), so the screen gets a chance to react.
        Screens.waitFor(() -> true);
    }

    /** Taps the damage screen's damage icon on the inspection; waits for the damage to load. */
    private static Activity damage(Activity insp)
    {
        insp.findViewById(R.id.imgDamage).performClick();
        Activity damage = next(insp);
        Screens.waitFor(() -> damage.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        return damage;
    }

    /** A finger down and up on the point of the view where this pixel of the picture is drawn. */
    private static void tap(ImageView v, int x, int y)
    {
        // Picture pixels are scaled to the drawable's intrinsic size and then mapped by the image
        // matrix into view space. If the bitmap were 400 pixels wide and the drawable 200, x 120
        // would become 60 before mapping.
        float[] p = {x * v.getDrawable().getIntrinsicWidth() / (float) shown(v).getWidth(), y * v.getDrawable().getIntrinsicHeight() / (float) shown(v).getHeight()};
        v.getImageMatrix().mapPoints(p);
        long now = android.os.SystemClock.uptimeMillis();
        // The image matrix leaves out padding, so padding is added to reach the point the user
        // would touch.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0] + v.getPaddingLeft(), p[1] + v.getPaddingTop(), 0));
        // The up event comes 50 ms after the down event at the same point, a single tap with no
        // drag.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p[0] + v.getPaddingLeft(), p[1] + v.getPaddingTop(), 0));
    }

    private static Bitmap shown(ImageView v)
    {
        // The picture is assumed to be a BitmapDrawable; the cast fails for any other drawable.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static Bitmap decode(String base64)
    {
        // The stored string is base64 of an encoded image, decoded back into a Bitmap for pixel
        // checks.
        byte[] b = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static String text(View v, int id)
    {
        // The text is read through String.valueOf, so null text becomes "null" rather than
        // throwing.
        return String.valueOf(((android.widget.TextView) v.findViewById(id)).getText());
    }

    /** Picks the row with this label in the spinner, as a user's tap does, and lets the screen react. */
    private static void pick(Activity screen, int id, Object label)
    {
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i)) || label.equals(String.valueOf(spinner.getItemAtPosition(i))))
            {
                spinner.setSelection(i);
                Screens.waitFor(() -> true);
                return;
            }
        // When nothing matches, the failure names the spinner by its resource entry name.
        fail("no " + label + " in " + screen.getResources().getResourceEntryName(id));
    }

    private static String selected(Activity screen, int id)
    {
        // The selected item is returned as a string, or "null" when nothing is selected.
        return String.valueOf(((Spinner) screen.findViewById(id)).getSelectedItem());
    }

    private Store.Itm stored(int itemId)
    {
        // Items are matched by ItemId in inspection 9001 only; the result is null when the item is
        // absent, for example after a delete.
        for (Store.Itm t : server.store.inspection(9001).Items) if (t.ItemId == itemId) return t;
        return null;
    }

    /** The one stored item of the subsection. */
    private Store.Itm subsection(int sub)
    {
        List<Store.Itm> l = new java.util.ArrayList<>();
        for (Store.Itm t : server.store.inspection(9001).Items) if (t.SubSectionId == sub) l.add(t);
        // Exactly one stored item per subsection is required, so duplicate saves from stepping
        // also fail the test.
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** Only the values an item holds, keys in a fixed order. */
    private static String sorted(com.google.gson.JsonObject o)
    {
        com.google.gson.JsonObject s = new com.google.gson.JsonObject();
        // The key list fixes the output order; keys that are missing or JSON null are left out.
        for (String k : new String[]{"TyreTypeId", "PressureId", "InnerId", "MiddleId", "OuterId", "WidthValue", "RatioValue", "DiameterValue",
                "LoadIndex", "SpeedRatingValue", "ManufacturerListId", "TyreOptionsValue", "DOTCodeDate", "ExpiryDate"})
            if (o.has(k) && !o.get(k).isJsonNull()) s.add(k, o.get(k));
        return s.toString();
    }

    private static View find(View v, int itemId)
    {
        // A depth-first search returns the first view tagged with this item's ItemHeader.
        if (v.getTag() instanceof ItemHeader && ((ItemHeader) v.getTag()).ItemId == itemId) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View f = find(((ViewGroup) v).getChildAt(i), itemId);
                if (f != null) return f;
            }
        return null;
    }

    private static java.util.List<View> sections(View v, java.util.List<View> out)
    {
        // Section headers are recognised by a positive Integer tag; every one in the tree is
        // collected.
        if (v.getTag() instanceof Integer && (Integer) v.getTag() > 0) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sections(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static ListView jobs(Activity dashboard)
    {
        // The bookings list lives in a fragment; null is returned until that fragment has a view.
        for (Fragment f : ((FragmentActivity) dashboard).getSupportFragmentManager().getFragments())
            if (f instanceof AllocatedBookingsActivity && f.getView() != null) return f.getView().findViewById(R.id.list);
        return null;
    }

    private static LinearLayout summary(Activity booking)
    {
        // The summary rows likewise live in a fragment's view; null is returned until it exists.
        for (Fragment f : ((FragmentActivity) booking).getSupportFragmentManager().getFragments())
            if (f instanceof InspectionSummaryActivity && f.getView() != null) return f.getView().findViewById(R.id.inspectionList);
        return null;
    }
}
