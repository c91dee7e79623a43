/*
 * Shows one tech note for the booking and line held in GlobalSettings and, unless the stored
 * read-only flag is set, lets the user edit and send it. onCreate builds the save request once and
 * calls setWriteUpDetails, which fills the fields, sets readonly and labels the button.
 * UpdateClick depends on that state: it closes at once when read-only, or else writes the note and
 * employee number into the request and sends it through APIClient.editWriteup. The reply arrives
 * in ReceiveSaveWriteup, which shows a toast and closes the screen whatever the outcome.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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

public class EditTechNotesActivity extends BaseAppCompatActivity implements EditWriteupListener
{

    public static final String TAG = "EditWriteUpsActivity";
    /**
     * Shared by all instances; set true in onCreate and false in onDestroy under TAG.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(EditTechNotesActivity.TAG, false);
    private ProgressBar progress;

    /**
     * Built once in onCreate; UpdateClick writes Notes and EmpNo into it before each send.
     */
    private editWriteupRequest APIParams;
    /**
     * Set by setWriteUpDetails and read by UpdateClick, so that method must run first, as onCreate
     * ensures.
     */
    private Boolean readonly;
    private GlobalSettings settings;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_writeups);

        mActivityState.setChangeState(EditTechNotesActivity.TAG, true);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        progress=findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(this.getApplicationContext());
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(settings.getPrimaryDealerCode());
        TextView toolbar_version = findViewById(R.id.toolbar_version);
        toolbar_version.setText(settings.getDealerName());

        // Setup the WebAPI request
        APIParams = settings.createSaveWriteupRequestHeader();

        // Change some of the visual items
        TextView txtCaption = findViewById(R.id.writeup_header);
        // Default caption; setWriteUpDetails replaces it for a new note or an editable one, so an
        // existing read-only note keeps this text.
        txtCaption.setText(R.string.tech_notes);

        setWriteUpDetails();
    }

    @Override
    protected void onResume()
    {
        Utilities utils = new Utilities();
        String sDate = settings.getLoginDate();

        // A stored login date that Utilities.getLoggedIn rejects is blanked, and login is started
        // with CLEAR_TOP.
        if (!utils.getLoggedIn(sDate))
        {
            settings.putLoginDate("");
            Intent takemetologin = new Intent(this, LoginActivity.class);
            takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(takemetologin);
        }
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        mActivityState.setChangeState(EditTechNotesActivity.TAG, false);
        super.onDestroy();
    }

    public void setWriteUpDetails()
    {
        // Header fields come straight from GlobalSettings; nothing on this screen changes them.
        TextView txtBooking = findViewById(R.id.bookingId);
        txtBooking.setText(String.valueOf(settings.getBookingId()));
        TextView txtLine = findViewById(R.id.txtLine);
        txtLine.setText(String.valueOf(settings.getLabLine()));
        TextView txtRepairCode = findViewById(R.id.txtRepairCode);
        txtRepairCode.setText(String.valueOf(settings.getLabCode()));
        TextView txtNote1 = findViewById(R.id.txtNote1);
        txtNote1.setText(String.valueOf(settings.getLabDetails()));

        TextView txtCaption = findViewById(R.id.writeup_header);
        // Is this a new tech note or an edit?
        readonly = settings.getWriteupReadonly();
        // A writeup id of 0 takes the add caption even when read-only; a non-zero id gets the edit
        // caption only when editable.
        if (settings.getWriteupId() == 0)
        {
            txtCaption.setText(R.string.add_technote);
        } else if (!readonly)
        {
            txtCaption.setText(R.string.edit_technote);
        }
        // Display the Note
        EditText txtNotes = findViewById(R.id.txtNotes);
        txtNotes.setText(settings.getWriteupNote());
        txtNotes.setEnabled(!readonly);  // Set read only

        // If the form is read only change update button text
        int btnText;
        // Read-only turns the button into close, matching UpdateClick's early finish.
        if (readonly)
        {
            btnText = R.string.close;
        } else
        {
            btnText = R.string.update;
        }
        Button btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setText(getText(btnText));  // Display the amended text
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    /**
     * No loading-bar check here, so the menu still works while a send is in flight.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.dashboard:
                MenuDashboard();
                return true;
            case R.id.logout:
                MenuLogOut();
                return true;
            case R.id.settings:
                MenuSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard()
    {
        // The dashboard reads this in onResume and opens on its first tab.
        settings.putDashboardTab(0);
        Intent takemedashboard = new Intent(this, DashboardActivity.class);
        takemedashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemedashboard);
    }

    protected void MenuLogOut()
    {
        Intent takemetologin = new Intent(this, LoginActivity.class);
        takemetologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(takemetologin);
    }

    protected void MenuSettings()
    {
        Intent takemetosettings = new Intent(this, ViewSettingsActivity.class);
        startActivity(takemetosettings);
    }


    /**
     * Update the notes
     * @param view View
     */
    public void UpdateClick(View view)
    {
        EditText txtNotes = findViewById(R.id.txtNotes);

        // Read only, the button reads "close": it closes the screen and sends nothing.
        if (readonly)
        {
            finish();
            return;
        }

        // Only a fully empty box is refused; text made of spaces alone is still sent.
        if (txtNotes.length() == 0)
        {
            Toast.makeText(this, R.string.enter_tech_notes, Toast.LENGTH_LONG).show();
            return;
        }

        APIParams.WriteUpDetail.Notes = txtNotes.getText().toString();

        Integer EmpNo;
        try
        {
            // The API user name is taken as the employee number, e.g. "1234" gives 1234; any text
            // that is not an int gives 0.
            EmpNo = Integer.parseInt(String.valueOf(APIParams.APIHeader.Username));
        } catch (NumberFormatException e)
        {
            // Set to zero on error
            EmpNo = 0;
        }
        APIParams.WriteUpDetail.EmpNo = EmpNo;

        // The bar stays until ReceiveSaveWriteup, or the offline branch, hides it.
        progress.setVisibility(View.VISIBLE);
        Button btnUpdate = findViewById(R.id.btnUpdate);
        // Disabled to stop a second send. Any reply finishes this screen, so the button is not
        // re-enabled on that path; offline, nothing is sent and it is enabled again.
        btnUpdate.setEnabled(false);
        if (Utilities.isDeviceOnline(this))
        {
            // Create and send the write-up update
            APIClient.editWriteup client = new APIClient().new editWriteup();
            // The reply comes back through ReceiveSaveWriteup on this activity.
            client.setOnResultsListener(this);
            client.execute(APIParams);
        } else
        {
            progress.setVisibility(View.INVISIBLE);
            btnUpdate.setEnabled(true);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveSaveWriteup(APIResponseResult<String> thisResult)
    {
        progress.setVisibility(View.INVISIBLE);

        // Parse the API response
        if (thisResult.Status.equals(StatusCodes.success))
        {
            Toast.makeText(this, R.string.technote_updated, Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(this, R.string.technote_error, Toast.LENGTH_LONG).show();

        }
        // Closes on both success and error, so a failed send is not retried from this screen.
        finish();
    }

}
