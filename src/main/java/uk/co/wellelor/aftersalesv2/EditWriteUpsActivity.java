/*
 * Shows a booking's write-up, read from GlobalSettings, and lets the user add or edit its notes,
 * or only view them when the write-up is read only. onCreate fills the toolbar and the request
 * object from settings, then calls setWriteUpDetails to fill the fields and fix the read-only
 * state. UpdateClick relies on that state: it either closes the screen or completes the request
 * with the notes and an employee number and starts APIClient.editWriteup. The outcome arrives in
 * ReceiveSaveWriteup, which reports it and closes the screen. onResume sends the user to login
 * once the stored login date no longer counts as logged in.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.editWriteupRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.EditWriteupListener;

public class EditWriteUpsActivity extends BaseAppCompatActivity implements EditWriteupListener
{
    public static final String TAG = "EditWriteUpsActivity";
    /**
     * Shared by all instances of this screen and keyed by TAG: it is set true in onCreate and
     * false in onDestroy.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    /**
     * Built once in onCreate from settings. UpdateClick sets Notes and EmpNo on it just before
     * each send, so typed notes reach the request only through that method.
     */
    private editWriteupRequest APIParams;
    private GlobalSettings settings;
    private ProgressBar progress;
    /**
     * Set by setWriteUpDetails and read by UpdateClick, so setWriteUpDetails must run before the
     * button can be used; onCreate ensures this.
     */
    private Boolean readonly;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_writeups);
        mActivityState.setChangeState(TAG, true);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mToolbar.setTitle("");
        mToolbar.setSubtitle("");

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        titleTextView.setText(settings.getPrimaryDealerCode());
        titleTextView = (TextView) findViewById(R.id.toolbar_version);
        titleTextView.setText(settings.getDealerName());

        APIParams = settings.createSaveWriteupRequestHeader();

        // Set the write-up details.
        setWriteUpDetails();
    }

    @Override
    protected void onResume()
    {
        // Checked on every resume, not only at creation, so a login that lapses while the screen
        // is in the background still leads to the login screen. The stored login date is cleared
        // before that screen is opened.
        if (!(new Utilities().getLoggedIn(settings.getLoginDate())))
        {
            settings.putLoginDate("");
            Intent intent;
            intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.onResume();
    }


    @Override
    public void onDestroy()
    {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }


    public void setWriteUpDetails()
    {
        TextView
            textView;

        textView = (TextView) findViewById(R.id.bookingId);
        textView.setText(String.valueOf(settings.getBookingId()));

        textView = (TextView) findViewById(R.id.txtLine);
        textView.setText(String.valueOf(settings.getLabLine()));

        textView = (TextView) findViewById(R.id.txtRepairCode);
        textView.setText(String.valueOf(settings.getLabCode()));

        textView = (TextView) findViewById(R.id.txtNote1);
        textView.setText(String.valueOf(settings.getLabDetails()));


        TextView writeUpHeader = (TextView) findViewById(R.id.writeup_header);

        // The zero-id test comes first, so a write-up with id 0 gets the add heading even when
        // read only. A read-only write-up with a non-zero id matches neither branch and keeps the
        // heading the layout defines.
        readonly = settings.getWriteupReadonly();
        if (settings.getWriteupId() == 0)
            writeUpHeader.setText(R.string.add_writeup);
        else if (readonly == false)
            writeUpHeader.setText(R.string.edit_writeup);


        EditText editText = (EditText) findViewById(R.id.txtNotes);
        editText.setText(settings.getWriteupNote());
        // A read-only write-up shows its notes in a locked field, and the button is relabelled so
        // that UpdateClick acts as close.
        editText.setEnabled(!readonly);

        int stringId = readonly ? R.string.close : R.string.update;
        ((Button) findViewById(R.id.btnUpdate)).setText(getText(stringId));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard()
    {
        // Resets the dashboard to its first tab before opening it. CLEAR_TOP removes any
        // activities above an existing dashboard in the back stack.
        settings.putDashboardTab(0);

        Intent intent;
        intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuLogOut()
    {
        // Only opens the login screen. Unlike the expiry path in onResume, it leaves the stored
        // login date as it is.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void MenuSettings()
    {
        Intent intent;
        intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }


    public void UpdateClick(View view)
    {
        EditText editText = (EditText) findViewById(R.id.txtNotes);

        // Read only, the button reads "close": it closes the screen and sends nothing.
        if (readonly)
        {
            finish();
            return;
        }

        // Empty notes are refused with a message and nothing is sent. Text made only of spaces
        // passes, because only the length is checked.
        if (editText.length() == 0)
        {
            // Check Notes!
            Toast.makeText(this, R.string.enter_writeup_notes, Toast.LENGTH_LONG).show();
        }
        else
        {
            APIParams.WriteUpDetail.Notes = editText.getText().toString();

            // The employee number is the API username parsed as an integer: "1234" gives 1234. A
            // non-numeric name such as "abc", or a null one (String.valueOf turns it into "null"),
            // throws and leaves empNo at 0.
            Integer empNo = 0;
            try
            {
                // Get the current employee number.
                empNo = Integer.parseInt(String.valueOf(APIParams.APIHeader.Username));
            }
            catch (NumberFormatException nfe)
            {

            }

            APIParams.WriteUpDetail.EmpNo = empNo;

            // The button is disabled for the request. On the online path it is never re-enabled,
            // because ReceiveSaveWriteup finishes the activity whatever the result.
            progress.setVisibility(View.VISIBLE);

            // Disable Save Button
            ((Button) findViewById(R.id.btnUpdate)).setEnabled(false);

            if (Utilities.isDeviceOnline(this))
            {
                APIClient.editWriteup sdTask = new APIClient().new editWriteup();
                sdTask.setOnResultsListener(this);
                sdTask.execute(APIParams);
            }
            else
            {
                // When offline, the progress bar is hidden and the button re-enabled, so the user
                // can retry with the notes still in the field.
                progress.setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnUpdate)).setEnabled(true);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void ReceiveSaveWriteup(APIResponseResult<String> result)
    {
        // Success and failure differ only in the message shown. Either way the screen closes, so a
        // failed save cannot be retried from here.
        progress.setVisibility(View.INVISIBLE);

        if (result.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this, R.string.writeup_updated, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.writeup_error, Toast.LENGTH_LONG).show();
        }

        finish();
    }

}
