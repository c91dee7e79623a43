package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

/** Set-up and account jobs, through the real screens against the server stand-in. */
public class AccountTest extends AppTest
{
    @Test
    public void loginWithOneDealerGoesToTheDashboard()
    {
        assertEquals(DashboardActivity.class, login("1001", "Spanner1").getClass());
    }
}
