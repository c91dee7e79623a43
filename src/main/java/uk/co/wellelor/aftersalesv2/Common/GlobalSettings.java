/*
 * Keeps the app's persisted state in one private SharedPreferences store and builds API request
 * objects from it. A single instance is made on the first getInstance call. On creation it
 * rewrites a stored http: API URL to https:, decrypts the stored password once into a cached field
 * and builds a media helper from the stored media URL. Screens store their current choices
 * (dealer, booking, labour line, inspection ids, vehicle) through the put methods. The create
 * builders read those keys back at call time, so the matching put must run before a builder is
 * called. It can also move the app to a cloud server and record the device and server names in a
 * properties file on external storage.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIHeader;
import uk.co.wellelor.aftersalesv2.API.AuthLoginHeader;
import uk.co.wellelor.aftersalesv2.API.BookingMediaRequest;
import uk.co.wellelor.aftersalesv2.API.BookingRequest;
import uk.co.wellelor.aftersalesv2.API.ChecklistItemRequest;
import uk.co.wellelor.aftersalesv2.API.ChecklistRequest;
import uk.co.wellelor.aftersalesv2.API.ClockingSearchRequest;
import uk.co.wellelor.aftersalesv2.API.DeleteInspectionItemRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionDamageRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionHeaderRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionItemRequest;
import uk.co.wellelor.aftersalesv2.API.InspectionSummaryRequest;
import uk.co.wellelor.aftersalesv2.API.LabourLineDetailRequest;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageUrlRequest;
import uk.co.wellelor.aftersalesv2.API.OCWVehicleStatusRequest;
import uk.co.wellelor.aftersalesv2.API.SearchRequest;
import uk.co.wellelor.aftersalesv2.API.ServiceHistoryRequest;
import uk.co.wellelor.aftersalesv2.API.UnmappedRequest;
import uk.co.wellelor.aftersalesv2.API.UserRequest;
import uk.co.wellelor.aftersalesv2.API.VehicleRequest;
import uk.co.wellelor.aftersalesv2.API.editWriteupRequest;
import uk.co.wellelor.aftersalesv2.Main;
import uk.co.wellelor.aftersalesv2.Model.DeleteInspectionItem;
import uk.co.wellelor.aftersalesv2.Model.Scripts;
import uk.co.wellelor.aftersalesv2.Model.WriteUpDetail;
import uk.co.wellelor.aftersalesv2.MyApplication;
import uk.co.wellelor.aftersalesv2.R;

/**
 * Every put method below follows the same pattern: it opens an editor, writes one or more keys,
 * then calls apply. That updates memory at once and writes to disk in the background; apply
 * returns nothing, so a failed disk write is not reported to the caller.
 */
public class GlobalSettings {
    /**
     * Name of the single preferences store. Every key below lives in it, so two methods that use
     * the same key string share one value.
     */
    private static final String SettingsName = "Aftersales";
    private SharedPreferences settings;
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static GlobalSettings globalSettings;
    /**
     * Computed once when the class loads. writeConfigurationsValues and getConfigurationValue both
     * use this one file, in java.util.Properties key=value format.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +"/RTCconfig.txt";

    /**
     * Built once in the constructor from the upload URL stored at that moment; no method here
     * hands it a later URL.
     */
    private MediaServiceHelper mediaServiceHelper;
    private boolean debugging = false;
    private String debuggingMediaServiceUrl = "http://media-debug.example";
    /**
     * Plain-text copy of the stored password. The constructor fills it, and putUserNameAndPassword
     * and putNewPassword replace it, so the request builders never decrypt on each call. It is
     * empty when no password is stored or decryption failed.
     */
    private String decryptedPassword;

    /// Loads the settings and decrypts the stored password
    /// <param name="context"> - The current view's context.</param>
    private GlobalSettings(Context context) {
        // MODE_PRIVATE limits the store to this app; every accessor below reads and writes this
        // one object.
        settings = context.getSharedPreferences(SettingsName, Context.MODE_PRIVATE);
        // Runs before anything reads API_URL, so the first request already uses the rewritten
        // https: address.
        migrateApiUrlToHttps();
        decryptedPassword = decryptPassword(getApiPassword());

        // Built last, after migration and password loading. The upload URL passed is empty when no
        // media base URL has been stored yet.
        mediaServiceHelper = new MediaServiceHelper(getMediaUploadURL(), context);
    }

    /// Singleton methods to get this
    public static GlobalSettings getInstance(Context context) {
        // Only the first caller's context is used; contexts passed by later calls are ignored
        // because the instance already exists.
        if (null == globalSettings) {
            globalSettings = new GlobalSettings(context);
        }
        return globalSettings;
    }

    // Rewrites a stored http: API URL to https:
    private void migrateApiUrlToHttps() {
        // The empty default means a store with no URL yet has nothing to migrate.
        String url = settings.getString("API_URL", "");
        if (url.regionMatches(true, 0, "http:", 0, 5)) {
            // Because apply updates the in-memory values at once, getApiUrl sees the new URL
            // straight away, even before the background write to disk finishes.
            settings.edit().putString("API_URL", "https:" + url.substring(5)).apply();
        }
    }

    //Accessors

    public SharedPreferences getSharedPreferences() { return settings; }
    /**
     * Each call returns a new editor. Changes made through it take effect only when the caller
     * calls apply or commit on it.
     */
    public SharedPreferences.Editor getEditor()
    {
        return settings.edit();
    }
    private String getApiPassword() { return settings.getString("API_Password", ""); }
    /**
     * With no stored URL this returns the bare scheme "https:" rather than an empty string, so
     * builders never get null.
     */
    public String getApiUrl() { return settings.getString("API_URL", "https:"); }
    public String getApiUserName() { return settings.getString("API_Username", ""); }
    public String getDealerCode() { return settings.getString("Dealer", ""); }
    public String getDealerName() { return  settings.getString("DealerName", ""); }

    /**
     * Code and name are written in one apply so they change together.
     */
    public void putDealerCodeAndName(String dealerCode, String dealerName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Dealer", dealerCode);
        editor.putString("DealerName", dealerName);
        editor.apply();
    }

    /**
     * Kept under its own key, so putBookingDealer and putDealerCodeAndName never overwrite it.
     */
    public void putPrimaryDealerCode(String dealerCode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PrimaryDealer", dealerCode);
        editor.apply();
    }

    public String getPrimaryDealerCode() {
        return settings.getString("PrimaryDealer", "");
    }

    public String getLatestVersionName() { return settings.getString("LatestVersionName", ""); }
    public int getLatestVersionCode() { return settings.getInt("LatestVersionCode", 0); }
    public String getLatestUpgradeUrl() { return settings.getString("LatestUpgradeUrl", ""); }
    public String getLatestReleaseNotes() { return settings.getString("LatestReleaseNotes", ""); }
    /**
     * All four version values are written in one apply.
     */
    public void putLatestVersionDetails(String versionName, int versionCode, String upgradeUrl, String releaseNotes) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LatestVersionName", versionName);
        editor.putInt("LatestVersionCode", versionCode);
        editor.putString("LatestUpgradeUrl", upgradeUrl);
        editor.putString("LatestReleaseNotes", releaseNotes);
        editor.apply();
    }

    /// <summary>
    /// stores the Gemini updated version number so we know whether certain functions might work or not
    /// </summary>
    /// <param name="geminiVersion"></param>
    public void putGeminiVersion(Integer geminiVersion)
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("GeminiVersion", geminiVersion);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is stored, and with 0 getOCWWorkshopModeCheck returns false.
     */
    public Integer getGeminiVersion()
    {
        return settings.getInt("GeminiVersion", 0);
    }

    /// <summary>
    /// Stores the dealer code from the booking so that the webservice can be called for a different dealership if it isn't the logged in 
    /// user's
    /// </summary>
    /// <param name="dealerCode"></param>
    public void putBookingDealer(String dealerCode)
    {
        // Writes the same "Dealer" key as putDealerCodeAndName. Every builder that sends
        // getDealerCode uses this dealer from then on, while "DealerName" keeps the earlier name.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Dealer", dealerCode);
        editor.apply();
    }

    /// <summary>
    /// Stores the Labour details information
    /// </summary>
    /// <param name="lineNo">The line number of the labour line</param>
    /// <param name="code">Labour Code</param>
    /// <param name="details">Labour Line Details</param>
    /// <param name="allowed">Allowed time</param>
    /// <param name="dateTimeOn">Date time line started (string)</param>
    /// <param name="regularWork">true if regular work, false otherwise</param>
    /// <param name="authorityLabour">true if it is an authority labour line, false otherwise</param>
    public void putLabourDetails(
            Integer lineNo,
            String code,
            String details,
            Double allowed,
            String dateTimeOn,
            Boolean regularWork,
            Boolean authorityLabour,
            Integer causeCureWriteUp,
            Boolean allowLabourClocking
    )
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Each boxed argument is unboxed as it is written. A null Integer, Double or Boolean
        // argument throws NullPointerException before apply runs, so none of these values is
        // saved.
        editor.putInt("LabLine", lineNo);
        editor.putString("LabCode", code);
        editor.putString("LabDetails", details);
        // Stored as text through Double.toString, so 1.5 reads back from getLabAllowed as "1.5".
        editor.putString("LabAllowed", allowed.toString());
        editor.putString("LabDateTimeOn", dateTimeOn);
        editor.putBoolean("LabRegularWork", regularWork);
        editor.putBoolean("LabAuthorityLabour", authorityLabour);
        editor.putInt("CauseCureWriteUp", causeCureWriteUp);
        editor.putBoolean("AllowLabourClocking", allowLabourClocking);

        editor.apply();
    }

    /// <summary>
    /// This puts the media base url, site name and security key into the settings
    /// </summary>
    /// <param name="mediaURL">Base URL of the media service excluding service1.svc</param>
    /// <param name="securityKey">Security key for the site</param>
    /// <param name="siteName">Site name</param>
    public void putSiteDetails(String mediaURL, String securityKey, String siteName)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Shares "MediaBaseURL" with putMediaBaseURL, so the last writer wins. getMediaUploadURL
        // builds from whichever value is current.
        editor.putString("MediaBaseURL", mediaURL);
        editor.putString("MediaSecurityKey", securityKey);
        editor.putString("SiteName", siteName);

        editor.apply();
    }

    /// <summary>
    /// Returns the site name for the logged in dealer
    /// </summary>
    /// <returns>Site name as string</returns>
    public String getSiteName()
    {
        return settings.getString("SiteName", "");
    }

    /// <summary>
    /// returns the security key as a string for the media service
    /// </summary>
    /// <returns>security key as a string</returns>
    public String getMediaSecurityKey()
    {
        return settings.getString("MediaSecurityKey", "");
    }

    public void putMediaDealerDetails(String UID, String Marque)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Shares "UID" with putMediaUID, so calling either replaces the other's value.
        editor.putString("UID", UID);
        editor.putString("Marque", Marque);

        editor.apply();
    }

    public void putMediaUID(String UID)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("UID", UID);

        editor.apply();
    }

    /// <summary>
    /// Returns the media UID for the dealer so we can get to their media container
    /// </summary>
    /// <returns>UID string</returns>
    public String getMediaUID()
    {
        return settings.getString("UID", "");
    }

    public String getMediaMarque()
    {
        return settings.getString("Marque", "");
    }

    public boolean getLabRegularWork()
    {
        return settings.getBoolean("LabRegularWork", false);
    }

    public boolean getLabAuthorityLabour()
    {
        return settings.getBoolean("LabAuthorityLabour", false);
    }

    public int getCauseCureWriteUp()
    {
        return settings.getInt("CauseCureWriteUp", 0);
    }

    /// <summary>
    /// Puts the inspection ids into the global settings
    /// </summary>
    /// <param name="sectionId"></param>
    /// <param name="subSectionId"></param>
    /// <param name="itemId"></param>
    public void putInspectionIDs(int sectionId, int subSectionId, int itemId )
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // "ISItem" is also written by putISItemID. createInspectionItemRequest and
        // deleteInspectionItemRequest send whichever value was stored last.
        editor.putInt("ISSection", sectionId);
        editor.putInt("ISSubSection", subSectionId);
        editor.putInt("ISItem", itemId);

        editor.apply();

    }

    /// <summary>
    /// Puts full names of the inspection - rather than just the numbers
    /// </summary>
    /// <param name="sectionName"></param>
    /// <param name="subSectionName"></param>
    /// <param name="itemName"></param>
    public void putInspectionNames(String sectionName, String subSectionName, String itemName)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // "ISItemName" is also written by putISItemName, which replaces only that one name.
        editor.putString("ISSectionName", sectionName);
        editor.putString("ISSubSectionName", subSectionName);
        editor.putString("ISItemName", itemName);

        editor.apply();
    }

    ///// Stores the inspection ID's
    public int getISSectionID()
    {
        return settings.getInt("ISSection", 0);
    }
    public int getISSubSectionID()
    {
        return settings.getInt("ISSubSection", 0);
    }
    public void putISItemID(int ItemID)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("ISItem", ItemID);

        editor.apply();
    }
    public int getISItemID()
    {
        return settings.getInt("ISItem", 0);
    }

    public String getISSectionName()
    {
        return settings.getString("ISSectionName", "");
    }
    public String getISSubSectionName()
    {
        return settings.getString("ISSubSectionName", "");
    }

    /// <summary>
    /// Stores the Vehicle details
    /// </summary>
    /// <param name="Description"></param>
    /// <param name="Chassis"></param>
    /// <param name="DateReg"></param>
    public void putVehicleDetails(String Description, String Chassis, String DateReg)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("VehicDescription", Description);
        editor.putString("VehicChassis", Chassis);
        editor.putString("VehicDateReg", DateReg);

        editor.apply();

    }

    public String getVehicDescription()
    {
        return settings.getString("VehicDescription", "");
    }
    public String getVehicChassis()
    {
        return settings.getString("VehicChassis", "");
    }
    public String getVehicDateReg()
    {
        return settings.getString("VehicDateReg", "");
    }
    public void putISItemName(String itemName)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("ISItemName", itemName);

        editor.apply();
    }

    public String getISItemName()
    {
        return settings.getString("ISItemName", "");
    }

    /// <summary>
    /// Stores the subsection type
    /// </summary>
    public int getISSubSectionType()
    {
        return settings.getInt("ISSubSectionType", 0);
    }
    public void putISSubSectionType(int subSectionType)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("ISSubSectionType", subSectionType);

        editor.apply();
    }

    /// <summary>
    /// Get the current unique booking id
    /// </summary>
    /// <returns>Current unique booking id</returns>
    public int getCurrentUniqueBookingID()
    {
        // Reads "currentUniqueBookingId", which is separate from the "UniqueBookingId" key read by
        // getUniqueBookingID.
        return settings.getInt("currentUniqueBookingId", 0);
    }
    public int getCurrentBookingId()
    {
        return settings.getInt("currentBookingId", 0);
    }
    /**
     * Feeds createBookingMediaRequestHeader and createBookingRequestHeader (unique id) and
     * createInspectionSummaryRequestHeader (booking id). These keys are separate from
     * "UniqueBookingId" and "bookingId", which other builders read.
     */
    public void putCurrentBookingIDs(int bookingID, int currentBookingId)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("currentUniqueBookingId", bookingID);
        editor.putInt("currentBookingId", currentBookingId);

        editor.apply();
    }

    /// <summary>
    /// Get the stored unique booking id
    /// </summary>
    /// <returns>Unique booking id</returns>
    public int getUniqueBookingID()
    {
        return settings.getInt("UniqueBookingId", 0);
    }

    /// <summary>
    /// Put the unique booking id into the settings
    /// </summary>
    /// <param name="bookingID">Unique booking id value</param>
    public void putUniqueBookingID(int bookingID)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Read by the checklist builders only; the booking builders use "currentUniqueBookingId"
        // instead.
        editor.putInt("UniqueBookingId", bookingID);

        editor.apply();
    }

    /// <summary>
    /// Gets the stored checklist check ID
    /// </summary>
    /// <returns>check id value</returns>
    public int getChecklistCheckID()
    {
        return settings.getInt("ChecklistCheckID", 0);
    }

    /// <summary>
    /// Copies the check id passed in to the global settings so it persists
    /// </summary>
    /// <param name="checkID">check id value</param>
    public void putChecklistCheckID(int checkID)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("ChecklistCheckID", checkID);

        editor.apply();
    }

    /// <summary>
    /// Gets the stored inspection id
    /// </summary>
    /// <returns></returns>
    public int getInspectionId() {
        return settings.getInt("InspectionId", 0);
    }

    /// <summary>
    /// Stores the InspectionId
    /// </summary>
    /// <param name="InspectionId"></param>
    public void putInspectionId(int InspectionId)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("InspectionId", InspectionId);

        editor.apply();
    }

    /// <summary>
    /// Get the current labour line no
    /// </summary>
    /// <returns></returns>
    public int getLabLine() { return settings.getInt("LabLine", 0); }

    /// <summary>
    /// Put the current labour line no into the global settings
    /// </summary>
    /// <param name="LineNo"></param>
    public void putLabourId(int LineNo)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Same "LabLine" key as putLabourDetails. This replaces only the line number and leaves
        // the other stored labour values as they were.
        editor.putInt("LabLine", LineNo);

        editor.apply();
    }

    /// <summary>
    /// Labour line details stored by putLabourDetails
    /// </summary>
    public String getLabCode()
    {
        return settings.getString("LabCode", "");
    }
    public String getLabDetails()
    {
        return settings.getString("LabDetails", "");
    }
    public String getLabAllowed()
    {
        // Both defaults are the text "0" rather than empty when no labour line was stored.
        return settings.getString("LabAllowed", "0");
    }
    public String getLabDateTimeOn()
    {
        return settings.getString("LabDateTimeOn", "0");
    }
    public String getServerName() {
        return settings.getString("Server_Name", "");
    }
    public String getDeviceName() {
        return settings.getString("Device_Name", "");
    }
    public String getDeviceUid() {
        return settings.getString("Device_UID", "");
    }
    public void putDeviceUid(String deviceUid) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("Device_UID", deviceUid);

        editor.apply();
    }
    public String getCustName() {
        return settings.getString("CustName", "");
    }
    public void putCustName(String custName) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("CustName", custName);

        editor.apply();
    }
    public String getVehId() {
        return settings.getString("VehId", "");
    }
    public void putVehId(String vehId) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("VehId", vehId);

        editor.apply();
    }
    public String getLoginDate() {
        return settings.getString("LoginDate", "");
    }
    public void putLoginDate(String loginDate) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("LoginDate", loginDate);

        editor.apply();
    }

    /// <summary>
    /// Writeup Note to be saved
    /// </summary>
    /// <param name="writeupNote">writeup note</param>
    public void putWriteupNote(String writeupNote) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("WriteupNote", writeupNote);

        editor.apply();
    }
    /// <summary>
    /// Stores whether the write-up is read only
    /// </summary>
    /// <param name="isWriteupReadonly">true if read only, false otherwise</param>
    public void putWriteupReadonly(Boolean isWriteupReadonly) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putBoolean("WriteupReadonly", isWriteupReadonly);

        editor.apply();
    }

    public Boolean getWriteupReadonly() {
        return settings.getBoolean("WriteupReadonly", false);
    }
    /// <summary>
    /// return the writeup note
    /// </summary>
    public String getWriteupNote() {
        return settings.getString("WriteupNote", "");
    }
    /// <summary>
    /// The writeupid needed to update the write up note
    /// </summary>
    public int getWriteupId() {
        return settings.getInt("WriteupId", 0);
    }
    public void putWriteupId(int writeupId) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("WriteupId", writeupId);

        editor.apply();
    }

    /**
     * Set only through putSettings; SwitchToCloud sets it to true.
     */
    public boolean getSkipSettings() {
        return settings.getBoolean("SkipSettings", false);
    }

    public int getBookingId() {
        return settings.getInt("bookingId", 0);
    }
    public void putBookingId(int bookingId) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Read by createSaveWriteupRequestHeader and createLabourDetailHeader; separate from the
        // "currentBookingId" key.
        editor.putInt("bookingId", bookingId);

        editor.apply();
    }
    public int getMileageIn() {
        return settings.getInt("mileageIn", 0);
    }
    public void putMileageIn(int mileageIn) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("mileageIn", mileageIn);

        editor.apply();
    }
    public int getMileageOut() {
        return settings.getInt("mileageOut", 0);
    }
    public void putMileageOut(int mileageOut) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("mileageOut", mileageOut);

        editor.apply();
    }
    public int getBookingTab() {
        return settings.getInt("bookingTab", 0);
    }
    public void putBookingTab(int tab) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("bookingTab", tab);

        editor.apply();
    }
    public int getDashboardTab() {
        return settings.getInt("dashboardTab", 0);
    }
    public void putDashboardTab(int tab) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("dashboardTab", tab);

        editor.apply();
    }

    /**
     * The default is 1024 × 1024 = 1048576 bytes, returned until putFileChunkSize stores another
     * value.
     */
    public int getFileChunkSize() {
        // 1 MB by default
        return settings.getInt("FileChunkSize", 1048576);
    }
    public void putFileChunkSize(int fileChunkSize) {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("FileChunkSize", fileChunkSize);

        editor.apply();
    }

    public int getCurrentIsSection()
    {
        return settings.getInt("CurrentIsSection", 0);
    }

    public void putCurrentIsSection(int isScreenNo)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putInt("CurrentIsSection", isScreenNo);

        editor.apply();
    }

    public Boolean getPDAClocking() { return settings.getBoolean("PDA_Clocking", false); }
    public void putPDAClocking(Boolean PDAClocking)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putBoolean("PDA_Clocking", PDAClocking);

        editor.apply();
    }

    public Boolean getPDALabour() { return  settings.getBoolean("PDA_Labour", false); }
    public void putPDALabour(Boolean PDALabour)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putBoolean("PDA_Labour", PDALabour);

        editor.apply();
    }

    public Boolean getReadOnly()
    {
        return settings.getBoolean("ReadOnly", false);
    }

    public void putReadOnly(Boolean ReadOnly)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putBoolean("ReadOnly", ReadOnly);

        editor.apply();
    }

    public Boolean getIsClockingLog()
    {
        return settings.getBoolean("IsClockingLog", false);
    }

    public void putIsClockingLog(Boolean IsClockingLog)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putBoolean("IsClockingLog", IsClockingLog);

        editor.apply();
    }

    /// <summary>
    /// Returns the stored registration number from the booking
    /// </summary>
    /// <returns></returns>
    public String getRegNo()
    {
        return settings.getString("RegNo", "");
    }

    public void putRegNo(String regNo)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("RegNo", regNo);

        editor.apply();
    }

    public String getBookingMediaURL()
    {
        return settings.getString("BookingMediaURL", "");
    }

    public void putBookingMediaURL(String URL)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("BookingMediaURL", URL);

        editor.apply();
    }

    public String getBookingMediaDesc()
    {
        return settings.getString("BookingMediaDesc", "");
    }

    public void putBookingMediaDesc(String Desc)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("BookingMediaDesc", Desc);

        editor.apply();
    }

    /// <summary>
    /// Gets the stored employee type
    /// </summary>
    /// <returns></returns>
    public String getEmpType()
    {
        return settings.getString("EmpType", "");
    }

    /// <summary>
    /// Puts the employee type into the local settings to save the value
    /// </summary>
    /// <param name="empType">Employee type</param>
    public void putEmpType(String empType)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("EmpType", empType);

        editor.apply();
    }

    /// <summary>
    /// Stores whether the OCW (workshop mode checkbox) should be enabled or not
    /// </summary>
    /// <param name="enabled"></param>
    public void putOCWWorkshopModeCheck(Boolean enabled)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // A null argument is stored as false instead of throwing on unboxing.
        editor.putBoolean("OCWWorkshopModeCheck", enabled == null ? false : enabled);

        editor.apply();
    }

    public Boolean getOCWWorkshopModeCheck()
    {
        // True only when both conditions hold: the stored version is at least the number in the
        // comparison, and the flag is set. With no version stored (0) the result is false even if
        // the flag was saved as true.
        return (this.getGeminiVersion() >= 20230101 && settings.getBoolean("OCWWorkshopModeCheck", false));
    }

    /// <summary>
    /// Stores the online EVC setting (0 when null)
    /// </summary>
    /// <param name="onlineEvc"></param>
    public void putOnlineEVC(Integer onlineEvc)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // A null argument is stored as 0, the same as the read default.
        editor.putInt("OnlineEVC", onlineEvc == null ? 0 : onlineEvc);

        editor.apply();
    }

    /// <summary>
    /// If Online EVC check is 2 (online EVC and CitNow) this method returns true, else false
    /// </summary>
    public Boolean isCitNowConfigured()
    {
        Boolean isCitNowOnlineEvcCheckConfigured = false;
        int onlineEvc = settings.getInt("OnlineEVC", 0);

        // Only the exact value 2 gives true; 0 (the default), 1 or 3 all give false.
        if (onlineEvc == 2)
            isCitNowOnlineEvcCheckConfigured = true;

        return isCitNowOnlineEvcCheckConfigured;
    }

    public void putBrandDealerId(String brandDealerId)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("BrandDealerId", brandDealerId);

        editor.apply();
    }

    public String getBookingStatus()
    {
        return settings.getString("BookingStatus", "");
    }

    public void putScripts(Scripts scripts)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Gson turns the whole object into JSON text for storage; getScripts turns it back using
        // the Scripts class.
        Gson gson = new Gson();
        String jsonScripts = gson.toJson(scripts);

        editor.putString("Scripts", jsonScripts);

        editor.apply();
    }

    public Scripts getScripts()
    {
        Gson gson = new Gson();
        // With no stored value this passes null to Gson, which then returns null. Callers get null
        // rather than an empty Scripts.
        String jsonScripts = settings.getString("Scripts", null);

        return gson.fromJson(jsonScripts, Scripts.class);
    }

    /**
     * Maps the brand to a one-letter suffix and returns the first stored id ending in it,
     * upper-cased. For example, with "111a,222N" stored, a brand mapped to A gives "111A". The
     * brand mapped to V falls back to N when no V entry exists, and any brand not named uses N
     * directly. A null brand throws NullPointerException from equalsIgnoreCase, and an empty list
     * gives null.
     */
    public String getBrandDealerId(String brand) {

        String brandDealerId = null;
        String brandDealerIdList = settings.getString("BrandDealerId", "");

        if (brandDealerIdList != null) {
            String brandSuffix = "";
            if (brand.equalsIgnoreCase("Audi")) {
                brandSuffix = "A";
            } else if (brand.equalsIgnoreCase("Cupra") || brand.equalsIgnoreCase("Seat")) {
                brandSuffix = "S";
            } else if (brand.equalsIgnoreCase("Skoda")) {
                brandSuffix = "C";
            } else if (brand.equalsIgnoreCase("VW")) {
                brandSuffix = "V";
                // When a V entry exists, this lookup runs twice: once here as the test and again
                // below to fetch the result.
                if (getBrandDealerIdForFranchise(brandDealerIdList, brandSuffix)==null)
                    // No VW? Try NV
                    brandSuffix = "N";
            } else {
                // Everything else is assumed to be NV
                brandSuffix = "N";
            }
            brandDealerId = getBrandDealerIdForFranchise(brandDealerIdList, brandSuffix);
        }
        return brandDealerId;
    }

    private String getBrandDealerIdForFranchise(String brandDealerIdList, String brandSuffix) {
        String brandDealerId = null;
        // Upper-casing lets stored suffixes match in either case. Entries are not trimmed, so from
        // "1A, 2V" the V entry comes back as " 2V", leading space included. An empty list splits
        // to one empty entry, which matches nothing.
        String[] brandDealerIds = brandDealerIdList.toUpperCase().split(",");
        for (String idToCheck : brandDealerIds) {
            // The first match in list order wins: with "1A,2A" the result is "1A".
            if (idToCheck.endsWith(brandSuffix)) {
                brandDealerId = idToCheck;
                break;
            }
        }
        return brandDealerId;
    }

    public void putBookingStatus(String bookingStatus)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("BookingStatus", bookingStatus);

        editor.apply();
    }

    //Helpers
    public APIHeader createApiHeader() {
        return createApiHeader(false);
    }

    /**
     * With anonymous set, the username and password are blank. Sitename and MediaKey are always
     * empty here, even when a site name and key are stored; of the builders below, only
     * createBookingMediaRequestHeader fills them.
     */
    public APIHeader createApiHeader(boolean anonymous) {
        APIHeader apiHeader = new APIHeader();
        apiHeader.URL = getApiUrl();
        if (!anonymous) {
            apiHeader.Username = getApiUserName();
            apiHeader.Password = decryptedPassword;
        } else {
            apiHeader.Username = "";
            apiHeader.Password = "";
        }

        apiHeader.Sitename = "";
        apiHeader.MediaKey = "";
        return apiHeader;
    }

    /**
     * Uses the signed-in header, so it carries the stored username and the cached password.
     */
    public AuthLoginHeader createAuthLoginHeader() {
        AuthLoginHeader authLoginHeader = new AuthLoginHeader();
        authLoginHeader.APIHeader = createApiHeader();
        authLoginHeader.DeviceName = getDeviceName();
        authLoginHeader.DeviceUID = getDeviceUid();
        // Device version is always sent empty; only the stored device name and UID are filled.
        authLoginHeader.DeviceVersion = "";

        return authLoginHeader;
    }

    /**
     * This and the create builders that follow copy the URL, username and cached password, plus
     * the ids they need, from the store at call time. A builder called before its matching put
     * sends the default 0 or empty value.
     */
    public UserRequest createUserRequestHeader() {
        UserRequest user = new UserRequest();
        user.URL = getApiUrl();
        user.Username = getApiUserName();
        user.Password = decryptedPassword;
        user.Dealer = getDealerCode();
        return user;
    }

    public SearchRequest createSearchRequestHeader() {
        SearchRequest search = new SearchRequest();
        search.URL = getApiUrl();
        search.Username = getApiUserName();
        search.Password = decryptedPassword;
        search.Dealer = getDealerCode();
        return search;
    }

    public ClockingSearchRequest createClockingSearchRequestHeader() {
        ClockingSearchRequest search = new ClockingSearchRequest();
        search.URL = getApiUrl();
        search.Username = getApiUserName();
        search.Password = decryptedPassword;
        search.Dealer = getDealerCode();
        return search;
    }

    public ServiceHistoryRequest createServiceHistoryRequestHeader() {
        ServiceHistoryRequest sh = new ServiceHistoryRequest();
        sh.URL = getApiUrl();
        sh.Username = getApiUserName();
        sh.Password = decryptedPassword;
        sh.Dealer = getDealerCode();
        // RegNo is filled from the "VehId" key, not from getRegNo.
        sh.RegNo = getVehId();
        return sh;
    }

    public VehicleRequest createVehicleRequestHeader() {
        VehicleRequest vr = new VehicleRequest();
        vr.URL = getApiUrl();
        vr.Username = getApiUserName();
        vr.Password = decryptedPassword;
        vr.Dealer = getDealerCode();
        vr.VehicleId = getVehId();
        return vr;
    }

    public BookingMediaRequest createBookingMediaRequestHeader() {
        BookingMediaRequest bookingMedia = new BookingMediaRequest();
        bookingMedia.URL = getApiUrl();
        bookingMedia.Username = getApiUserName();
        bookingMedia.Password = decryptedPassword;
        bookingMedia.Sitename = getSiteName();
        bookingMedia.MediaKey = getMediaSecurityKey();
        // Uses the current unique booking id from putCurrentBookingIDs. Inspection and item ids
        // stay zero, as this builder reads no stored inspection ids.
        bookingMedia.UniqueBookingId = getCurrentUniqueBookingID();
        bookingMedia.InspectionId = 0;
        bookingMedia.ItemId = 0;

        return bookingMedia;
    }

    public BookingRequest createBookingRequestHeader() {
        BookingRequest booking = new BookingRequest();
        booking.URL = getApiUrl();
        booking.Username = getApiUserName();
        booking.Password = decryptedPassword;
        booking.Dealer = getDealerCode();
        booking.BookingId = getCurrentUniqueBookingID();
        return booking;
    }

    public editWriteupRequest createSaveWriteupRequestHeader() {
        // A new WriteUpDetail is built on each call, so values from one request never carry over
        // to the next.
        editWriteupRequest editWriteupRequest = new editWriteupRequest();
        editWriteupRequest.APIHeader = createApiHeader();
        editWriteupRequest.WriteUpDetail = new WriteUpDetail();
        editWriteupRequest.WriteUpDetail.Booking = getBookingId();
        editWriteupRequest.WriteUpDetail.DealerId = getDealerCode();
        editWriteupRequest.WriteUpDetail.Id = getWriteupId();
        editWriteupRequest.WriteUpDetail.LineNo = getLabLine();
        // The clocking flag comes from the stored IsClockingLog value; createLabourDetailHeader
        // takes it as an argument instead.
        editWriteupRequest.WriteUpDetail.IsClockingLog = getIsClockingLog();
        return editWriteupRequest;
    }

    public UnmappedRequest createUnmappedRequest() {
        UnmappedRequest ur = new UnmappedRequest();
        ur.URL = getApiUrl();
        ur.Username = getApiUserName();
        ur.Password = decryptedPassword;
        ur.InspectionId = getInspectionId();
        ur.SubSectionType = getISSubSectionType();
        return ur;
    }

    public InspectionSummaryRequest createInspectionSummaryRequestHeader() {
        InspectionSummaryRequest isr = new InspectionSummaryRequest();
        isr.URL = getApiUrl();
        isr.Username = getApiUserName();
        isr.Password = decryptedPassword;
        isr.Dealer = getDealerCode();
        // Booking comes from "currentBookingId" and RegNo from "RegNo", so putCurrentBookingIDs
        // and putRegNo must run first.
        isr.Booking = getCurrentBookingId();
        isr.RegNo = getRegNo();
        return isr;
    }

    public InspectionItemRequest createInspectionItemRequest() {
        InspectionItemRequest iir = new InspectionItemRequest();
        iir.URL = getApiUrl();
        iir.Username = getApiUserName();
        iir.Password = decryptedPassword;
        // Sends all four stored inspection ids. putInspectionIDs writes the last three in one
        // apply, which keeps them matched.
        iir.InspectionId = getInspectionId();
        iir.SectionId = getISSectionID();
        iir.SubSectionId = getISSubSectionID();
        iir.ItemId = getISItemID();
        return iir;
    }

    /**
     * Reads the same InspectionId and ISItem keys as createInspectionItemRequest, so
     * putInspectionId and putInspectionIDs or putISItemID must run first.
     */
    public DeleteInspectionItemRequest deleteInspectionItemRequest() {
        DeleteInspectionItemRequest dir = new DeleteInspectionItemRequest();
        dir.APIHeader = createApiHeader();
        dir.DeleteInspectionItem = new DeleteInspectionItem();
        dir.DeleteInspectionItem.InspectionId = getInspectionId();
        dir.DeleteInspectionItem.ItemId = getISItemID();
        return dir;
    }

    public LabourLineDetailRequest createLabourDetailHeader(Boolean clockingLog) {
        LabourLineDetailRequest lldr = new LabourLineDetailRequest();
        lldr.URL = getApiUrl();
        lldr.Username = getApiUserName();
        lldr.Password = decryptedPassword;
        lldr.Dealer = getDealerCode();
        lldr.Booking = getBookingId();
        lldr.LineNo = getLabLine();
        // Taken from the argument; the stored IsClockingLog value is not read here.
        lldr.ClockingLog = clockingLog;
        return lldr;
    }

    public InspectionHeaderRequest createInspectionHeader() {
        InspectionHeaderRequest ihr = new InspectionHeaderRequest();
        ihr.URL = getApiUrl();
        ihr.Username = getApiUserName();
        ihr.Password = decryptedPassword;
        ihr.Dealer = getDealerCode();
        ihr.InspectionId = getInspectionId();
        return ihr;
    }

    public OCWVehicleStatusRequest createOCWVehicleStatusRequest() {
        OCWVehicleStatusRequest ocwvsr = new OCWVehicleStatusRequest();
        ocwvsr.URL = getApiUrl();
        ocwvsr.Username = getApiUserName();
        ocwvsr.Password = decryptedPassword;
        // Carries only the URL and credentials; no dealer, booking or inspection id is read.
        return ocwvsr;
    }

    public OCWLandingPageUrlRequest createOCWLandingPageUrlRequest() {
        OCWLandingPageUrlRequest ocwlpurlr = new OCWLandingPageUrlRequest();
        ocwlpurlr.URL = getApiUrl();
        ocwlpurlr.Username = getApiUserName();
        ocwlpurlr.Password = decryptedPassword;
        return ocwlpurlr;
    }

    public ChecklistRequest createChecklistHeader() {
        ChecklistRequest cr = new ChecklistRequest();
        cr.URL = getApiUrl();
        cr.Username = getApiUserName();
        cr.Password = decryptedPassword;
        // Checklist builders use "UniqueBookingId" from putUniqueBookingID, not the current
        // booking keys.
        cr.UniqueBookingId = getUniqueBookingID();
        return cr;
    }

    public ChecklistItemRequest createChecklistItemHeader() {
        ChecklistItemRequest ci = new ChecklistItemRequest();
        ci.URL = getApiUrl();
        ci.Username = getApiUserName();
        ci.Password = decryptedPassword;
        ci.UniqueBookingId = getUniqueBookingID();
        // CheckId comes from putChecklistCheckID and defaults to 0 when none was stored.
        ci.CheckId = getChecklistCheckID();
        return ci;
    }

    public InspectionDamageRequest createInspectionDamageRequest() {
        InspectionDamageRequest idr = new InspectionDamageRequest();
        idr.APIHeader = createApiHeader();
        idr.Dealer = getDealerCode();
        idr.InspectionId = getInspectionId();
        return idr;
    }

    /// <summary>
    /// Stores the user name and the encrypted password in the settings
    /// </summary>
    /// <param name="username"></param>
    /// <param name="password"></param>
    public void putUserNameAndPassword(String username, String password)
            throws Exception {
        // Encryption runs first. If it throws, the exception propagates before anything is
        // written, and the cached password is left unchanged.
        String encryptedPassword = new Utilities().encrypt(password);
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("API_Username", username);
        editor.putString("API_Password", encryptedPassword);

        editor.apply();

        // Keeps the cache matched to the stored encrypted value, so later builders send the new
        // password without decrypting it.
        decryptedPassword = password;
    }

    public void putNewPassword(String newPassword)
            throws Exception {
        String encryptedPassword = new Utilities().encrypt(newPassword);
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // Only the password changes; the stored username stays as it was.
        editor.putString("API_Password", encryptedPassword);

        editor.apply();

        decryptedPassword = newPassword;
    }

    /// <summary>
    /// Store APIUrl, Device Name, Server Name and whether to skip the settings
    /// </summary>
    /// <param name="url"></param>
    /// <param name="deviceName"></param>
    public void putSettings(String url, String deviceName, String serverName, boolean skipSettings)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        // The URL is stored as given. The http:-to-https: rewrite runs only in the constructor,
        // and this store is constructed once per process.
        editor.putString("API_URL", url);
        editor.putString("Device_Name", deviceName);
        editor.putString("Server_Name", serverName);
        editor.putBoolean("SkipSettings", skipSettings);

        editor.apply();
    }

    /// <summary>
    /// Gets the media base url (from the settings) for uploading files
    /// </summary>
    /// <returns>Media base url (http://????), with empty string if there isn't one</returns>
    public String getMediaBaseURL()
    {
        // When debugging is set, returns the fixed debugging URL field in place of the stored
        // value.
        if (!debugging)
            return settings.getString("MediaBaseURL", "");
        else
            return debuggingMediaServiceUrl;
    }

    public String getMediaUploadURL()
    {
        String baseUrl = getMediaBaseURL();
        // An empty base stays empty, so callers can tell that no media service is set. Otherwise a
        // slash is added only when missing: bases ending "media" and "media/" both become
        // ".../media/Service1.svc/stream/Upload".
        if (!baseUrl.equals("")) {
            if (!baseUrl.endsWith("/"))
                baseUrl += "/";
            baseUrl += "Service1.svc/stream/Upload";
        }
        return baseUrl;
    }

    /// <summary>
    /// Stores the media base url used for uploading files
    /// </summary>
    /// <param name="mediaBaseURL">Media base url</param>
    public void putMediaBaseURL(String mediaBaseURL)
    {
        SharedPreferences.Editor editor;
        editor = settings.edit();

        editor.putString("MediaBaseURL", mediaBaseURL);

        editor.apply();
    }

    /// <summary>
    /// Points the settings at the dealer's cloud server, writes the configuration file and
    /// shows a pop-up that returns the user to the main screen
    /// </summary>
    /// <param name="dealerId">Cloud ID of the dealer</param>
    public void SwitchToCloud(String dealerId)
    {
        // Declare a variable as final so that it can be referenced from within the runnable below.
        final Activity activity = MyApplication.getActivity();

        // put the cloud address to the settings
        String cloudAddress = dealerId + "." + APIClient.cloudDomain;
        // The cloud address is dealerId, a dot, then APIClient.cloudDomain. The device name is
        // read before putSettings runs; putSettings stores the same name, so the file gets it
        // unchanged.
        String oldDeviceName = getDeviceName();

        // Points API_URL at the URL generated for the cloud address, records that address as the
        // server name and sets SkipSettings to true in one apply.
        putSettings(APIClient.GenerateApiUrl(cloudAddress), getDeviceName(), cloudAddress, true);

        // create the pop-up to return the message to the customer.
        writeConfigurationsValues(oldDeviceName, cloudAddress);
        // Declared final so the click listener and the runnable below can refer to it.
        final AlertDialog.Builder alertRecoveryDialog =
                new AlertDialog.Builder(activity);
        alertRecoveryDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertRecoveryDialog.setTitle(R.string.migrated_to_cloud_title);
        alertRecoveryDialog.setMessage(R.string.migrated_to_cloud_message);

        // Setting OK Button
        alertRecoveryDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // return to the main screen so they can log on.
                        Intent intent = new Intent(activity, Main.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Main
                        // in the task, so the user lands on Main to log in against the new server.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);

                    }
                });

        // Showing the dialog goes through runOnUiThread because Android views may only be touched
        // on the main thread; the settings writes above can run on any thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                alertRecoveryDialog.create().show();
            }
        });
    }

    /**
     * Writes the "device_name" and "server_name" keys that getConfigurationValue looks up.
     * createNewFile does nothing when the file exists, and FileOutputStream truncates it, so each
     * call replaces the whole file. Returns false on any IOException. A null name throws
     * NullPointerException from Properties.setProperty, which is not caught here.
     */
    public boolean writeConfigurationsValues(String deviceName, String serverName){
        File file = new File(FILE_PATH);
        try{
            file.createNewFile();
            try(final OutputStream outputStream = new FileOutputStream(FILE_PATH)){
                final Properties properties = new Properties();
                properties.setProperty("device_name",deviceName);
                properties.setProperty("server_name", serverName);
                properties.store(outputStream, null);
            }
            return true;
        } catch (IOException exception){
            return false;
        }
    }

    /**
     * Returns "" when the file is missing or unreadable, since FileNotFoundException is an
     * IOException. Returns null when the file loads but lacks the key, so callers must handle both
     * results.
     */
    public String getConfigurationValue(String key){
        try(InputStream inputStream = new FileInputStream(FILE_PATH)){
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty(key);
        }catch (IOException exception){
            return "";
        }

    }

    /**
     * An empty stored password returns "" without calling decrypt. Any exception from decryption
     * also yields "", so construction never fails on a bad stored value, and the builders then
     * send an empty password.
     */
    private String decryptPassword(String encryptedPassword) {
        String ret = "";
        if (!encryptedPassword.equals("")) {
            try {
                ret = new Utilities().decrypt(encryptedPassword);
            } catch (Exception ex) {
                // an undecryptable password is treated as empty
            }
        }
        return ret;
    }
}
