package uk.co.wellelor.aftersalesv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DealerServer;

/**
 * Test rule and helpers for media uploads. The rule brings the stand-in's media host up in its network namespace
 * (stubs/media-netns.sh, needs root and iproute2) for one test, holding an exclusive lock on /tmp/aftersales-media.lock the whole time (every worktree's
 * test run on this machine uses the same namespace name and addresses), and takes it down afterwards.
 * startServer() starts the dealer's server on the same store, handing the media host's URL to the app:
 * <pre>
 * &#64;Rule public MediaHostRule media = new MediaHostRule();
 * &#64;Before public void useMediaHost() throws Exception { server.stop(); server = media.startServer(); }
 * </pre>
 * The static helpers set up the camera, which is a device: cameraDevice() before the capture, cameraWrites(intent,
 * bytes) to play the camera app on the capture intent the screen started (then deliver RESULT_OK with
 * shadowOf(screen).receiveResult), jpeg() for a picture to write.
 */
public class MediaHostRule extends ExternalResource
{
    private static final File LOCK = new File("/tmp/aftersales-media.lock");
    private FileChannel lockChannel;
    private FileLock lock;
    private File script;
    private File store;
    private String url;

    @Override
    protected void before() throws Throwable
    {
        script = new File("stubs", "media-netns.sh").getAbsoluteFile();
        if (!script.exists()) throw new IllegalStateException("stubs/media-netns.sh not found from " + new File(".").getAbsolutePath());
        store = Files.createTempDirectory("media-store").toFile();
        lockChannel = FileChannel.open(LOCK.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockChannel.lock();
        try
        {
            ProcessBuilder pb = new ProcessBuilder("bash", script.getPath(), "up", store.getPath()).redirectErrorStream(true);
            pb.environment().put("CP", classPath());
            pb.environment().put("JAVA", new File(System.getProperty("java.home"), "bin/java").getPath());
            Process p = pb.start();
            String out;
            try (InputStream in = p.getInputStream())
            {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            String last = out.substring(out.lastIndexOf('\n') + 1).trim();
            if (p.waitFor() != 0 || !last.startsWith("http://")) throw new IllegalStateException("media-netns.sh up failed:\n" + out);
            url = last;
        } catch (Throwable t)
        {
            after();
            throw t;
        }
    }

    @Override
    protected void after()
    {
        try
        {
            if (url != null) new ProcessBuilder("bash", script.getPath(), "down").inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e)
        {
            throw new IllegalStateException("media-netns.sh down failed", e);
        } finally
        {
            url = null;
            try
            {
                if (lock != null) lock.release();
                if (lockChannel != null) lockChannel.close();
            } catch (IOException ignored)
            {
            }
        }
    }

    /** The media host's base URL, e.g. http://198.18.0.2:8080/ */
    public String url()
    {
        return url;
    }

    /** The store directory the media host and the dealer's server share. */
    public File store()
    {
        return store;
    }

    /** Starts the dealer's server on this store with the media host's URL as MediaBaseURL. */
    public DealerServer startServer() throws Exception
    {
        return DealerServer.start(0, store, url);
    }

    /** The test JVM's class path, which holds the stand-in classes and gson, for the media host process. */
    private static String classPath()
    {
        String cp = System.getProperty("java.class.path");
        if (!cp.contains("gson") || !cp.contains("test-classes"))
            throw new IllegalStateException("class path lacks gson or the stand-in classes: " + cp);
        return cp;
    }

    // ---- the camera, a device: the test plays the camera app ----

    /**
     * The device: a camera, a camera app taking ACTION_IMAGE_CAPTURE and ACTION_VIDEO_CAPTURE, the camera permission
     * granted and external storage mounted. Also forgets FileProvider's static roots, which would otherwise still
     * point at an earlier test's files directory.
     */
    public static void cameraDevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The camera app's part: writes the bytes where the capture intent's EXTRA_OUTPUT says, through the descriptor
     * the app's FileProvider opens. (Closing the ParcelFileDescriptor itself would need java.io opened to
     * Robolectric, so only the stream over its descriptor is closed.)
     */
    public static void cameraWrites(Intent capture, byte[] bytes) throws IOException
    {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ParcelFileDescriptor pfd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(output, "w");
        try (OutputStream o = new FileOutputStream(pfd.getFileDescriptor()))
        {
            o.write(bytes);
        }
    }

    /** A small JPEG picture. */
    public static byte[] jpeg() throws IOException
    {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 8; x < 56; x++) img.setRGB(x, 24, 0xc02020);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
