package uk.co.wellelor.aftersalesv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts screens the way the app does, by the launcher's intent or the intent the
 * previous screen fired, and follows each screen's forward until one stays.
 */
public class Screens
{
    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does, and follows it. */
    public static Activity launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        return follow(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each app screen that the current one fires, until one fires none; returns that one. */
    public static Activity follow(Activity activity)
    {
        ShadowLooper.idleMainLooper();
        Intent next = nextScreen(activity);
        while (next != null)
        {
            activity = start(next);
            ShadowLooper.idleMainLooper();
            next = nextScreen(activity);
        }
        return activity;
    }

    /** The next app screen that the activity started, passing over system intents (settings pages). */
    public static Intent nextScreen(Activity activity)
    {
        Intent next;
        do
        {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting");
            }
            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
