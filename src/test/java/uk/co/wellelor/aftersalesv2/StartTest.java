package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start path: the launcher activity, with nothing stored, ends on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherWithNothingStoredEndsOnSettings()
    {
        Activity screen = Screens.launch();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());

        assertEquals(SettingsActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.server_name).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtDeviceName).getVisibility());
        // a device UID is made on first start and shown
        assertFalse(((TextView) screen.findViewById(R.id.txtDeviceUID)).getText().toString().isEmpty());
    }
}
