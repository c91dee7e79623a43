/*
 * Tests booking media from start to finish against a real media host process. MediaHostRule brings
 * the host up for each test, and useMediaHost replaces the inherited server with one sharing the
 * host's store directory, so uploads land where the test can read them back. Capture tests act as
 * the camera app through the rule's helpers, then run UploadMediaService by hand on the intent the
 * screen started. They check the local upload table, the host's index.json and the stored bytes,
 * then the booking screen's counts and media list. The browse test reads media a booking already
 * has through the list and image screens.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Model.BookingMedia;

/** Booking media: capture and upload to the stand-in's media host, browse and view, through the real screens. */
public class MediaUploadTest extends AppTest
{
    @Rule
    public MediaHostRule media = new MediaHostRule();

    @Before
    public void useMediaHost() throws Exception
    {
        // The server the base class started is stopped first, then replaced by one that uses the
        // media store and the host's URL.
        server.stop();
        server = media.startServer();
    }

    /** Logs in as 1001 and opens this booking from the Jobs tab, keeping the screen's controller. */
    ActivityController<BookingManagementActivity> openBooking(int bookingId)
    {
        // Returns the controller rather than the activity so tests can pause, stop and resume the
        // screen around the camera.
        return BookingTest.bookingScreen(login("1001", "Spanner1"), bookingId);
    }

    /** Presses this button of the dialog on show. */
    static void clickDialogButton(int which)
    {
        // Waits until a dialog is actually showing before pressing its button; the wait after the
        // click lets the button's handling run.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Screens.waitFor(() -> true);
    }

    /** The media host's index entry for this file name, or null. */
    JsonObject stored(String fileName) throws Exception
    {
        // The host keeps an index.json array under media/ in the shared store. It is read fresh on
        // each call, and the first entry whose FileName matches is returned.
        File index = new File(media.store(), "media/index.json");
        for (JsonElement e : JsonParser.parseString(Files.readString(index.toPath())).getAsJsonArray())
            if (e.getAsJsonObject().get("FileName").getAsString().equals(fileName)) return e.getAsJsonObject();
        return null;
    }

    /**
     * Picks the menu item on the booking screen, says Yes, and plays the camera app: it writes these bytes where the
     * capture intent says (through the descriptor the FileProvider opens) and returns RESULT_OK while the screen is
     * away. Returns the upload service intent the screen started.
     */
    static Intent capture(ActivityController<? extends Activity> c, int menuItem, String action, byte[] bytes) throws Exception
    {
        ShadowActivity screen = shadowOf(c.get());
        screen.clickMenuItem(menuItem);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The Yes button makes the screen start the camera for a result; the action shows whether
        // a photo or a video was asked for.
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(action, camera.intent.getAction());
        // The screen is paused and stopped while the camera app writes, as it would be on a
        // device. The result is delivered in that state, then the screen is started and resumed.
        c.pause().stop();
        MediaHostRule.cameraWrites(camera.intent, bytes);
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        c.start().resume();
        // The result handler starts the upload service on the application, so its intent is read
        // from there.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void takeAPhotoForTheBookingAndUploadIt() throws Exception
    {
        MediaHostRule.cameraDevice();
        ActivityController<BookingManagementActivity> c = openBooking(10231);
        BookingManagementActivity booking = c.get();
        byte[] picture = MediaHostRule.jpeg();
        Intent start = capture(c, R.id.action_mediaImage, MediaStore.ACTION_IMAGE_CAPTURE, picture);

        // the screen queued the file and started the upload service; it runs as the app would start it
        assertEquals(UploadMediaService.class.getName(), start.getComponent().getClassName());
        // FILE_PATH is the local file the screen queued, and its name is what the host indexes.
        String path = start.getStringExtra("FILE_PATH");
        String name = new File(path).getName();
        assertTrue(name.endsWith(".jpg"));
        // Toasts are cleared so that toast() returns the upload's own message.
        ShadowToast.reset();
        // The service runs synchronously here on the exact intent the screen started.
        Robolectric.buildIntentService(UploadMediaService.class, start).create().handleIntent();

        assertEquals("Media item " + name + " uploaded", toast());
        DatabaseHandler db = new DatabaseHandler(booking);
        MediaItem row = db.createMediaUploadsTableHelper().getMediaItem(path);
        db.close();
        assertTrue(row.isUploadCompleted());
        // The local row and the host's entry must both carry the same unique booking id.
        assertEquals(50001, (int) row.getUniqueBookingId());
        JsonObject held = stored(name);
        assertNotNull(held);
        assertEquals(50001, held.get("UniqueBookingId").getAsInt());
        // The file the host stored must match the picture the camera wrote, byte for byte.
        assertArrayEquals(picture, Files.readAllBytes(new File(media.store(), "media/" + held.get("File").getAsString()).toPath()));

        // back on the booking: the details count it as uploaded and the media tab lists it
        c.pause().resume();
        View details = BookingTest.details(booking);
        Screens.waitFor(() -> details.findViewById(R.id.media_upload_header).getVisibility() == View.VISIBLE);
        // The details count photos and videos separately from the uploads.
        assertEquals("Photos: 1   Videos: 0", BookingTest.text(details, R.id.txtMedia_upload));
        ListView list = BookingTest.fragment(booking, BookingMediaActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            listed |= ((BookingMedia) list.getAdapter().getItem(i)).URL.equals(media.url() + "Media/" + held.get("MediaId").getAsInt() + "/" + name);
        assertTrue(listed);
    }

    @Test
    public void browseTheBookingsMediaAndViewAnImage()
    {
        BookingManagementActivity booking = openBooking(10232).get();
        BookingTest.tab(booking, 1);
        ListView list = BookingTest.fragment(booking, BookingMediaActivity.class).getView().findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter() != null);
        // This booking already holds two media items on the host.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("LM68HGF_dash.jpg\nTom Baker: Today @ 10:06", BookingTest.text(row, R.id.path));
        ImageView thumbnail = row.findViewById(R.id.imgType);
        // The thumbnail loads in the background, so the test waits for a drawable.
        Screens.waitFor(() -> thumbnail.getDrawable() != null);

        // Tapping an image row opens MediaImageActivity with the same details line.
        list.performItemClick(row, 0, 0);
        Activity image = next(booking);
        assertEquals(MediaImageActivity.class, image.getClass());
        assertEquals("Tom Baker: Today @ 10:06", text(image, R.id.details));
        ImageView picture = image.findViewById(R.id.image_view);
        Screens.waitFor(() -> picture.getDrawable() != null);
        assertEquals(320, picture.getDrawable().getIntrinsicWidth());
        image.findViewById(R.id.btnClose).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void aVideoLargerThanTheChunkSizeGoesInChunks() throws Exception
    {
        MediaHostRule.cameraDevice();
        ActivityController<BookingManagementActivity> c = openBooking(10231);
        // an exact multiple of NGM01's chunk size: the third chunk is full and still the last
        byte[] video = new byte[3 * 1048576];
        // A fixed seed gives the same bytes on every run. 3 × 1048576 bytes split into exactly 3
        // full chunks, as asserted below.
        new java.util.Random(7).nextBytes(video);
        Intent start = capture(c, R.id.action_media, MediaStore.ACTION_VIDEO_CAPTURE, video);
        String path = start.getStringExtra("FILE_PATH");
        assertTrue(path.endsWith(".mp4"));
        ShadowToast.reset();
        Robolectric.buildIntentService(UploadMediaService.class, start).create().handleIntent();

        assertTrue(toast().endsWith(" uploaded"));
        // Once the upload completes, the local copy is deleted.
        assertFalse(new File(path).exists());
        JsonObject held = stored(new File(path).getName());
        assertEquals(3, held.get("Chunks").getAsInt());
        // Complete must be true, which shows the host finished the upload even though the last
        // chunk was full size.
        assertTrue(held.get("Complete").getAsBoolean());
        assertArrayEquals(video, Files.readAllBytes(new File(media.store(), "media/" + held.get("File").getAsString()).toPath()));
        c.pause().resume();
        View details = BookingTest.details(c.get());
        Screens.waitFor(() -> details.findViewById(R.id.media_upload_header).getVisibility() == View.VISIBLE);
        assertEquals("Photos: 0   Videos: 1", BookingTest.text(details, R.id.txtMedia_upload));
    }
}
