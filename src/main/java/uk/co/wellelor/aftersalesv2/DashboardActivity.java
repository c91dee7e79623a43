/*
 * Main dashboard. onCreate fills the toolbar with the stored dealer code and name, and onResume
 * rebuilds the tabbed pages and selects the tab saved in GlobalSettings. ClockingSearchActivity
 * and EditTechNotesActivity write tab 0 before starting this screen, so it opens on the tab they
 * set. Its menu leads to booking search, clocking search, dealer selection, settings or login; all
 * of these except settings use CLEAR_TOP.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import uk.co.wellelor.aftersalesv2.Adapters.DashboardPagerAdapter;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

public class DashboardActivity extends BaseAppCompatActivity
{
    /**
     * Set in onCreate and read in onResume, which runs after it.
     */
    GlobalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
         }
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        settings = GlobalSettings.getInstance(this.getApplicationContext());
        TextView toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getPrimaryDealerCode());
        TextView toolbar_version = (TextView)findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());
    }

    @Override
    protected void onResume()
    {
        // Get the ViewPager and set its PagerAdapter so that it can display items
        ViewPager viewPager = findViewById(R.id.viewpager);
        // A fresh adapter on every resume, so the pages are rebuilt each time the screen comes
        // back.
        viewPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));

        // Give the PagerSlidingTabStrip the ViewPager
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
        // Set the active tab
        int tab = settings.getDashboardTab();
        // The saved tab is applied before the strip is attached; e.g. a stored 0 shows the first
        // page.
        viewPager.setCurrentItem(tab);
        // Attach the view pager to the tab strip
        tabsStrip.setViewPager(viewPager);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_menu, menu);
        return true;
    }

    /**
     * No loading-bar check here, unlike the controller dashboard; every item acts at once.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_search:
                MenuSearch();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            case R.id.select_dealer:
                MenuSelectDealer();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            case R.id.view_clockings:
                MenuClockings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuSearch()
    {
        Intent takemetosearch = new Intent(this, BookingSearchActivity.class);
        takemetosearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetosearch);
    }

    protected void MenuClockings()
    {
        // CLEAR_TOP closes any screens above an existing clocking search in the task.
        Intent takemetocl = new Intent(this, ClockingSearchActivity.class);
        takemetocl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetocl);
    }

    protected void MenuLogOut()
    {
        Intent takemetologin = new Intent(this, LoginActivity.class);
        takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only starts the login screen; the stored login date is left as it is.
        startActivity(takemetologin);
    }

    protected void MenuSelectDealer()
    {
        Intent takemetoselectdealer = new Intent(this, SelectDealerActivity.class);
        takemetoselectdealer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetoselectdealer);
    }

    protected void MenuSettings()
    {
        Intent takemetosettings = new Intent(this, ViewSettingsActivity.class);
        // No flags: settings open on top and Back returns to the dashboard.
        startActivity(takemetosettings);
    }
}
