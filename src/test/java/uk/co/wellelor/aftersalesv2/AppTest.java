package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.DealerServer;
import standin.Store;
import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

/**
 * Base of the tests that run the app against the server stand-in: a fresh stand-in and a fresh
 * app (its settings singleton cleared) for each test, and the user's steps through the real screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected DealerServer server;
    /** The configuration file that the app writes its device and server names to. */
    protected File configFile;

    @Before
    public void startServer() throws Exception
    {
        // Robolectric's clock starts in the past; the session guard compares the login date with it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Field instance = GlobalSettings.class.getDeclaredField("globalSettings");
        instance.setAccessible(true);
        instance.set(null, null);
        // the configuration file that SettingsActivity falls back on outlives the app's storage
        Field file = GlobalSettings.class.getDeclaredField("FILE_PATH");
        file.setAccessible(true);
        configFile = new File((String) file.get(null));
        configFile.delete();
        // the app hands its settings to APIClient when it starts; hand it the fresh ones
        APIClient.SetContext(RuntimeEnvironment.getApplication());
        server = DealerServer.start(0, Files.createTempDirectory("store").toFile());
    }

    @After
    public void stopServer() throws Exception
    {
        // lets the app's queued requests finish and deliver here, not into the next test
        for (int i = 0; i < 3; i++)
        {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        server.stop();
    }

    /** Arranges an open clocking of agent on line `line` of booking `bookingId` (NGM01), started an hour ago. */
    protected Store.Clock clockedOn(String agent, int bookingId, int line)
    {
        Store.Booking b = server.store.booking("NGM01", bookingId);
        Store.Clock c = new Store.Clock();
        c.Id = 100 + server.store.Clockings.size();
        c.EmpNo = agent;
        c.DealerId = "NGM01";
        c.Booking = bookingId;
        c.UniqueBookingId = b.UniqueBookingId;
        c.LineId = line;
        c.RegNo = b.RegNo;
        c.WorkType = "1";
        c.Allowed = 1.5;
        c.DateTimeOn = LocalDateTime.now().minusHours(1).withNano(0).toString();
        server.store.Clockings.add(c);
        return c;
    }

    /** Starts the app from the launcher, types this machine's stand-in into settings and presses Next. */
    protected Activity configure()
    {
        Activity settings = Screens.launch();
        type(settings, R.id.server_name, "localhost:" + server.port());
        type(settings, R.id.txtDeviceName, "Bay1");
        Screens.waitFor(() -> settings.findViewById(R.id.pbLoading).getVisibility() != android.view.View.VISIBLE);
        click(settings, R.id.btnNext);
        return next(settings);
    }

    /** Configures the app, then logs in on the login screen; returns the screen it leads to. */
    protected Activity login(String agent, String password)
    {
        Activity login = configure();
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.agent, agent);
        type(login, R.id.password, password);
        click(login, R.id.btnLogin);
        return next(login);
    }

    /** Waits for the screen to start another app screen, and starts it as the app does. */
    protected static Activity next(Activity screen)
    {
        android.content.Intent[] next = new android.content.Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextScreen(screen)) != null);
        return Screens.start(next[0]);
    }

    /** Clicks the view, after clearing earlier toasts so that toast() waits for one of this click. */
    protected static void click(Activity screen, int id)
    {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
    }

    /** Clicks the view and returns the toast it leads to. */
    protected static String clickToast(Activity screen, int id)
    {
        click(screen, id);
        return toast();
    }

    protected static void type(Activity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Takes the device off the network (false) or puts it back on Wi-Fi (true), as the app's online check sees it. */
    protected static void online(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for a toast and returns its text. */
    protected static String toast()
    {
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
