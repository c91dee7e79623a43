/*
 * Supplies the four tabs of a controller dashboard pager, with titles taken from tabTitles by
 * position. Every position from 0 to 3 builds a new fragment from MediaActivity.newInstance().
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import uk.co.wellelor.aftersalesv2.MediaActivity;

public class ControllerDashboardPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Index order must match getItem positions and getCount.
     */
    private String tabTitles[] = new String[] { "Jobs", "Employee", "Authorised Work", "Workshop Status" };

    public ControllerDashboardPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return MediaActivity.newInstance();
            case 1:
                return MediaActivity.newInstance();
            case 2:
                return MediaActivity.newInstance();
            case 3:
                return MediaActivity.newInstance();
            default:
                // Null is returned for any position outside 0–3.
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
        // This must not exceed tabTitles.length, or getPageTitle will index past the array.
        return 4;
    }

}
