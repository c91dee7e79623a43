/*
 * Supplies the three tabs of the booking screen: booking details, media and inspection summary.
 * Each position creates a new instance of the matching screen, and the title array sets both the
 * tab labels and the tab count.
 */
package uk.co.wellelor.aftersalesv2.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import uk.co.wellelor.aftersalesv2.BookingDetailsActivity;
import uk.co.wellelor.aftersalesv2.BookingMediaActivity;
import uk.co.wellelor.aftersalesv2.InspectionSummaryActivity;

public class BookingManagementPageAdapter extends FragmentPagerAdapter {
    /**
     * The order must match the cases in getItem, because one position indexes both.
     */
    private String[] tabTitles = new String[] { "Booking", "Media", "Inspection" };

    public BookingManagementPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // getCount returns 3, so default is reached only for positions outside 0 to 2.
        switch (position) {
            case 0:
                return BookingDetailsActivity.newInstance();
            case 1:
                return BookingMediaActivity.newInstance();
            case 2:
                return InspectionSummaryActivity.newInstance();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }
}
