/*
 * Robolectric tests drive the app's set-up, login, password and settings screens against a local
 * HTTPS server, whose store holds the site, users and versions that tests change before acting.
 * They use helpers such as configure, login, next, type, click, text and toast, along with
 * Screens. Each test walks through real activities and checks the next activity's class, toast
 * text, dialog messages, and what GlobalSettings, the config file or the server store hold
 * afterwards. Screens.waitFor guards each assertion that depends on background work, such as a
 * hidden progress bar, an enabled button or a loaded adapter.
 */
package uk.co.wellelor.aftersalesv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;

/** Set-up and account jobs, through the real screens against the server stand-in. */
public class AccountTest extends AppTest
{
    /**
     * configure must finish on LoginActivity. The stored API URL is built from the server's port
     * plus /gemini/api/, and the media URL comes from the store's Site.
     */
    @Test
    public void settingsCheckTheServerStoreItAndGoOnToLogin()
    {
        Activity login = configure();
        assertEquals(LoginActivity.class, login.getClass());
        GlobalSettings settings = GlobalSettings.getInstance(login);
        assertEquals("https://localhost:" + server.port() + "/gemini/api/", settings.getApiUrl());
        assertEquals(server.store.Site.MediaBaseURL, settings.getMediaBaseURL());
        assertEquals("Bay1", settings.getDeviceName());
    }

    @Test
    public void settingsRefuseAnEmptyDeviceNameOrServer()
    {
        // Waits for the progress bar to hide, because the screen's loading must finish before Next
        // can be judged.
        Activity settings = Screens.launch();
        Screens.waitFor(() -> settings.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        click(settings, R.id.btnNext);
        assertEquals(settings.getString(R.string.enter_device_name), toast());
        // Typed with a space; the next assertion shows the screen stores "Bay1", with the space
        // removed.
        type(settings, R.id.txtDeviceName, "Bay 1");
        click(settings, R.id.btnNext);
        assertEquals("Bay1", text(settings, R.id.txtDeviceName));
        // Once the name is valid, the empty server is the next field refused, and a null
        // nextScreen shows that no activity started.
        assertEquals(settings.getString(R.string.enter_server), toast());
        assertEquals(null, Screens.nextScreen(settings));
    }

    @Test
    public void cloudDeviceRegistersWithItsKeyThenConnects()
    {
        // the device's network resolves the cloud host to this machine's stand-in
        MyApplication.okHttpClient = MyApplication.okHttpClient.newBuilder()
                .dns(host -> Arrays.asList(InetAddress.getLoopbackAddress())).build();
        // Makes the site demand registration, which is why btnRegister must be enabled once
        // loading ends.
        server.store.Site.RequireDeviceRegistration = true;
        Activity settings = Screens.launch();
        // The host is made from the cloud id and APIClient.cloudDomain plus the test port. The DNS
        // override above sends it to loopback.
        type(settings, R.id.server_name, "ngm01." + APIClient.cloudDomain + ":" + server.port());
        type(settings, R.id.txtDeviceName, "Bay1");
        Screens.waitFor(() -> settings.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        assertTrue(settings.findViewById(R.id.btnRegister).isEnabled());
        type(settings, R.id.reg_key, "WRONG");
        click(settings, R.id.btnRegister);
        // Checked with startsWith, since text may follow the fail string.
        assertTrue(toast().startsWith(settings.getString(R.string.device_registration_fail)));
        type(settings, R.id.reg_key, server.store.Site.RegistrationKey);
        click(settings, R.id.btnRegister);
        // Registration completes in the background, so the test waits for the success toast before
        // checking that the key field shows device_registered.
        Screens.waitFor(() -> settings.getString(R.string.device_registration_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(settings.getString(R.string.device_registered), text(settings, R.id.reg_key));
        click(settings, R.id.btnNext);
        assertEquals(LoginActivity.class, next(settings).getClass());
    }

    @Test
    public void aSiteMovedToTheCloudPointsTheAppAtItsCloudHost() throws Exception
    {
        Activity login = configure();
        // Setting CloudId makes the login reply report that the site has moved, which raises the
        // migration dialog.
        server.store.Site.CloudId = "ngm01";
        type(login, R.id.agent, "1001");
        type(login, R.id.password, "Spanner1");
        click(login, R.id.btnLogin);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog moved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.migrated_to_cloud_message), ((TextView) moved.findViewById(android.R.id.message)).getText().toString());
        String cloudHost = "ngm01." + APIClient.cloudDomain;
        GlobalSettings settings = GlobalSettings.getInstance(login);
        // Both the stored server name and the API URL switch to the cloud host without the port.
        // The properties read from configFile show the change is also saved to disk.
        assertEquals(cloudHost, settings.getServerName());
        assertEquals("https://" + cloudHost + "/gemini/api/", settings.getApiUrl());
        Properties file = new Properties();
        try (FileInputStream in = new FileInputStream(configFile))
        {
            file.load(in);
        }
        assertEquals(cloudHost, file.getProperty("server_name"));
        // Accepting the dialog goes to Main, which in turn opens LoginActivity.
        moved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity main = next(login);
        assertEquals(Main.class, main.getClass());
        assertEquals(LoginActivity.class, next(main).getClass());
    }

    @Test
    public void fiveTapsOnTheServerIconRunTheDnsTest()
    {
        Activity settings = Screens.launch();
        type(settings, R.id.server_name, "localhost");
        Screens.waitFor(() -> settings.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // serverIconTapped is called five times with a null view. The dialog it opens must begin
        // with the host name, then "Iterations: 100".
        for (int i = 0; i < 5; i++)
        {
            ((SettingsActivity) settings).serverIconTapped(null);
        }
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView results = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(results.getText().toString().startsWith("localhost\nIterations: 100"));
    }

    @Test
    public void appSettingsAndUpdateCheckButtons()
    {
        Activity login = configure();
        // The login screen's settings menu opens the editable settings screen. btnUpdate appears
        // only after loading.
        shadowOf(login).clickMenuItem(R.id.settings);
        Activity settings = next(login);
        Screens.waitFor(() -> settings.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        click(settings, R.id.btnSettings);
        Intent appSettings = shadowOf(settings).getNextStartedActivity();
        // The app settings button must open this package's system details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:uk.co.wellelor.aftersalesv2", appSettings.getData().toString());
        click(settings, R.id.btnUpdate);
        Activity message = next(settings);
        assertEquals(MessageActivity.class, message.getClass());
        // no newer version: the other versions held by the server are listed
        ListView versions = message.findViewById(R.id.list);
        Screens.waitFor(() -> versions.getAdapter() != null);
        assertEquals(message.getString(R.string.latest_version), text(message, R.id.message_title));
        // With no newer version, MessageActivity shows latest_version and lists every stored
        // version except one.
        assertEquals(server.store.Versions.size() - 1, versions.getAdapter().getCount());
    }

    @Test
    public void aNewerVersionOnTheServerSendsLoginToTheUpdateMessage()
    {
        // Copied deeply so the original entry stays untouched, then given VersionCode 93 and
        // added. Login must now stop at update_required with btnUpdate visible.
        JsonObject newer = server.store.Versions.get(0).getAsJsonObject().deepCopy();
        newer.addProperty("VersionCode", 93);
        server.store.Versions.add(newer);
        Activity message = login("1001", "Spanner1");
        assertEquals(MessageActivity.class, message.getClass());
        assertEquals(message.getString(R.string.update_required), text(message, R.id.message_title));
        assertEquals(View.VISIBLE, message.findViewById(R.id.btnUpdate).getVisibility());
    }

    @Test
    public void loginWithOneDealerGoesToTheDashboard()
    {
        // Agent 1001 has a single dealer, so login skips dealer selection.
        assertEquals(DashboardActivity.class, login("1001", "Spanner1").getClass());
    }

    @Test
    public void loginRefusesAWrongPasswordWithTheServersMessage()
    {
        Activity login = configure();
        // An empty agent number is refused locally with enter_agent_number before any request.
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.enter_agent_number), toast());
        type(login, R.id.agent, "1001");
        type(login, R.id.password, "Wrong1");
        click(login, R.id.btnLogin);
        Screens.waitFor(() -> login.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // The toast shows the server's own refusal text.
        assertEquals("Invalid agent number or password", toast());
        assertEquals(null, Screens.nextScreen(login));
    }

    @Test
    public void severalDealersAreChosenOnSelectDealer()
    {
        Activity select = login("1002", "Wrench22");
        assertEquals(SelectDealerActivity.class, select.getClass());
        Spinner dealers = select.findViewById(R.id.select_dealer);
        // The dealer list loads in the background; btnLogin enables once it has arrived. Agent
        // 1002 then has 4 spinner entries, and choosing index 2 stores dealer code NGM02.
        Screens.waitFor(() -> select.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(4, dealers.getCount());
        dealers.setSelection(2);
        click(select, R.id.btnLogin);
        assertEquals(DashboardActivity.class, next(select).getClass());
        assertEquals("NGM02", GlobalSettings.getInstance(select).getDealerCode());
    }

    @Test
    public void controllerChoosesADealerAndGetsTheControllerDashboard()
    {
        Activity select = login("2002", "Advisor7");
        Screens.waitFor(() -> select.findViewById(R.id.btnLogin).isEnabled());
        ((Spinner) select.findViewById(R.id.select_dealer)).setSelection(1);
        click(select, R.id.btnLogin);
        assertEquals(ControllerDashboardActivity.class, next(select).getClass());
    }

    @Test
    public void expiredPasswordIsReplacedUnderTheServersRules()
    {
        Activity newPassword = login("1003", "Oldpass1");
        assertEquals(NewPasswordActivity.class, newPassword.getClass());
        // Waits until the server's password rules are shown before typing.
        Screens.waitFor(() -> newPassword.findViewById(R.id.password_rules_message).getVisibility() == View.VISIBLE);
        type(newPassword, R.id.newPassword, "Newpass12");
        type(newPassword, R.id.confirmPassword, "Newpass13");
        click(newPassword, R.id.btnResetPassword);
        // A mismatched confirmation is refused before the server is asked.
        assertEquals(newPassword.getString(R.string.matching_password_error), toast());
        type(newPassword, R.id.confirmPassword, "Newpass12");
        click(newPassword, R.id.btnResetPassword);
        assertEquals(DashboardActivity.class, next(newPassword).getClass());
        // The server store now holds the new password for 1003.
        assertEquals("Newpass12", server.store.user("1003").Password);
    }

    @Test
    public void aPasswordResetThatFailsToReachTheServerSaysSo()
    {
        Activity newPassword = login("1003", "Oldpass1");
        Screens.waitFor(() -> newPassword.findViewById(R.id.password_rules_message).getVisibility() == View.VISIBLE);
        // The server is stopped only after the rules have loaded, so only the reset request fails.
        // This gives an "Error - " toast and no next screen.
        server.stop();
        type(newPassword, R.id.newPassword, "Newpass12");
        type(newPassword, R.id.confirmPassword, "Newpass12");
        click(newPassword, R.id.btnResetPassword);
        assertTrue(toast().startsWith("Error - "));
        assertEquals(null, Screens.nextScreen(newPassword));
    }

    @Test
    public void forgottenAgentNumberAndPasswordAreSent()
    {
        Activity login = configure();
        click(login, R.id.forgot_agent);
        Activity agent = next(login);
        // A malformed address is refused with invalid_email_address. A valid one returns to
        // LoginActivity with check_your_email.
        type(agent, R.id.emailaddress, "not-an-address");
        click(agent, R.id.btnSend);
        assertEquals(agent.getString(R.string.invalid_email_address), toast());
        type(agent, R.id.emailaddress, "tom.baker@northgate.example");
        click(agent, R.id.btnSend);
        assertEquals(LoginActivity.class, next(agent).getClass());
        assertEquals(agent.getString(R.string.check_your_email), toast());

        click(login, R.id.forgot_password);
        Activity password = next(login);
        // The password reset needs only the agent number and ends back on LoginActivity with
        // password_reset.
        type(password, R.id.agentnumber, "1001");
        click(password, R.id.btnResetPassword);
        assertEquals(LoginActivity.class, next(password).getClass());
        assertEquals(password.getString(R.string.password_reset), toast());
    }

    @Test
    public void menuShowsSettingsAndLogsOut()
    {
        Activity dashboard = login("1001", "Spanner1");
        shadowOf(dashboard).clickMenuItem(R.id.settings);
        Activity view = next(dashboard);
        assertEquals(ViewSettingsActivity.class, view.getClass());
        // ViewSettingsActivity shows the server as host and port, and the device name set during
        // configure.
        assertEquals("localhost:" + server.port(), text(view, R.id.server_name));
        assertEquals("Bay1", text(view, R.id.txtDeviceName));
        // Logout is clicked on the dashboard's menu, and it must open LoginActivity.
        shadowOf(dashboard).clickMenuItem(R.id.logout);
        assertEquals(LoginActivity.class, next(dashboard).getClass());
    }

    @Test
    public void aScreenOpenedOnALaterDayGoesBackToLogin()
    {
        Activity dashboard = login("1001", "Spanner1");
        // Moves Robolectric's clock forward one day, so the stored login date belongs to an
        // earlier day.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        shadowOf(dashboard).clickMenuItem(R.id.select_dealer);
        Activity select = next(dashboard);
        // The screen opened from the dashboard goes straight on to LoginActivity, and the stored
        // login date is cleared to an empty string.
        assertEquals(LoginActivity.class, next(select).getClass());
        assertEquals("", GlobalSettings.getInstance(select).getLoginDate());
    }
}
