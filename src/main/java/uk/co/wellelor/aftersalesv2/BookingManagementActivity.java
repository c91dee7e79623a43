/*
 * Screen for one loaded booking: tabbed pages for it, dealer details in the toolbar, and menu
 * actions that capture a photo or video and queue it for upload, or move to the dashboard, search,
 * login or settings. A capture runs through a confirm prompt, then MediaLaunch or MediaImageLaunch
 * checks the camera, media key, loaded booking and permission. createImageFile or createVideoFile
 * then makes an empty temp file and records its path, the camera app writes into it through a
 * FileProvider URI, and onActivityResult either deletes it or calls uploadFile. uploadFile builds
 * a MediaItem from values in the shared GlobalSettings, partly written by the booking list, stores
 * it in the local uploads table and starts UploadMediaService. The service's static path registry
 * is checked before queuing, so a path it already holds is not queued again.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Adapters.BookingManagementPageAdapter;
import uk.co.wellelor.aftersalesv2.Common.ActionDelegate;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadsTable;
import uk.co.wellelor.aftersalesv2.Common.Utilities;

public class BookingManagementActivity extends BaseAppCompatActivity
{
    private GlobalSettings settings;
    /**
     * Read once in onCreate; when it is an empty string uploadMedia starts no service, though
     * uploadFile has already stored the item in the table.
     */
    private String mediaUploadURL;
    /**
     * Request codes let onActivityResult recognise its own camera results; both codes are handled
     * the same way.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Set by createImageFile or createVideoFile before the camera launches. The camera writes to
     * this file, and onActivityResult reads it. It is cleared only when a capture is discarded,
     * and kept in the saved state so a screen recreated while the camera is open still has it.
     */
    String mCurrentMediaPath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_management);
        if (savedInstanceState != null)
            mCurrentMediaPath = savedInstanceState.getString("mCurrentMediaPath");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The built-in title is disabled and blanked so only the custom toolbar_title and
        // toolbar_version views show text.
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        settings = GlobalSettings.getInstance(getApplicationContext());
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(settings.getPrimaryDealerCode());
        TextView version = findViewById(R.id.toolbar_version);
        version.setText(settings.getDealerName());

        // Initialize the ViewPager and set an adapter
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new BookingManagementPageAdapter(getSupportFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The stored tab picks the opening page; the booking list stores 0, and uploads and most
        // menu actions reset it to 0 so the next visit opens the first page. The page is chosen
        // before the strip is bound.
        pager.setCurrentItem(settings.getBookingTab());

        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

        mediaUploadURL = settings.getMediaUploadURL();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so a capture started before recreation can still be
        // found in onActivityResult.
        outState.putString("mCurrentMediaPath", mCurrentMediaPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.booking_menu, menu);

        if(settings == null)
            settings = GlobalSettings.getInstance(getApplicationContext());

        // Get media
        String theMarque = settings.getMediaMarque();

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_media:
                // The launch only runs from the delegate's Invoke, which ConfirmPrompt calls, so
                // nothing is captured until the prompt answers.
                Utilities.ConfirmPrompt(this, R.string.media_confirm_booking_title, R.string.media_confirm_booking, new ActionDelegate() {
                    @Override
                    public void Invoke() {
                        MediaLaunch();
                    }
                });
                return true;
            case R.id.action_mediaImage:
                Utilities.ConfirmPrompt(this, R.string.media_confirm_booking_title, R.string.media_confirm_booking, new ActionDelegate() {
                    @Override
                    public void Invoke() {
                        MediaImageLaunch();
                    }
                });
                return true;
            case R.id.action_search:
                MenuSearch();
                return true;
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
        }
        // Item IDs not matched above are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts no service when the URL is empty or the service already lists this path. The path is
     * registered with UploadMediaService.add before startService, so a second call for the same
     * path while it is registered is skipped. The caller passes the application context.
     */
    private void uploadMedia(Context context, String SERVICE_URL, String FILE_PATH)
    {
        if(!SERVICE_URL.equals(""))
        {
            if(!UploadMediaService.contains(FILE_PATH))
            {
                // Always start stream so it's back to booking screen
                settings.putBookingTab(0);

                Intent startIntent = new Intent(context, UploadMediaService.class);
                startIntent.putExtra("SERVICE_URL", SERVICE_URL);
                startIntent.putExtra("FILE_PATH", FILE_PATH);
                UploadMediaService.add(FILE_PATH);
                context.startService(startIntent);
            }
        }
    }

    private void uploadFile()
    {
        // Needs writable external storage; otherwise nothing is stored or uploaded and the
        // captured file stays on disk.
        if (Utilities.isExternalStorageAvailable() && !Utilities.isExternalStorageReadOnly())
        {
            String fileName = mCurrentMediaPath;

            // A path the service already holds is neither stored again nor re-queued.
            if(!UploadMediaService.contains(fileName))
            {
                File mediaFile = new File(fileName);

                // Check that the file has a length
                if(mediaFile.exists() && mediaFile.length() != 0)
                {
                    String mediaDealerUID = settings.getMediaUID();
                    String mediaDealerMarque = settings.getMediaMarque();
                    Integer UniqueBookingId = settings.getUniqueBookingID();
                    String dealerName = settings.getDealerName();
                    String primaryDealerCode = settings.getDealerCode();
                    String siteName = settings.getSiteName();
                    String securityKey = settings.getMediaSecurityKey();
                    String regNo = settings.getRegNo();
                    Integer bookingId = settings.getBookingId();
                    String customerName = settings.getCustName();
                    // Stays 0 unless the API user name parses as an int: "1234" gives 1234, while
                    // a non-numeric name or a null (String.valueOf turns it into "null") throws
                    // and is ignored.
                    Integer agentNumber = 0;

                    try
                    {
                        String wAgentNo = settings.getApiUserName();
                        agentNumber = Integer.parseInt(String.valueOf(wAgentNo));
                    }
                    catch (NumberFormatException ignored)
                    {
                    }

                    // Set media item
                    MediaItem thisMedia = new MediaItem();
                    thisMedia.setFileName(fileName);
                    // A fresh upload starts with item, inspection, media ID, last chunk and failed
                    // attempts at 0 and empty error and details text; the chunk size comes from
                    // settings.
                    thisMedia.setItemId(0);
                    thisMedia.setSiteName(siteName);
                    thisMedia.setInspectionId(0);
                    thisMedia.setUniqueBookingId(UniqueBookingId);
                    thisMedia.setDealerCode(primaryDealerCode);
                    thisMedia.setDealerName(dealerName);
                    thisMedia.setDealerMarque(mediaDealerMarque);
                    thisMedia.setDealerUid(mediaDealerUID);
                    thisMedia.setSecurityKey(securityKey);
                    thisMedia.setLastChunk(0);
                    thisMedia.setMediaId(0);
                    thisMedia.setErrorMessage("");
                    thisMedia.setFailedAttempts(0);
                    thisMedia.setBooking(bookingId);
                    thisMedia.setDetails("");
                    thisMedia.setRegNo(regNo);
                    thisMedia.setCustomerName(customerName);
                    thisMedia.setAgentNumber(agentNumber);
                    thisMedia.setChunkSize(settings.getFileChunkSize());

                    // Opened for this insert only and closed in the finally block, even when the
                    // insert throws.
                    DatabaseHandler db = new DatabaseHandler(BookingManagementActivity.this);

                    try
                    {
                        MediaUploadsTable mediaTable = db.createMediaUploadsTableHelper();
                        // Skips the insert when a row for this file name already exists, so the
                        // same file is not added twice.
                        if (!mediaTable.mediaItemExists(fileName))
                            mediaTable.addMediaItem(thisMedia);
                    }
                    catch (Exception e)
                    {
                        // A table error is shown but does not stop the upload call below.
                        Toast.makeText(BookingManagementActivity.this, "Media upload error:" + e.getMessage() , Toast.LENGTH_LONG).show();
                    }
                    finally
                    {
                        db.close();
                    }

                    // Start upload
                    uploadMedia(this.getApplicationContext(), mediaUploadURL, fileName);
                }
                else
                {
                    // The temp file is created empty before the camera runs, so a zero length
                    // means nothing was written to it.
                    Toast.makeText(BookingManagementActivity.this, R.string.media_zero_byte_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Upload only when the code is one of the two capture requests, the result is RESULT_OK,
        // and a path is known; any other case discards the file at the stored path. For example, a
        // photo cancelled in the camera returns RESULT_CANCELED, so its empty temp file is deleted
        // and the path cleared.
        if (!((requestCode == REQUEST_VIDEO_CAPTURE ||requestCode == REQUEST_TAKE_PHOTO)
                && resultCode == RESULT_OK) || mCurrentMediaPath == null)
        {

            if (mCurrentMediaPath != null)
            {
                try
                {
                    File mediaFile = new File(mCurrentMediaPath);
                    if (mediaFile.exists()) {
                        mediaFile.delete();
                    }
                }
                catch (Exception e)
                {
                    // A failed delete is only logged; the path is still cleared below.
                    Log.e("BookingManagement", "Failed to delete file in "
                            + "mCurrentMediaPath", e);
                }
                mCurrentMediaPath = null;
            }
        }
        else
        {
            // Media successfully captured
            uploadFile();
        }
    }

    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        // createTempFile puts random digits between the "timestamp_" prefix and the ".jpg" suffix,
        // so two captures in the same second still get distinct names. It also creates the empty
        // file on disk, in the app's external pictures directory.
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );

        // Remember the file path
        mCurrentMediaPath = image.getAbsolutePath();
        return image;
    }

    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        // Same naming as createImageFile but with an ".mp4" suffix, in the same pictures
        // directory.
        File video = File.createTempFile(
                imageFileName,
                ".mp4",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );

        // Remember the file path
        mCurrentMediaPath = video.getAbsolutePath();
        return video;
    }

    /**
     * Reads the DATA column of the query's first row. Any exception, including a null cursor or an
     * empty result, falls back to the URI's own path with "/root" removed, so
     * "/root/storage/a.mp4" becomes "/storage/a.mp4".
     */
    public String getMediaPathFromURI(Uri contentUri)
    {
        try
        {
            String [] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query( contentUri,
                    proj, // Which columns to return
                    null,       // WHERE clause; which rows to return (all rows)
                    null,       // WHERE clause selection arguments (none)
                    null); // Order-by clause (default)
            try
            {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
            finally
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            return contentUri.getPath().replace("/root", "");
        }
    }

    /**
     * The checks run in order: camera present, media security key set, booking loaded (unique ID
     * not 0), then camera permission on API 23 and later. The first one that fails shows its
     * message and returns. The permission is only checked here, not requested.
     */
    protected void MediaLaunch()
    {
        // Check that camera is set up
        if(!Utilities.isCameraAvailable(getApplicationContext())) {
            Toast.makeText(BookingManagementActivity.this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return;
        }

        // Check we have media configured
        if(settings.getMediaSecurityKey().equals(""))
        {
            Toast.makeText(BookingManagementActivity.this, R.string.media_not_configured, Toast.LENGTH_LONG).show();
            return;
        }

        if(settings.getUniqueBookingID() == 0)
        {
            Toast.makeText(BookingManagementActivity.this, R.string.booking_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }

        // Check we have permission to use the camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(BookingManagementActivity.this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Always start stream so it's back to booking screen
        settings.putBookingTab(0);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the video should go
            File photoFile = null;
            try {
                // If the file cannot be created the exception is swallowed, photoFile stays null
                // and nothing is launched, with no message.
                photoFile = createVideoFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider the app declares, or getUriForFile
                // throws; the camera app writes through this URI into the temp file.
                Uri mediaUri = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                try
                {
                    // A launch failure is shown, but the empty temp file and its stored path are
                    // kept.
                    startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
                } catch (Exception e) {
                    Toast.makeText(BookingManagementActivity.this, "Image capture error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same checks and flow as MediaLaunch, but launches still-image capture into a ".jpg" temp
     * file under REQUEST_TAKE_PHOTO.
     */
    protected void MediaImageLaunch()
    {
        // Check that camera is set up
        if(!Utilities.isCameraAvailable(getApplicationContext())) {
            Toast.makeText(BookingManagementActivity.this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return;
        }

        // Check we have media configured
        if(settings.getMediaSecurityKey().equals(""))
        {
            Toast.makeText(BookingManagementActivity.this, R.string.media_not_configured, Toast.LENGTH_LONG).show();
            return;
        }

        if(settings.getUniqueBookingID() == 0)
        {
            Toast.makeText(BookingManagementActivity.this, R.string.booking_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }

        // Check we have permission to use the camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(BookingManagementActivity.this, R.string.no_camera_permissions, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Always start stream so it's back to booking screen
        settings.putBookingTab(0);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri mediaUri = FileProvider.getUriForFile(this,
                        "uk.co.wellelor.aftersalesv2",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                try
                {
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } catch (Exception e) {
                    Toast.makeText(BookingManagementActivity.this, "Image capture error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    protected void MenuDashboard()
    {
        // Resets both the dashboard and booking tabs so each screen opens on its first page.
        settings.putDashboardTab(0);
        settings.putBookingTab(0);
        Intent intent = new Intent(this,DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSearch()
    {
        // Only the booking tab is reset here; the dashboard tab keeps its stored value.
        settings.putBookingTab(0);
        Intent intent = new Intent(this,BookingSearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut()
    {
        settings.putBookingTab(0);
        settings.putLoginDate("");
        // CLEAR_TOP removes the activities above an existing LoginActivity in the task. The
        // booking tab and the stored login date are reset here.
        Intent intent = new Intent(this,LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings()
    {
        // Unlike the other menu actions, this neither resets the booking tab nor clears the top,
        // so back returns to this screen as it was.
        Intent intent = new Intent(this,ViewSettingsActivity.class);
        startActivity(intent);
    }
}
