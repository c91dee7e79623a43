/*
 * Entry screen with no layout of its own that picks where to go each time it resumes.
 * updateVersion always returns false, so checkSkip never calls upgrade and never reaches
 * MessageActivity. When the stored skip-settings flag is set it opens LoginActivity; otherwise it
 * opens SettingsActivity.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;

import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

public class Main extends BaseAppCompatActivity
{
  private GlobalSettings settings;

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
  }

  /**
   * Routing runs in onResume, so it repeats each time this screen returns to the front.
   */
  protected void onResume()
  {
    checkSkip();
    super.onResume();
  }

  public void checkSkip()
  {
    if (!updateVersion())
    {
      this.settings = GlobalSettings.getInstance(getApplicationContext());
      if (this.settings.getSkipSettings())
      {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return;
      }
      Intent intent = new Intent(this, SettingsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      return;
    }
    upgrade();
  }

  public void upgrade()
  {
    Intent intent = new Intent(this, MessageActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  public boolean updateVersion()
  {
    return false;
  }
}
