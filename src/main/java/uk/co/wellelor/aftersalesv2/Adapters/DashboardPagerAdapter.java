/*
 * Supplies the three tabs of a dashboard pager: the technician account, allocated bookings and
 * media fragments. Titles come from tabTitles by position, and each getItem call builds a new
 * fragment through its newInstance().
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import uk.co.wellelor.aftersalesv2.AllocatedBookingsActivity;
import uk.co.wellelor.aftersalesv2.MediaActivity;
import uk.co.wellelor.aftersalesv2.TechnicianAccountActivity;

public class DashboardPagerAdapter extends FragmentPagerAdapter
{
    private String tabTitles[] = new String[] { "Dashboard", "Jobs", "Uploads" };

    public DashboardPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return TechnicianAccountActivity.newInstance();
            case 1:
                return AllocatedBookingsActivity.newInstance();
            case 2:
                return MediaActivity.newInstance();
            default:
                // Null is returned for any position outside 0–2.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabTitles[position];
    }

    @Override
    public int getCount()
    {
        // This must match tabTitles.length, or getPageTitle will index past the array.
        return 3;
    }

}
