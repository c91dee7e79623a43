/*
 * Asks the server to email a user their agent details. The user types an email address;
 * ForgotAgent checks it and sends a ForgotAgentRequest through APIClient.ForgotAgent, and
 * ReceiveForgotAgent handles the reply. The request object is created with the field, filled by
 * createApiHeader from onCreate, and given the address on each attempt. The progress bar's
 * visibility acts as a busy flag: while it shows, both the submit handler and the menu ignore
 * input.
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
import uk.co.wellelor.aftersalesv2.API.APIResponse;
import uk.co.wellelor.aftersalesv2.API.ForgotAgentRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.ForgotAgentActivityListeners;

public class ForgotAgentActivity extends BaseAppCompatActivity implements ForgotAgentActivityListeners
{
    public final static String TAG = "ForgotAgentActivity";
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    /**
     * A single instance is reused across attempts. Each submission overwrites its EmailAddress.
     */
    private ForgotAgentRequest apiHeader = new ForgotAgentRequest();

    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_agent);
        mActivityState.setChangeState(TAG, true);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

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
        // Returning false while a request is in flight leaves the item unhandled, so the user
        // cannot leave for login mid-request.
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
     * Only the API URL is taken from settings. The username and password fields are set blank.
     */
    private void createApiHeader()
    {
        // Create default input parameters
        GlobalSettings settings = GlobalSettings.getInstance(getApplicationContext());

        // Create API credentials
        apiHeader.URL = settings.getApiUrl();
        apiHeader.Username = "";
        apiHeader.Password = "";
    }


    public void ForgotAgent(View view)
    {
        if (progress.getVisibility() == View.VISIBLE)
            return;

        EditText editText = (EditText) findViewById(R.id.emailaddress);
        // The address is checked in order: first that it is not empty, then against the pattern,
        // and only then is anything sent.
        if (editText.getText().length() <= 0)
        {
            Toast.makeText(this, R.string.enter_email_address, Toast.LENGTH_LONG).show();
        }
        else if (!editText.getText().toString().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-zA-Z0-9.]+"))
        {
            Toast.makeText(this, R.string.invalid_email_address, Toast.LENGTH_LONG).show();
        }
        else
        {
            // The bar is shown before the online check, so further taps are ignored from this
            // point. Every path that does not start the task hides it again.
            progress.setVisibility(View.VISIBLE);

            apiHeader.EmailAddress = editText.getText().toString();
            try
            {
                if (Utilities.isDeviceOnline(this))
                {
                    APIClient.ForgotAgent sdTask = new APIClient().new ForgotAgent();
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
                // If creating or starting the task throws, the busy flag is cleared so the screen
                // does not stay locked. No message is shown.
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void ReceiveForgotAgent(APIResponse apiResponse)
    {
        progress.setVisibility(View.INVISIBLE);

        // On success the user is sent back to login. Otherwise the server's message is shown and
        // the screen stays open for another try.
        if (apiResponse.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this, R.string.check_your_email, Toast.LENGTH_LONG).show();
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
