/*
 * Lets a user set a new password after fetching and showing the server's password rules. onCreate
 * requests the rules, and ReceivePasswordRules builds a bulleted list from the rule values that
 * are set and non-zero. ResetPassword checks the two inputs locally, keeps the request in a field
 * and sends it. ReceiveResetPassword then saves that same password in settings and picks the next
 * screen from the dealer code and employee type. The visible spinner also stops a second request
 * from being sent while one is in flight.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.ResetPasswordHeader;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.NewPasswordListeners;
import uk.co.wellelor.aftersalesv2.Model.PasswordRules;

public class NewPasswordActivity extends BaseAppCompatActivity implements NewPasswordListeners {
    public static final String TAG = "NewPasswordActivity";
    private GlobalSettings settings;

    /**
     * Static tracker, flagged true in onCreate and false in onDestroy under TAG.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    private ProgressBar progress;
    private Toolbar mToolbar;

    private PasswordRules passwordRules;
    /**
     * Kept after sending so ReceiveResetPassword can save exactly the password that was sent.
     */
    private ResetPasswordHeader resetPasswordHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        mActivityState.setChangeState(TAG, true);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle("");
        mToolbar.setSubtitle("");

        progress = (ProgressBar) findViewById(R.id.pbLoading);

        settings = GlobalSettings.getInstance(getApplicationContext());

        // Called last, after settings and progress are assigned, because it uses both.
        GetPasswordRules();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    public void GetPasswordRules() {
        try {
            if (Utilities.isDeviceOnline(this)) {
                APIClient.getPasswordRules api = new APIClient().new getPasswordRules();
                api.setOnResultsListener(this);
                // Uses createApiHeader(true), unlike the reset request, which uses the no-argument
                // form.
                APIHeader APIParams = settings.createApiHeader(true);
                api.execute(APIParams);
            } else {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void ReceivePasswordRules(APIResponseResult<PasswordRules> results) {
        // On a failed status or a null value nothing is shown, but the keyboard is still hidden
        // below.
        if (results.Status.equals(StatusCodes.success)) {
            if (results.Value != null) {
                passwordRules = results.Value;

                //fill in details
                TextView message = (TextView) findViewById(R.id.password_rules_message);
                String messageText = "";

                // Each rule adds a bullet only when set and non-zero, so a null or 0 field means
                // no such rule. Example: MinChars 8 and MinNumericChars 1 produce two bullets
                // under the heading.
                if ((passwordRules.MinChars != null) && (passwordRules.MinChars != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_match) + " " + passwordRules.MinChars.toString() + " " + getString(R.string.password_chars);
                }

                if ((passwordRules.MinAlphabeticalChars != null) && (passwordRules.MinAlphabeticalChars != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_match) + " " + passwordRules.MinAlphabeticalChars.toString() + " " + getString(R.string.password_alphabetic_chars);
                }

                if ((passwordRules.MinNumericChars != null) && (passwordRules.MinNumericChars != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_match) + " " + passwordRules.MinNumericChars.toString() + " " + getString(R.string.password_numeric_chars);
                }

                if ((passwordRules.MinCaseMix != null) && (passwordRules.MinCaseMix != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_match) + " " + passwordRules.MinCaseMix.toString() + " " + getString(R.string.password_chars_case);
                }

                if ((passwordRules.MaxCharRepeat != null) && (passwordRules.MaxCharRepeat != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_chars) + " " + passwordRules.MaxCharRepeat.toString() + " " + getString(R.string.password_times);
                }

                if ((passwordRules.MinReuseDays != null) && (passwordRules.MinReuseDays != 0)) {
                    messageText += "\n• " + getString(R.string.password_must_not_reuse) + " " + passwordRules.MinReuseDays.toString() + " " + getString(R.string.password_days);
                }

                // The heading is added and the view shown only if at least one rule produced a
                // line; otherwise the view keeps its layout state.
                if (!messageText.equals("")) {
                    messageText = getString(R.string.new_password_rules) + messageText;
                    message.setText(messageText);
                    message.setVisibility(View.VISIBLE);
                }

            }
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // When nothing has focus, a null window token is passed.
        imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void ResetPassword(View view) {
        // A visible spinner means a reset request is in flight, so repeated taps are ignored.
        if (progress.getVisibility() == View.VISIBLE) {
            return;
        }

        EditText txtNewPassword = (EditText) findViewById(R.id.newPassword);
        EditText txtConfirmPassword = (EditText) findViewById(R.id.confirmPassword);

        String newPassword = txtNewPassword.getText().toString();
        // trim is used only for this emptiness test; a password of spaces alone is rejected here,
        // and the next check rejects any space, so the sent password never holds a space.
        if (newPassword.trim().length() == 0) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_LONG).show();
            return;
        }

        if (newPassword.contains(" ")) {
            Toast.makeText(this, R.string.spaces_password, Toast.LENGTH_LONG).show();
            return;
        }

        // The comparison is exact and case-sensitive.
        if (!newPassword.equals(txtConfirmPassword.getText().toString())) {
            Toast.makeText(this, R.string.matching_password_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Shown before the request so that the guard at the top works; the offline branch hides it
        // again.
        progress.setVisibility(View.VISIBLE);

        resetPasswordHeader = new ResetPasswordHeader();
        resetPasswordHeader.APIHeader = settings.createApiHeader();
        resetPasswordHeader.NewPassword = txtNewPassword.getText().toString();

        if (Utilities.isDeviceOnline(this)) {
            APIClient.resetPassword api = new APIClient().new resetPassword();
            api.setOnResultsListener(this);
            api.execute(resetPasswordHeader);
        } else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveResetPassword (APIResponseResult<Boolean> results) {
        progress.setVisibility(View.INVISIBLE);

        // A null or false value counts as failure: the server message is shown and nothing is
        // saved.
        if (results.Value == null || !results.Value) {
            Toast.makeText(this, results.Message, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Stored only after the server reports success; if storing throws, an error toast is
            // shown and the user stays on this screen.
            settings.putNewPassword(resetPasswordHeader.NewPassword);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.password_encryption_error, Toast.LENGTH_LONG).show();
            return;
        }

        String empType = settings.getEmpType();
        // An empty dealer code wins over employee type. Otherwise E goes to the dashboard at tab
        // 0, A or C goes to the controller dashboard, and any other type goes to dealer selection.
        // trim is called on both values, so neither may be null.
        if (settings.getDealerCode().trim().equals("")) {
            Intent selectDealerActivity = new Intent(this, SelectDealerActivity.class);
            selectDealerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(selectDealerActivity);
            return;
        } else if (empType.trim().equals("E")) {
            settings.putDashboardTab(0);
            Intent dashboardActivity = new Intent(this, DashboardActivity.class);
            dashboardActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboardActivity);
            return;
        } else if (empType.trim().equals("A") || empType.trim().equals("C")) {
            Intent controllerDashboardActivity = new Intent(this, ControllerDashboardActivity.class);
            controllerDashboardActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(controllerDashboardActivity);
            return;
        } else {
            Intent selectDealerActivity = new Intent(this, SelectDealerActivity.class);
            selectDealerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(selectDealerActivity);
            return;
        }
    }
}
