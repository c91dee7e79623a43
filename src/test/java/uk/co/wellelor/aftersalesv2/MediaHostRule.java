package uk.co.wellelor.aftersalesv2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.rules.ExternalResource;

import standin.DealerServer;

/**
 * Test rule: brings the stand-in's media host up in its network namespace (stubs/media-netns.sh, needs root and
 * iproute2) for one test, holding an exclusive lock on /tmp/aftersales-media.lock the whole time (every worktree's
 * test run on this machine uses the same namespace name and addresses), and takes it down afterwards.
 * startServer() starts the dealer's server on the same store, handing the media host's URL to the app:
 * <pre>
 * &#64;Rule public MediaHostRule media = new MediaHostRule();
 * &#64;Before public void useMediaHost() throws Exception { server.stop(); server = media.startServer(); }
 * </pre>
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
}
