/*
 * Controller dashboard: shows the stored dealer code and name in the toolbar, and a set of pages
 * from ControllerDashboardPagerAdapter bound to a sliding tab strip. Its menu leads to booking
 * search, login, dealer selection or settings, and menu taps are ignored while the loading bar is
 * visible.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import uk.co.wellelor.aftersalesv2.Adapters.ControllerDashboardPagerAdapter;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

public class ControllerDashboardActivity extends BaseAppCompatActivity
{
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_dashboard);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        GlobalSettings settings = GlobalSettings.getInstance(this.getApplicationContext());
        TextView toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getPrimaryDealerCode());
        TextView toolbar_version = (TextView)findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());

        // Get the ViewPager and set its PagerAdapter so that it can display items
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter is built once here, so the pages are not rebuilt on resume, unlike
        // DashboardActivity.
        viewPager.setAdapter(new ControllerDashboardPagerAdapter(getSupportFragmentManager()));

        // Give the PagerSlidingTabStrip the ViewPager
        PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
        // Attach the view pager to the tab strip
        tabsStrip.setViewPager(viewPager);
        // onOptionsItemSelected reads this field, so it must be set here in onCreate, before any
        // menu tap can arrive.
        progress=(ProgressBar)findViewById(R.id.pbLoading);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the loading bar shows, taps are refused with false and no screen is started.
        if(progress.getVisibility()==View.VISIBLE){
            return false;
        }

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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuSearch()
    {
        Intent takemetosearch = new Intent(this, BookingSearchActivity.class);
        // CLEAR_TOP: if a booking search screen is already in the task, the screens above it are
        // closed.
        takemetosearch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetosearch);
    }

    protected void MenuLogOut()
    {
        Intent takemetologin = new Intent(this, LoginActivity.class);
        takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetologin);
    }

    protected void MenuSelectDealer()
    {
        Intent takemetoselectdealer = new Intent(this, SelectDealerActivity.class);
        takemetoselectdealer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same CLEAR_TOP handling for dealer selection, so repeated visits do not pile up copies.
        startActivity(takemetoselectdealer);

    }

    protected void MenuSettings()
    {
        // No flags, so settings open on top and Back returns here.
        Intent takemetosettings = new Intent(this, ViewSettingsActivity.class);
        startActivity(takemetosettings);
    }

}
