/*
 * Shows one booking media image with its description, taken from the URL and text stored in
 * GlobalSettings. onCreate initialises the Universal Image Loader singleton, fills the toolbar
 * with the dealer code, dealer name and booking id, then calls getImage to display the picture.
 * onResume checks the stored login date through Utilities.getLoggedIn; when that fails, it clears
 * the date and opens LoginActivity. The menu leads to the dashboard, logout or settings, and the
 * close button finishes the screen.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.Utilities;

public class MediaImageActivity extends BaseAppCompatActivity
{
  public static final String TAG = "MediaImageActivity";
  /**
   * Marked true in onCreate and false only in onDestroy, so it stays true while other screens are
   * stacked on top.
   */
  static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance("MediaImageActivity", false);
  private ProgressBar progress;
  private GlobalSettings settings;

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_media_image);
    mActivityState.setChangeState("MediaImageActivity", true);
    this.settings = GlobalSettings.getInstance(getApplicationContext());
    // The image loader must be initialised with a configuration before displayImage is called; it
    // is initialised with defaults on every onCreate.
    ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
    ImageLoader.getInstance().init(configuration);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setTitle("");
    toolbar.setSubtitle("");
    ((TextView)findViewById(R.id.toolbar_title)).setText(this.settings.getPrimaryDealerCode());
    ((TextView)findViewById(R.id.toolbar_version)).setText(this.settings.getDealerName());
    ((TextView)findViewById(R.id.booking)).setText(String.valueOf(this.settings.getBookingId()));
    this.progress = ((ProgressBar)findViewById(R.id.pbLoading));
    // getImage hides the bar as soon as displayImage returns, while the library loads the image
    // asynchronously.
    this.progress.setVisibility(View.VISIBLE);
    getImage();
  }

  protected void onResume()
  {
    // A failed check clears the stored date, so other screens that check it also see the user as
    // logged out; super.onResume still runs afterwards.
    if (!new Utilities().getLoggedIn(this.settings.getLoginDate()))
    {
      this.settings.putLoginDate("");
      Intent intent = new Intent(this, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
    super.onResume();
  }

  public void onDestroy()
  {
    mActivityState.setChangeState("MediaImageActivity", false);
    super.onDestroy();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.booking_search_menu, menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == R.id.dashboard)
    {
      MenuDashboard();
      return true;
    }
    if (itemId == R.id.logout)
    {
      MenuLogOut();
      return true;
    }
    if (itemId == R.id.settings)
    {
      MenuSettings();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void MenuDashboard()
  {
    // The dashboard tab is reset to the first tab before the dashboard opens.
    this.settings.putDashboardTab(0);
    Intent intent = new Intent(this, DashboardActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  protected void MenuLogOut()
  {
    // Clearing the login date makes getLoggedIn checks fail until the next successful login.
    this.settings.putLoginDate("");
    Intent intent = new Intent(this, LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  protected void MenuSettings()
  {
    // No flags are set, so the settings view opens on top and returning comes back here.
    startActivity(new Intent(this, ViewSettingsActivity.class));
  }

  public void getImage()
  {
    ((TextView)findViewById(R.id.details)).setText(this.settings.getBookingMediaDesc());
    ImageView imageView = (ImageView)findViewById(R.id.image_view);
    String bookingMediaURL = this.settings.getBookingMediaURL();
    ImageLoader.getInstance().displayImage(bookingMediaURL, imageView);
    this.progress.setVisibility(View.INVISIBLE);
  }

  public void closeClick(View view)
  {
    finish();
  }
}
