/*
 * Requests a password reset for an agent number. ForgotPassword checks that a number was typed,
 * stores it as the Username of an APIHeader, and sends the header through
 * APIClient.ForgotPassword; ReceiveForgotPassword then reports the reply. The header comes from
 * settings in onCreate and is reused for each attempt. A visible progress bar marks a request in
 * flight and blocks both the button and the menu until the reply or a failure hides it.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.APIResponse;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ForgotPasswordActivityListeners;

public class ForgotPasswordActivity extends BaseAppCompatActivity implements ForgotPasswordActivityListeners
{
    public final static String TAG = "ForgotPasswordActivity";
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    /**
     * onCreate replaces this instance with the header built by settings. ForgotPassword then
     * overwrites its Username on each attempt.
     */
    private APIHeader apiHeader = new APIHeader();

    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        mActivityState.setChangeState(TAG, true);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setTitle("");
        mToolbar.setSubtitle("");

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        createApiHeader();
    }

    @Override
    public void onDestroy()
    {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forgot_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While a request is in flight, returning false leaves the menu item unhandled, so the
        // login screen cannot be opened mid-request.
        if (progress.getVisibility() == View.VISIBLE)
            return false;

        switch (item.getItemId())
        {
            case R.id.login:
                Intent intent;
                intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Takes the API header exactly as settings builds it. Only Username is changed later.
     */
    private void createApiHeader()
    {
        // Create default input parameters
        GlobalSettings settings = GlobalSettings.getInstance(getApplicationContext());

        // Create API credentials
        apiHeader = settings.createApiHeader(true);
    }


    public void ForgotPassword(View view)
    {
        if (progress.getVisibility() == View.VISIBLE)
            return;

        EditText editText = (EditText) findViewById(R.id.agentnumber);
        // Only emptiness is checked. Any format rules for the agent number are left to the server.
        if (editText.getText().length() <= 0)
        {
            Toast.makeText(this, R.string.enter_agent_number, Toast.LENGTH_LONG).show();
        }
        else
        {
            // Shown before the online check so repeated taps are ignored. The offline and
            // exception paths hide it again.
            progress.setVisibility(View.VISIBLE);

            apiHeader.Username = editText.getText().toString();
            try
            {
                if (Utilities.isDeviceOnline(this))
                {
                    APIClient.ForgotPassword sdTask = new APIClient().new ForgotPassword();
                    sdTask.setOnResultsListener(this);
                    sdTask.execute(apiHeader);
                }
                else
                {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                // If creating or starting the task throws, the busy flag is cleared so the button
                // and menu work again. No message is shown.
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void ReceiveForgotPassword(APIResponse apiResponse)
    {
        progress.setVisibility(View.INVISIBLE);

        // On success a reset message is shown and the login screen opened. Otherwise the server's
        // own message is shown and the user stays here to retry.
        if (apiResponse.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this, R.string.password_reset, Toast.LENGTH_LONG).show();
            Intent intent;
            intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, apiResponse.Message, Toast.LENGTH_LONG).show();
        }
    }

}
