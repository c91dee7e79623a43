/*
 * Sends the app's requests to a JSON web API and hands the answers back to the screens that asked
 * for them. Most nested classes are AsyncTasks: each takes a request object that either is an
 * APIHeader or carries one, builds a method path from its fields, runs the call on a worker thread
 * through ApiRequest, and passes the parsed APIResponseResult to its listener on the main thread.
 * ApiRequest is the single point where an APIHeader becomes an OkHttp call: it adds credential
 * headers, sends a JSON POST when a body is given and a GET otherwise, and returns the status,
 * reason phrase and body text. Results reach the listener only while ActivityStateTracker reports
 * the named screen as running. ApiRequest reads the static GlobalSettings, so SetContext must be
 * called before any request goes to the cloud domain or meets a forced cloud switch.
 */
package uk.co.wellelor.aftersalesv2.API;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Listeners.AddLabourListener;
import uk.co.wellelor.aftersalesv2.Listeners.AllocatedBookingsListener;
import uk.co.wellelor.aftersalesv2.Listeners.BookingDetailListeners;
import uk.co.wellelor.aftersalesv2.Listeners.BookingMediaListener;
import uk.co.wellelor.aftersalesv2.Listeners.BookingSearchListener;
import uk.co.wellelor.aftersalesv2.Listeners.BookingStatusListener;
import uk.co.wellelor.aftersalesv2.Listeners.ChecklistItemListeners;
import uk.co.wellelor.aftersalesv2.Listeners.ChecklistListener;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingListeners;
import uk.co.wellelor.aftersalesv2.Listeners.ClockingSearchListener;
import uk.co.wellelor.aftersalesv2.Listeners.EditWriteupListener;
import uk.co.wellelor.aftersalesv2.Listeners.ForgotAgentActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.ForgotPasswordActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionDamageListener;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionDetailsListener;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionItemListeners;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionListeners;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionSummaryListener;
import uk.co.wellelor.aftersalesv2.Listeners.LabourDetailListener;
import uk.co.wellelor.aftersalesv2.Listeners.LoginActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.MessageActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.NewPasswordListeners;
import uk.co.wellelor.aftersalesv2.Listeners.NotesListener;
import uk.co.wellelor.aftersalesv2.Listeners.OCWLandingPageUrlListener;
import uk.co.wellelor.aftersalesv2.Listeners.OCWVehicleStatusListener;
import uk.co.wellelor.aftersalesv2.Listeners.SelectDealerActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.SettingsActivityListeners;
import uk.co.wellelor.aftersalesv2.Listeners.SwitchLineListeners;
import uk.co.wellelor.aftersalesv2.Listeners.TechAccountListener;
import uk.co.wellelor.aftersalesv2.Listeners.TechStatusListeners;
import uk.co.wellelor.aftersalesv2.Listeners.UnmappedListener;
import uk.co.wellelor.aftersalesv2.Listeners.VehicleHistoryListener;
import uk.co.wellelor.aftersalesv2.Listeners.WriteupListener;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;
import uk.co.wellelor.aftersalesv2.Model.BookingMedia;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;
import uk.co.wellelor.aftersalesv2.Model.Checklist;
import uk.co.wellelor.aftersalesv2.Model.ChecklistDetails;
import uk.co.wellelor.aftersalesv2.Model.ClockingData;
import uk.co.wellelor.aftersalesv2.Model.ClockingDetails;
import uk.co.wellelor.aftersalesv2.Model.DealerData;
import uk.co.wellelor.aftersalesv2.Model.InspectionDetail;
import uk.co.wellelor.aftersalesv2.Model.InspectionHeader;
import uk.co.wellelor.aftersalesv2.Model.InspectionItem;
import uk.co.wellelor.aftersalesv2.Model.InspectionSummary;
import uk.co.wellelor.aftersalesv2.Model.InspectionVehicleDamage;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;
import uk.co.wellelor.aftersalesv2.Model.NonProductiveType;
import uk.co.wellelor.aftersalesv2.Model.NoteItem;
import uk.co.wellelor.aftersalesv2.Model.OCWVehicleStatus;
import uk.co.wellelor.aftersalesv2.Model.PasswordRules;
import uk.co.wellelor.aftersalesv2.Model.ServiceHistory;
import uk.co.wellelor.aftersalesv2.Model.SwitchLineData;
import uk.co.wellelor.aftersalesv2.Model.UnmappedData;
import uk.co.wellelor.aftersalesv2.Model.UserAccount;
import uk.co.wellelor.aftersalesv2.Model.Vehicle;
import uk.co.wellelor.aftersalesv2.Model.VersionDetails;
import uk.co.wellelor.aftersalesv2.Model.WriteUpDetail;
import uk.co.wellelor.aftersalesv2.MyApplication;

/**
 * Holds only static state. Every task is a non-static inner class, so a caller needs an enclosing
 * instance, for example new APIClient().new getDealers(). The caller then calls
 * setOnResultsListener and only after that execute. Each task is an AsyncTask and can be executed
 * only once, so a repeat call needs a new task object.
 */
public class APIClient {

    /**
     * Public log tag. It is also passed to ActivityStateTracker.getInstance when the shared
     * tracker below is created.
     */
    public static final String TAG = "APIClient";

    /**
     * Null until SetContext runs. ApiRequest reads it for the device UID on cloud URLs and to
     * apply a forced cloud switch, so both of those paths depend on SetContext having been called
     * first.
     */
    private static GlobalSettings settings;

    /**
     * Compared against the lower-cased request URL. This value must therefore stay lower case
     * itself, or the X-API-KEY header is never added to cloud requests.
     */
    public static final String cloudDomain = "cloud-services.example";

    /**
     * Gson instances are thread-safe. This one instance serves all background tasks at once, both
     * to serialise request bodies and to parse response bodies.
     */
    public static final Gson gson = new Gson();

    /**
     * Each onPostExecute asks this tracker whether a screen, named by a literal string, is
     * running. If it is not, the result is dropped and the listener is never called. A screen that
     * closes before its request finishes therefore gets no callback.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    /**
     * Replaces the shared settings for all later requests, including tasks already queued, because
     * ApiRequest reads the static field at the moment it builds each call.
     */
    public static void SetContext(Context context){
        settings = GlobalSettings.getInstance(context);
    }

    //region Public methods

    public static String GenerateApiUrl(String domain){
        // The result is the domain between the https scheme and the /gemini/api/ path. ApiRequest
        // appends the method name directly after the trailing slash, so a method such as
        // GetDealers becomes the last path segment. Without that slash the method would merge into
        // the api segment.
        return "https://" + domain + "/gemini/api/";
    }

    /**
     * Runs synchronously on the calling thread, unlike the nested tasks. Android forbids network
     * calls on the main thread, so this method must be called from a background thread. It posts
     * the two ids as JSON to SetInspectionMediaFlags and returns the parsed result. A bad status
     * or a failure is returned as an error result instead of being thrown.
     */
    public APIResponseResult<Object> SetInspectionMediaFlags(APIHeader header, int inspectionId, int itemId){
        // Gson writes the fields under their own names. For inspectionId 42 and itemId 7 the body
        // is {"InspectionId":42,"ItemId":7}.
        InspectionMediaFlagsRequest request = new InspectionMediaFlagsRequest(inspectionId, itemId);
        try{
            // Passing a body makes ApiRequest send a POST. The response comes back whatever its
            // status; only I/O failures surface as ApiRequestException.
            ApiRequestResponse response = new ApiRequest().getResponse(header, "SetInspectionMediaFlags", request);

            // The body is not parsed on failure, so an error page never reaches Gson. For example,
            // a 500 response with reason Internal Server Error becomes an error result with code
            // "500", that reason and null data.
            if(response.StatusCode != 200)
                return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

            // The anonymous TypeToken subclass keeps the generic argument that erasure would
            // otherwise drop. With Object as the argument, Gson fills the data with its own maps,
            // lists, strings, numbers or booleans.
            Type customObjectType = new TypeToken<APIResponseResult<Object>>(){}.getType();
            return gson.fromJson(response.Body, customObjectType);
        } catch (JsonSyntaxException e) {
            // Raised by Gson when a 200 body does not fit the target type. The parser's message
            // follows the prefix so the caller can see what failed.
            return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
        } catch (ApiRequestException e) {
            // Covers connection and body-read failures, which ApiRequest rewraps from IOException.
            return new APIResponseResult<>("Error - " + e.getMessage(), null);
        }
    }

    //endregion

    //region Nested Classes

    private class InspectionMediaFlagsRequest{
        /**
         * The field name is the JSON key, so renaming it changes what the server receives.
         */
        int InspectionId;

        /**
         * Sent under the key ItemId, for the same reason as the field above.
         */
        int ItemId;

        /**
         * Copies the ids as given. No range check is made, so zero or negative ids are sent
         * unchanged.
         */
        InspectionMediaFlagsRequest(int inspectionId, int itemId){
            InspectionId = inspectionId;
            ItemId = itemId;
        }
    }

    /**
     * Posts the TechStatus payload to UpdateTechNonProductiveStatus, using the request's separate
     * APIHeader for URL and credentials. The String result goes to ReceiveUpdateTechStatus while
     * ChangeTechStatusActivity is running. getNonProductiveTypes reports to the same screen
     * through the same listener type.
     */
    public class updateTechStatus extends AsyncTask<UpdateTechStatusRequest, Void, APIResponseResult<String>> {

        /**
         * Set through setOnResultsListener before execute. onPostExecute calls it directly once
         * the screen check passes, so it must be set before the task finishes.
         */
        TechStatusListeners listener;

        public void setOnResultsListener(TechStatusListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(UpdateTechStatusRequest... params) {
            try{
                // The payload becomes the POST body and the header supplies the URL and
                // credentials. This is why the request type keeps the two as separate fields.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "UpdateTechNonProductiveStatus", params[0].TechStatus);

                // StatusCodes.http_ok parses to 200. As elsewhere, any other status, including
                // other 2xx codes, becomes an error result carrying the code and reason phrase.
                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                // The TypeToken fixes the data type to String, so a JSON object in the data
                // position fails to parse and is returned as an unexpected-response result.
                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            // onPostExecute runs on the main thread, so the listener may update views. If
            // ChangeTechStatusActivity is not running at that moment, the result is discarded.
            if(mActivityState.isRunning("ChangeTechStatusActivity"))
                listener.ReceiveUpdateTechStatus(result);
        }
    }

    /**
     * Posts BookingStatusUpdate to UpdateBookingStatus and expects Boolean data.
     * ChangeStatusActivity receives it through ReceiveUpdateBookingStatus. getBookingStatuses
     * fills the same listener type with the list of statuses.
     */
    public class updateBookingStatus extends AsyncTask<UpdateBookingRequest, Void, APIResponseResult<Boolean>> {

        BookingStatusListener listener;

        public void setOnResultsListener(BookingStatusListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(UpdateBookingRequest... params) {
            try{
                // The request object carries the header and the body in separate fields. Only the
                // body is serialised, so header credentials never appear in the JSON.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "UpdateBookingStatus", params[0].BookingStatusUpdate);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            // Gated on the same screen name as getBookingStatuses, so both results arrive only
            // while ChangeStatusActivity is running.
            if(mActivityState.isRunning("ChangeStatusActivity"))
                listener.ReceiveUpdateBookingStatus(result);
        }
    }

    /**
     * Sends no body, so ApiRequest issues a GET to StartWork/<Dealer>. The UserRequest itself is
     * passed where an APIHeader is expected, so its URL and credentials drive the call. For Dealer
     * D1 the path is StartWork/D1.
     */
    public class sendStartWork extends AsyncTask<UserRequest, Void, APIResponseResult<String>> {

        TechAccountListener listener;

        public void setOnResultsListener(TechAccountListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(UserRequest... params) {
            try{
                // Dealer is appended as it stands, with no space replacement, unlike the vehicle,
                // registration and login paths below.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "StartWork/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            // sendFinishWork and getUserAccount also check TechnicianAccountActivity. All three
            // share TechAccountListener, and each calls its own Receive method.
            if(mActivityState.isRunning("TechnicianAccountActivity"))
                listener.ReceiveSendStartWork(result);
        }
    }

    /**
     * Matches sendStartWork except for the FinishWork/<Dealer> path and the ReceiveSendFinishWork
     * callback. For Dealer D1 the GET goes to FinishWork/D1, and the String data is passed on
     * unchanged.
     */
    public class sendFinishWork extends AsyncTask<UserRequest, Void, APIResponseResult<String>> {

        TechAccountListener listener;

        public void setOnResultsListener(TechAccountListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(UserRequest... params) {
            try{
                // A GET, because no body is passed. The dealer code is the only variable part of
                // the path.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "FinishWork/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("TechnicianAccountActivity"))
                listener.ReceiveSendFinishWork(result);
        }
    }

    /**
     * Posts MileageHeader to SaveMileage. Although the payload is mileage, the Boolean result goes
     * to ChecklistListener.ReceiveSaveChecklist while ChecklistActivity is running, the same
     * listener type getChecklist uses.
     */
    public class saveMileage extends AsyncTask<SaveMileageRequest, Void, APIResponseResult<Boolean>> {

        ChecklistListener listener;

        public void setOnResultsListener(ChecklistListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(SaveMileageRequest... params) {
            try{
                // Mileage goes in the body, so nothing in the path varies and the server relies on
                // the payload alone.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveMileage", params[0].MileageHeader);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("ChecklistActivity"))
                listener.ReceiveSaveChecklist(result);
        }
    }

    /**
     * Posts LabourLine to SaveLabourLine and reports a Boolean to ReceiveAddLabour on
     * AddLabourActivity. getAddLabourData feeds the same listener type with LabourHeader[] data
     * through ReceiveAddLabourData.
     */
    public class saveLabourLine extends AsyncTask<SaveLabourLineRequest, Void, APIResponseResult<Boolean>> {

        AddLabourListener listener;

        public void setOnResultsListener(AddLabourListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(SaveLabourLineRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveLabourLine", params[0].LabourLine);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("AddLabourActivity"))
                listener.ReceiveAddLabour(result);
        }
    }

    /**
     * Posts InspectionItem to the bare InspectionItem path. getInspectionItem sends a GET to the
     * same base path with four ids appended, so whether a body is present is what separates a save
     * from a read. The String result goes to ReceiveSaveInspectionItem.
     */
    public class saveInspectionItem extends AsyncTask<SaveInspectionItemRequest, Void, APIResponseResult<String>> {

        InspectionItemListeners listener;

        public void setOnResultsListener(InspectionItemListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(SaveInspectionItemRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "InspectionItem", params[0].InspectionItem);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            // Either the item screen or the tyre screen may own the listener, so both names pass
            // the check. The listener is still called only once, because this task holds a single
            // listener.
            if(mActivityState.isRunning("InspectionItemActivity") || mActivityState.isRunning("InspectionTyreActivity"))
                listener.ReceiveSaveInspectionItem(result);
        }
    }

    /**
     * Posts InspectionHeader to SaveInspectionHeader and reports a Boolean to
     * ReceiveSaveInspectionHeader. getInspectionHeader reads the header back, and both report to
     * InspectionListeners on InspectionActivity.
     */
    public class saveInspectionHeader extends AsyncTask<SaveInspectionHeaderRequest, Void, APIResponseResult<Boolean>> {

        InspectionListeners listener;

        public void setOnResultsListener(InspectionListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(SaveInspectionHeaderRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveInspectionHeader", params[0].InspectionHeader);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("InspectionActivity"))
                listener.ReceiveSaveInspectionHeader(result);
        }
    }

    /**
     * Posts GreenItem to SaveGreenItems/<InspectionId>, so the id travels in the path and the
     * payload in the body. An InspectionId of 15 gives SaveGreenItems/15. The data comes back as
     * an Integer, unlike the Boolean of the other save calls.
     */
    public class saveGreenItems extends AsyncTask<SaveGreenItemsRequest, Void, APIResponseResult<Integer>> {

        InspectionDetailsListener listener;

        public void setOnResultsListener(InspectionDetailsListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Integer> doInBackground(SaveGreenItemsRequest... params) {
            try{
                // The id is appended as text by string concatenation, so a numeric id needs no
                // conversion and a null one would appear as the word null.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveGreenItems/" + params[0].InspectionId, params[0].GreenItem);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Integer>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Integer> result) {
            if(mActivityState.isRunning("InspectionDetailsActivity"))
                listener.ReceiveSaveGreenItems(result);
        }
    }

    /**
     * Posts ChecklistDetailHeader to SaveChecklistDetail and passes the Boolean result to
     * ReceiveSaveChecklistItem on ChecklistItemActivity. getChecklistItem loads that screen's data
     * through the same listener type.
     */
    public class saveChecklistDetail extends AsyncTask<SaveChecklistDetailRequest, Void, APIResponseResult<Boolean>> {

        ChecklistItemListeners listener;

        public void setOnResultsListener(ChecklistItemListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(SaveChecklistDetailRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveChecklistDetail", params[0].ChecklistDetailHeader);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("ChecklistItemActivity"))
                listener.ReceiveSaveChecklistItem(result);
        }
    }

    /**
     * Posts NewPassword to ResetPassword with the header's credentials. getPasswordRules reports
     * to the same NewPasswordListeners on NewPasswordActivity. The Boolean data is filled only
     * from a 200 response; any other status leaves it null.
     */
    public class resetPassword extends AsyncTask<ResetPasswordHeader, Void, APIResponseResult<Boolean>> {

        NewPasswordListeners listener;

        public void setOnResultsListener(NewPasswordListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(ResetPasswordHeader... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "ResetPassword", params[0].NewPassword);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("NewPasswordActivity"))
                listener.ReceiveResetPassword(result);
        }
    }

    /**
     * Unlike the other tasks, each failure path here returns a new MediaConfiguredResponse instead
     * of null data. A single catch of Exception handles parse errors, I/O failures and runtime
     * exceptions alike, and keeps the raw message with no prefix.
     */
    public class isMediaConfigured extends AsyncTask<APIHeader, Void, APIResponseResult<MediaConfiguredResponse>> {

        SettingsActivityListeners listener;

        public void setOnResultsListener(SettingsActivityListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<MediaConfiguredResponse> doInBackground(APIHeader... params) {
            try{
                // A GET to IsMediaConfigured using only the header's URL and credentials.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "IsMediaConfigured");

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, new MediaConfiguredResponse());

                Type customObjectType = new TypeToken<APIResponseResult<MediaConfiguredResponse>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (Exception e) {
                // Catching Exception also turns runtime exceptions into a result. On every error
                // the listener therefore receives a default object, never a thrown exception.
                return new APIResponseResult<>(e.getMessage(), new MediaConfiguredResponse());
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<MediaConfiguredResponse> result) {
            if(mActivityState.isRunning("SettingsActivity"))
                listener.ReceiveIsMediaConfigured(result);
        }
    }

    /**
     * Reads write-up details for one labour line with a GET whose last segment is a flag. The
     * array goes to ReceiveWriteups while WriteUpsActivity is running. getLabourLineDetail uses
     * the same request type but omits the flag segment.
     */
    public class getWriteups extends AsyncTask<LabourLineDetailRequest, Void, APIResponseResult<WriteUpDetail[]>> {

        WriteupListener listener;

        public void setOnResultsListener(WriteupListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<WriteUpDetail[]> doInBackground(LabourLineDetailRequest... params) {
            try{
                // The boolean ClockingLog becomes 1 or 0. For Dealer D1, Booking 1001, LineNo 3
                // and ClockingLog false the path is LabourLineWriteupDetail/D1/1001/3/0.
                String url = "LabourLineWriteupDetail/" + params[0].Dealer + "/" + params[0].Booking + "/" + params[0].LineNo + "/"
                        + (params[0].ClockingLog ? 1 : 0);
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<WriteUpDetail[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<WriteUpDetail[]> result) {
            // Only WriteUpsActivity is accepted. EditWriteUpsActivity gets its save result from
            // editWriteup instead.
            if(mActivityState.isRunning("WriteUpsActivity"))
                listener.ReceiveWriteups(result);
        }
    }

    /**
     * A GET to GetVersionDetails using only the header. The VersionDetails array is passed to
     * ReceiveLatestVersions while MessageActivity is running.
     */
    public class getVersionDetails extends AsyncTask<APIHeader, Void, APIResponseResult<VersionDetails[]>> {

        MessageActivityListeners listener;

        public void setOnResultsListener(MessageActivityListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<VersionDetails[]> doInBackground(APIHeader... params) {
            try{
                // No dealer or user segment is added, so the same path serves any account the
                // header authenticates.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetVersionDetails");

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<VersionDetails[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<VersionDetails[]> result) {
            if(mActivityState.isRunning("MessageActivity"))
                listener.ReceiveLatestVersions(result);
        }
    }

    /**
     * Builds GetVehicle/<Dealer>/<VehicleId> for a GET, and shares VehicleHistoryListener with
     * getServiceHistory. Both results arrive through one listener method with two parameters.
     */
    public class getVehicle extends AsyncTask<VehicleRequest, Void, APIResponseResult<Vehicle>> {

        VehicleHistoryListener listener;

        public void setOnResultsListener(VehicleHistoryListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Vehicle> doInBackground(VehicleRequest... params) {
            try{
                // Dealer and VehicleId are joined as text, so the spaces in both are handled by
                // the next step.
                String url = "GetVehicle/" + params[0].Dealer + "/" + params[0].VehicleId;
                // replaceAll treats the single space as a regular expression that matches only a
                // space, so every space becomes %20 and other characters stay as they are. A
                // VehicleId of AB12 CDE ends the path in AB12%20CDE.
                url = url.replaceAll(" ", "%20");

                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Vehicle>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Vehicle> result) {
            // This task fills the second argument with the vehicle and passes null for the first,
            // while getServiceHistory does the reverse. A listener can tell the two sources apart
            // by which argument is null.
            if(mActivityState.isRunning("VehicleHistoryActivity"))
                listener.ReceiveVehicleHistory(null, result);
        }
    }

    /**
     * A GET to GetUserAllocatedBookings/<Dealer> using the UserRequest's own credentials. The
     * BookingDetails array goes to ReceiveAllocatedBookings while AllocatedBookingsActivity is
     * running.
     */
    public class getUserAllocatedBookings extends AsyncTask<UserRequest, Void, APIResponseResult<BookingDetails[]>> {

        AllocatedBookingsListener listener;

        public void setOnResultsListener(AllocatedBookingsListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<BookingDetails[]> doInBackground(UserRequest... params) {
            try{
                // The same BookingDetails[] type is returned by getSearchBookings, but these
                // bookings come from the user's allocation and not from a search.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetUserAllocatedBookings/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<BookingDetails[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<BookingDetails[]> result) {
            if(mActivityState.isRunning("AllocatedBookingsActivity"))
                listener.ReceiveAllocatedBookings(result);
        }
    }

    /**
     * A GET to GetUserAccount/<Dealer>. The UserAccount result goes to ReceiveUserAccount on
     * TechnicianAccountActivity, alongside the start and finish work calls that share its listener
     * type.
     */
    public class getUserAccount extends AsyncTask<UserRequest, Void, APIResponseResult<UserAccount>> {

        TechAccountListener listener;

        public void setOnResultsListener(TechAccountListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<UserAccount> doInBackground(UserRequest... params) {
            try{
                // The dealer segment is the only variable part of the path; the header tells the
                // server which user is asking.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetUserAccount/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<UserAccount>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<UserAccount> result) {
            if(mActivityState.isRunning("TechnicianAccountActivity"))
                listener.ReceiveUserAccount(result);
        }
    }

    /**
     * A GET to InspectionUnmappedData/<InspectionId>/<SubSectionType>. MapData posts to the bare
     * InspectionUnmappedData path, so the path segments are what separate the read from the write.
     * For InspectionId 15 and SubSectionType 2 the path is InspectionUnmappedData/15/2.
     */
    public class getUnmappedData extends AsyncTask<UnmappedRequest, Void, APIResponseResult<UnmappedData>> {

        UnmappedListener listener;

        public void setOnResultsListener(UnmappedListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<UnmappedData> doInBackground(UnmappedRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "InspectionUnmappedData/" + params[0].InspectionId + "/" + params[0].SubSectionType);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<UnmappedData>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<UnmappedData> result) {
            // MapData checks the same screen name, so both results arrive only while
            // InspectionUnmappedActivity is running.
            if(mActivityState.isRunning("InspectionUnmappedActivity"))
                listener.ReceiveUnmappedData(result);
        }
    }

    /**
     * Reuses ChecklistRequest and reads only its UniqueBookingId. The path begins with a
     * lower-case getTechnicianNotes, unlike the other Get paths. The notes array goes to
     * ReceiveNotes while NotesActivity is running.
     */
    public class getTechnicianNotes extends AsyncTask<ChecklistRequest, Void, APIResponseResult<NoteItem[]>> {

        NotesListener listener;

        public void setOnResultsListener(NotesListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<NoteItem[]> doInBackground(ChecklistRequest... params) {
            try{
                // Path segments are matched by the server as sent, so the lower-case method name
                // must stay as it is.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "getTechnicianNotes/" + params[0].UniqueBookingId);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<NoteItem[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<NoteItem[]> result) {
            if(mActivityState.isRunning("NotesActivity"))
                listener.ReceiveNotes(result);
        }
    }

    /**
     * A GET to SwitchClockingLine/<Dealer> that loads SwitchLineData. The SwitchLine task posts to
     * the bare SwitchClockingLine path. This read is delivered only to SwitchLineActivity, while
     * the switch itself is also accepted on ClockChangeWorkActivity.
     */
    public class getSwitchLineData extends AsyncTask<UserRequest, Void, APIResponseResult<SwitchLineData>> {

        SwitchLineListeners listener;

        public void setOnResultsListener(SwitchLineListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<SwitchLineData> doInBackground(UserRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "SwitchClockingLine/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<SwitchLineData>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<SwitchLineData> result) {
            if(mActivityState.isRunning("SwitchLineActivity"))
                listener.ReceiveSwitchLineData(result);
        }
    }

    /**
     * A GET to GetServiceHistory/<Dealer>/<RegNo> with spaces turned into %20. A RegNo of AB12 CDE
     * gives AB12%20CDE. The history array fills the first argument of ReceiveVehicleHistory.
     */
    public class getServiceHistory extends AsyncTask<ServiceHistoryRequest, Void, APIResponseResult<ServiceHistory[]>> {

        VehicleHistoryListener listener;

        public void setOnResultsListener(VehicleHistoryListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<ServiceHistory[]> doInBackground(ServiceHistoryRequest... params) {
            try{
                String url = "GetServiceHistory/" + params[0].Dealer + "/" + params[0].RegNo;
                // The replacement runs over the whole path, so spaces in the dealer code are
                // converted too.
                url = url.replaceAll(" ", "%20");
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<ServiceHistory[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<ServiceHistory[]> result) {
            // null fills the vehicle slot, so a listener that expects both results must wait for
            // getVehicle to supply the other argument.
            if(mActivityState.isRunning("VehicleHistoryActivity"))
                listener.ReceiveVehicleHistory(result, null);
        }
    }

    /**
     * A GET to Bookings/<Dealer>/<SearchType>/<SearchValue>. For Dealer D1, SearchType 1 and
     * SearchValue 1001 the path is Bookings/D1/1/1001. The array goes to ReceiveBookings on
     * BookingSearchActivity.
     */
    public class getSearchBookings extends AsyncTask<SearchRequest, Void, APIResponseResult<BookingDetails[]>> {

        BookingSearchListener listener;

        public void setOnResultsListener(BookingSearchListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<BookingDetails[]> doInBackground(SearchRequest... params) {
            try{
                // SearchType and SearchValue are placed in the path as given, with no space
                // replacement here.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "Bookings/" + params[0].Dealer + "/" + params[0].SearchType + "/" + params[0].SearchValue);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<BookingDetails[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<BookingDetails[]> result) {
            if(mActivityState.isRunning("BookingSearchActivity"))
                listener.ReceiveBookings(result);
        }
    }

    /**
     * A GET to GetPasswordRules with only the header. The PasswordRules result goes to
     * ReceivePasswordRules on NewPasswordActivity, the same screen that receives the resetPassword
     * result.
     */
    public class getPasswordRules extends AsyncTask<APIHeader, Void, APIResponseResult<PasswordRules>> {

        NewPasswordListeners listener;

        public void setOnResultsListener(NewPasswordListeners listener) {
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<PasswordRules> doInBackground(APIHeader... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetPasswordRules");

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<PasswordRules>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<PasswordRules> result) {
            if(mActivityState.isRunning("NewPasswordActivity"))
                listener.ReceivePasswordRules(result);
        }
    }

    /**
     * A GET to GetOCWVehicleStatus/<BrandDealerId>/<Brand>/<Vin>, with an optional fifth segment.
     * The result is delivered while either ClockOnActivity or BookingDetailsActivity is running.
     */
    public class getOCWVehicleStatus extends AsyncTask<OCWVehicleStatusRequest, Void, APIResponseResult<OCWVehicleStatus>> {

        OCWVehicleStatusListener listener;

        public void setOnResultsListener(OCWVehicleStatusListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<OCWVehicleStatus> doInBackground(OCWVehicleStatusRequest... params) {
            try{
                // For BrandDealerId 12, Brand X and Vin V1 the path is
                // GetOCWVehicleStatus/12/X/V1. No space replacement is applied to these fields.
                String url = "GetOCWVehicleStatus/"
                        + params[0].BrandDealerId + "/"
                        + params[0].Brand + "/"
                        + params[0].Vin;

                // The Email segment is added only when the field is not null. An empty but
                // non-null Email still adds a slash, which leaves the path ending in an empty
                // segment.
                if(params[0].Email != null)
                    url += "/" + params[0].Email;

                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<OCWVehicleStatus>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<OCWVehicleStatus> result) {
            // Two screens can own this listener, so the result reaches whichever of them set it as
            // long as either one is running.
            if(mActivityState.isRunning("ClockOnActivity") || mActivityState.isRunning("BookingDetailsActivity")){
                listener.ReceiveOCWVehicleStatus(result);
            }
        }
    }

    /**
     * Uses the same path layout as getOCWVehicleStatus, including the optional Email segment, but
     * calls GetOCWLandingPageUrl. The result is typed as OCWLandingPageResponse.
     */
    public class getOCWLandingPageUrl extends AsyncTask<OCWLandingPageUrlRequest, Void, APIResponseResult<OCWLandingPageResponse>> {

        OCWLandingPageUrlListener listener;

        public void setOnResultsListener(OCWLandingPageUrlListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<OCWLandingPageResponse> doInBackground(OCWLandingPageUrlRequest... params) {
            try{
                // For BrandDealerId 12, Brand X and Vin V1 without an Email the path is
                // GetOCWLandingPageUrl/12/X/V1. With an Email it gains one more segment holding
                // it.
                String url = "GetOCWLandingPageUrl/"
                        + params[0].BrandDealerId + "/"
                        + params[0].Brand + "/"
                        + params[0].Vin;

                if(params[0].Email != null)
                    url += "/" + params[0].Email;

                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<OCWLandingPageResponse>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<OCWLandingPageResponse> result) {
            // Accepts the same two screens as getOCWVehicleStatus, so either screen can request
            // both calls and receive both answers.
            if(mActivityState.isRunning("ClockOnActivity") || mActivityState.isRunning("BookingDetailsActivity")){
                listener.ReceiveOCWLandingPageUrl(result);
            }
        }
    }

    /**
     * A GET to GetNonProductiveTypes/<Dealer>. The NonProductiveType array goes to
     * ReceiveNonProdTypes on ChangeTechStatusActivity, the screen that updateTechStatus also
     * reports to.
     */
    public class getNonProductiveTypes extends AsyncTask<UserRequest, Void, APIResponseResult<NonProductiveType[]>> {

        TechStatusListeners listener;

        public void setOnResultsListener(TechStatusListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<NonProductiveType[]> doInBackground(UserRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetNonProductiveTypes/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<NonProductiveType[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<NonProductiveType[]> result) {
            if(mActivityState.isRunning("ChangeTechStatusActivity"))
                listener.ReceiveNonProdTypes(result);
        }
    }

    /**
     * A GET to GetLabourLineDetail/<Dealer>/<Booking>/<LineNo>. It uses the same request type as
     * getWriteups but ignores ClockingLog. For D1, 1001 and 3 the path is
     * GetLabourLineDetail/D1/1001/3.
     */
    public class getLabourLineDetail extends AsyncTask<LabourLineDetailRequest, Void, APIResponseResult<LabourHeader>> {

        LabourDetailListener listener;

        public void setOnResultsListener(LabourDetailListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<LabourHeader> doInBackground(LabourLineDetailRequest... params) {
            try{
                String url = "GetLabourLineDetail/" + params[0].Dealer + "/" + params[0].Booking + "/" + params[0].LineNo;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<LabourHeader>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<LabourHeader> result) {
            // The LabourHeader result is delivered only while LabourActivity is running.
            if(mActivityState.isRunning("LabourActivity"))
                listener.ReceiveLabourLineDetail(result);
        }
    }

    /**
     * A GET to GetInspectionSummary/<Dealer>/<Booking>/<RegNo>. The InspectionSummary goes to
     * ReceiveInspectionSummary on InspectionSummaryActivity, which also receives
     * createInspection's result.
     */
    public class getInspectionSummary extends AsyncTask<InspectionSummaryRequest, Void, APIResponseResult<InspectionSummary>> {

        InspectionSummaryListener listener;

        public void setOnResultsListener(InspectionSummaryListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<InspectionSummary> doInBackground(InspectionSummaryRequest... params) {
            try{
                String url = "GetInspectionSummary/" + params[0].Dealer + "/" + params[0].Booking + "/" + params[0].RegNo;
                // Spaces anywhere in the path become %20. A RegNo of AB12 CDE arrives as
                // AB12%20CDE, so the server sees a single segment.
                url = url.replaceAll(" ", "%20");

                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<InspectionSummary>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<InspectionSummary> result) {
            if(mActivityState.isRunning("InspectionSummaryActivity"))
                listener.ReceiveInspectionSummary(result);
        }
    }

    /**
     * A GET to InspectionItem/<InspectionId>/<SectionId>/<SubSectionId>/<ItemId>. For 15, 2, 4 and
     * 9 the path is InspectionItem/15/2/4/9. The item goes to ReceiveInspectionItem on the item or
     * tyre screen.
     */
    public class getInspectionItem extends AsyncTask<InspectionItemRequest, Void, APIResponseResult<InspectionItem>> {

        InspectionItemListeners listener;

        public void setOnResultsListener(InspectionItemListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<InspectionItem> doInBackground(InspectionItemRequest... params) {
            try{
                // The ids are joined in a fixed order. Swapping two of them addresses a different
                // item without any error from this code.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0],
                        "InspectionItem/" + params[0].InspectionId + "/" + params[0].SectionId + "/" + params[0].SubSectionId + "/" + params[0].ItemId);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<InspectionItem>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<InspectionItem> result) {
            if(mActivityState.isRunning("InspectionItemActivity") || mActivityState.isRunning("InspectionTyreActivity"))
                listener.ReceiveInspectionItem(result);
        }
    }

    /**
     * A GET to GetInspectionHeader/<Dealer>/<InspectionId>. The header goes to
     * ReceiveInspectionHeader on InspectionActivity, whose edits go back through
     * saveInspectionHeader.
     */
    public class getInspectionHeader extends AsyncTask<InspectionHeaderRequest, Void, APIResponseResult<InspectionHeader>> {

        InspectionListeners listener;

        public void setOnResultsListener(InspectionListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<InspectionHeader> doInBackground(InspectionHeaderRequest... params) {
            try{
                String url = "GetInspectionHeader/" + params[0].Dealer + "/" + params[0].InspectionId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<InspectionHeader>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<InspectionHeader> result) {
            if(mActivityState.isRunning("InspectionActivity"))
                listener.ReceiveInspectionHeader(result);
        }
    }

    /**
     * Reads only InspectionId from the request and sends a GET to
     * GetInspectionDetail/<InspectionId>, with no dealer segment. The InspectionDetail goes to
     * ReceiveInspectionDetails on InspectionDetailsActivity, which saveGreenItems also reports to.
     */
    public class getInspectionDetails extends AsyncTask<InspectionHeaderRequest, Void, APIResponseResult<InspectionDetail>> {

        InspectionDetailsListener listener;

        public void setOnResultsListener(InspectionDetailsListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<InspectionDetail> doInBackground(InspectionHeaderRequest... params) {
            try{
                // The path method is the singular GetInspectionDetail, while the task and listener
                // method use the plural form.
                String url = "GetInspectionDetail/" + params[0].InspectionId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<InspectionDetail>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<InspectionDetail> result) {
            if(mActivityState.isRunning("InspectionDetailsActivity"))
                listener.ReceiveInspectionDetails(result);
        }
    }

    /**
     * A GET to GetInspectionVehicleDamage/<Dealer>/<InspectionId>/true. The last segment is the
     * fixed text true and is never taken from the request. The damage record goes to
     * ReceiveInspectionDamage on InspectionDamageActivity.
     */
    public class getInspectionDamage extends AsyncTask<InspectionHeaderRequest, Void, APIResponseResult<InspectionVehicleDamage>> {

        InspectionDamageListener listener;

        public void setOnResultsListener(InspectionDamageListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<InspectionVehicleDamage> doInBackground(InspectionHeaderRequest... params) {
            try{
                // For Dealer D1 and InspectionId 15 the path is
                // GetInspectionVehicleDamage/D1/15/true.
                String url = "GetInspectionVehicleDamage/" + params[0].Dealer + "/" + params[0].InspectionId + "/true";
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<InspectionVehicleDamage>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<InspectionVehicleDamage> result) {
            if(mActivityState.isRunning("InspectionDamageActivity"))
                listener.ReceiveInspectionDamage(result);
        }
    }

    /**
     * A GET to GetDealers using only the header. It returns the same DealerData type as authLogin,
     * and the result goes to ReceiveDealers on SelectDealerActivity.
     */
    public class getDealers extends AsyncTask<APIHeader, Void, APIResponseResult<DealerData>> {

        SelectDealerActivityListeners listener;

        public void setOnResultsListener(SelectDealerActivityListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<DealerData> doInBackground(APIHeader... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetDealers");

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<DealerData>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<DealerData> result) {
            if(mActivityState.isRunning("SelectDealerActivity"))
                listener.ReceiveDealers(result);
        }
    }

    /**
     * A GET to getClockings/<Dealer>/<DateIn>/<DateOut>/<NonProd>, with a lower-case method name.
     * Each field is turned into text by string concatenation, so the server receives whatever text
     * form the request fields produce. The array goes to ReceiveClockings on
     * ClockingSearchActivity.
     */
    public class getClockingSearch extends AsyncTask<ClockingSearchRequest, Void, APIResponseResult<ClockingDetails[]>> {

        ClockingSearchListener listener;

        public void setOnResultsListener(ClockingSearchListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<ClockingDetails[]> doInBackground(ClockingSearchRequest... params) {
            try{
                // No encoding is applied, so the date fields must already be in a form that is
                // valid inside a path segment.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "getClockings/" + params[0].Dealer + "/" + params[0].DateIn + "/"
                        + params[0].DateOut + "/" + params[0].NonProd);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<ClockingDetails[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<ClockingDetails[]> result) {
            if(mActivityState.isRunning("ClockingSearchActivity"))
                listener.ReceiveClockings(result);
        }
    }

    /**
     * A GET to GetClockingData/<Dealer>. The ClockingData result is delivered while any one of
     * three clocking screens is running, and all of them share ClockingListeners.
     */
    public class getClockingData extends AsyncTask<UserRequest, Void, APIResponseResult<ClockingData>> {

        ClockingListeners listener;

        public void setOnResultsListener(ClockingListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<ClockingData> doInBackground(UserRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetClockingData/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<ClockingData>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<ClockingData> result) {
            // clockOnJob and clockOffJob each check a single one of these screens, but this read
            // serves all three.
            if(mActivityState.isRunning("ClockOffActivity") || mActivityState.isRunning("ClockOnActivity")
                    || mActivityState.isRunning("ClockChangeWorkActivity"))
                listener.ReceiveClockingData(result);
        }
    }

    /**
     * A GET to GetChecklistDetail/<UniqueBookingId>/<CheckId>. The ChecklistDetails result goes to
     * ReceiveChecklistOutcomes on ChecklistItemActivity, and saveChecklistDetail returns changes
     * to the same screen.
     */
    public class getChecklistItem extends AsyncTask<ChecklistItemRequest, Void, APIResponseResult<ChecklistDetails>> {

        ChecklistItemListeners listener;

        public void setOnResultsListener(ChecklistItemListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<ChecklistDetails> doInBackground(ChecklistItemRequest... params) {
            try{
                String url = "GetChecklistDetail/" + params[0].UniqueBookingId + "/" + params[0].CheckId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<ChecklistDetails>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<ChecklistDetails> result) {
            if(mActivityState.isRunning("ChecklistItemActivity"))
                listener.ReceiveChecklistOutcomes(result);
        }
    }

    /**
     * A GET to GetChecklist/<UniqueBookingId>. The Checklist result goes to ReceiveChecklist on
     * ChecklistActivity, which also receives the saveMileage result.
     */
    public class getChecklist extends AsyncTask<ChecklistRequest, Void, APIResponseResult<Checklist>> {

        ChecklistListener listener;

        public void setOnResultsListener(ChecklistListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Checklist> doInBackground(ChecklistRequest... params) {
            try{
                String url = "GetChecklist/" + params[0].UniqueBookingId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Checklist>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Checklist> result) {
            if(mActivityState.isRunning("ChecklistActivity"))
                listener.ReceiveChecklist(result);
        }
    }

    /**
     * A GET to GetBookingStatusList/<Dealer>/<BookingId>. The BookingStatus array goes to
     * ReceiveBookingStatuses on ChangeStatusActivity before any updateBookingStatus call.
     */
    public class getBookingStatuses extends AsyncTask<BookingRequest, Void, APIResponseResult<BookingStatus[]>> {

        BookingStatusListener listener;

        public void setOnResultsListener(BookingStatusListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<BookingStatus[]> doInBackground(BookingRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetBookingStatusList/" + params[0].Dealer + "/" + params[0].BookingId);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<BookingStatus[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<BookingStatus[]> result) {
            if(mActivityState.isRunning("ChangeStatusActivity"))
                listener.ReceiveBookingStatuses(result);
        }
    }

    /**
     * A GET to GetBookingMediaFiles/<UniqueBookingId>/<InspectionId>/<ItemId>. For a booking id
     * B1, inspection 15 and item 9 the path is GetBookingMediaFiles/B1/15/9. The array goes to
     * ReceiveBookingMedia on BookingMediaActivity.
     */
    public class getBookingMediaFiles extends AsyncTask<BookingMediaRequest, Void, APIResponseResult<BookingMedia[]>> {

        BookingMediaListener listener;

        public void setOnResultsListener(BookingMediaListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<BookingMedia[]> doInBackground(BookingMediaRequest... params) {
            try{
                String url = "GetBookingMediaFiles/" + params[0].UniqueBookingId + "/" + params[0].InspectionId + "/" + params[0].ItemId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<BookingMedia[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<BookingMedia[]> result) {
            if(mActivityState.isRunning("BookingMediaActivity"))
                listener.ReceiveBookingMedia(result);
        }
    }

    /**
     * A GET to GetBookingDetail/<Dealer>/<BookingId>. A single BookingDetails goes to
     * ReceiveBookingDetail on BookingDetailsActivity.
     */
    public class getBookingDetail extends AsyncTask<BookingRequest, Void, APIResponseResult<BookingDetails>> {

        BookingDetailListeners listener;

        public void setOnResultsListener(BookingDetailListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<BookingDetails> doInBackground(BookingRequest... params) {
            try{
                String url = "GetBookingDetail/" + params[0].Dealer + "/" + params[0].BookingId;
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<BookingDetails>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<BookingDetails> result) {
            if(mActivityState.isRunning("BookingDetailsActivity"))
                listener.ReceiveBookingDetail(result);
        }
    }

    /**
     * A GET to GetAddLabourData/<Dealer>. The LabourHeader array goes to ReceiveAddLabourData on
     * AddLabourActivity, where saveLabourLine later posts the chosen line.
     */
    public class getAddLabourData extends AsyncTask<UserRequest, Void, APIResponseResult<LabourHeader[]>> {

        AddLabourListener listener;

        public void setOnResultsListener(AddLabourListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<LabourHeader[]> doInBackground(UserRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "GetAddLabourData/" + params[0].Dealer);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<LabourHeader[]>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<LabourHeader[]> result) {
            if(mActivityState.isRunning("AddLabourActivity"))
                listener.ReceiveAddLabourData(result);
        }
    }

    /**
     * Posts WriteUpDetail to the bare LabourLineWriteupDetail path. getWriteups reads from the
     * same base path with four segments appended. The String result goes to ReceiveSaveWriteup on
     * EditWriteUpsActivity.
     */
    public class editWriteup extends AsyncTask<editWriteupRequest, Void, APIResponseResult<String>> {

        EditWriteupListener listener;

        public void setOnResultsListener(EditWriteupListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(editWriteupRequest... params) {
            try{
                // Both the read and the write use this path, so the presence of the body decides
                // whether the server sees a POST or a GET.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "LabourLineWriteupDetail", params[0].WriteUpDetail);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("EditWriteUpsActivity"))
                listener.ReceiveSaveWriteup(result);
        }
    }

    /**
     * The delete is sent as a POST of DeleteInspectionItem to the DeleteInspectionItem path, since
     * ApiRequest never issues an HTTP DELETE. The Boolean result goes to
     * ReceiveDeleteInspectionItem on the item or tyre screen.
     */
    public class deleteInspectionItem extends AsyncTask<DeleteInspectionItemRequest, Void, APIResponseResult<Boolean>> {

        InspectionItemListeners listener;

        public void setOnResultsListener(InspectionItemListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(DeleteInspectionItemRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "DeleteInspectionItem", params[0].DeleteInspectionItem);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("InspectionItemActivity") || mActivityState.isRunning("InspectionTyreActivity"))
                listener.ReceiveDeleteInspectionItem(result);
        }
    }

    /**
     * Posts CreateInspection to CreateInspectionHeader. The String result goes to
     * ReceiveCreateInspection on InspectionSummaryActivity, the screen that getInspectionSummary
     * fills.
     */
    public class createInspection extends AsyncTask<CreateInspectionHeaderRequest, Void, APIResponseResult<String>> {

        InspectionSummaryListener listener;

        public void setOnResultsListener(InspectionSummaryListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(CreateInspectionHeaderRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "CreateInspectionHeader", params[0].CreateInspection);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("InspectionSummaryActivity"))
                listener.ReceiveCreateInspection(result);
        }
    }

    /**
     * Posts ClockOn to ClockOnJob. clockOffJob reports through the same ReceiveClockBooking
     * method, so the screen check is the only thing that separates the two results.
     */
    public class clockOnJob extends AsyncTask<ClockOnRequest, Void, APIResponseResult<String>> {

        ClockingListeners listener;

        public void setOnResultsListener(ClockingListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(ClockOnRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "ClockOnJob", params[0].ClockOn);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            // Only ClockOnActivity receives this result, even though ClockingListeners is shared
            // with two other screens.
            if(mActivityState.isRunning("ClockOnActivity"))
                listener.ReceiveClockBooking(result);
        }
    }

    /**
     * Posts ClockOff to ClockOffJob and passes the String result to ReceiveClockBooking, but only
     * while ClockOffActivity is running.
     */
    public class clockOffJob extends AsyncTask<ClockOffRequest, Void, APIResponseResult<String>> {

        ClockingListeners listener;

        public void setOnResultsListener(ClockingListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(ClockOffRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "ClockOffJob", params[0].ClockOff);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("ClockOffActivity"))
                listener.ReceiveClockBooking(result);
        }
    }

    /**
     * Logs in with a GET to AuthLogin/<DeviceUID>/<DeviceName>/<DeviceVersion>, using the
     * request's separate APIHeader for URL and credentials. The DealerData result, the same type
     * as from getDealers, goes to ReceiveAuthLogin on LoginActivity.
     */
    public class authLogin extends AsyncTask<AuthLoginHeader, Void, APIResponseResult<DealerData>> {

        LoginActivityListeners listener;

        public void setOnResultsListener(LoginActivityListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<DealerData> doInBackground(AuthLoginHeader... params) {
            try{
                String url = "AuthLogin/" + params[0].DeviceUID + "/" + params[0].DeviceName + "/" + params[0].DeviceVersion;
                // Device names often contain spaces. A DeviceName of Shop Tablet becomes
                // Shop%20Tablet, so it stays a single segment.
                url = url.replaceAll(" ", "%20");

                // No body is passed, so this is a GET even though it sends credentials.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, url);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<DealerData>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<DealerData> result) {
            if(mActivityState.isRunning("LoginActivity"))
                listener.ReceiveAuthLogin(result);
        }
    }

    /**
     * Posts SwitchLine to the bare SwitchClockingLine path. getSwitchLineData sends a GET to the
     * same base path with the dealer appended. The String result is accepted on SwitchLineActivity
     * or ClockChangeWorkActivity.
     */
    public class SwitchLine extends AsyncTask<SwitchLineRequest, Void, APIResponseResult<String>> {

        SwitchLineListeners listener;

        public void setOnResultsListener(SwitchLineListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(SwitchLineRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SwitchClockingLine", params[0].SwitchLine);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("SwitchLineActivity") || mActivityState.isRunning("ClockChangeWorkActivity"))
                listener.ReceiveSwitchLine(result);
        }
    }

    /**
     * Posts InspectionDamage to SaveInspectionVehicleDamage/<Dealer>/<InspectionId>, so the ids
     * travel in the path and the damage in the body. The Boolean result goes to
     * InspectionDamageActivity, which getInspectionDamage also fills.
     */
    public class SaveInspectionVehicleDamage extends AsyncTask<InspectionDamageRequest, Void, APIResponseResult<Boolean>> {

        InspectionDamageListener listener;

        public void setOnResultsListener(InspectionDamageListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(InspectionDamageRequest... params) {
            try{
                // For Dealer D1 and InspectionId 15 the POST goes to
                // SaveInspectionVehicleDamage/D1/15.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "SaveInspectionVehicleDamage/" + params[0].Dealer + "/" + params[0].InspectionId,
                        params[0].InspectionDamage);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("InspectionDamageActivity"))
                listener.ReceiveSaveInspectionVehicleDamage(result);
        }
    }

    /**
     * Posts RegisterCloudDevice to the RegisterCloudDevice path. The Boolean result goes to
     * ReceiveRegisterCloudDevice on SettingsActivity, which isMediaConfigured also reports to.
     */
    public class RegisterCloudDevice extends AsyncTask<RegisterCloudDeviceRequest, Void, APIResponseResult<Boolean>> {

        SettingsActivityListeners listener;

        public void setOnResultsListener(SettingsActivityListeners listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<Boolean> doInBackground(RegisterCloudDeviceRequest... params) {
            try{
                // The request to register goes wherever the header's URL points. The X-API-KEY
                // header is added only when that URL contains the cloud domain.
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "RegisterCloudDevice", params[0].RegisterCloudDevice);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<Boolean>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<Boolean> result) {
            if(mActivityState.isRunning("SettingsActivity"))
                listener.ReceiveRegisterCloudDevice(result);
        }
    }

    /**
     * Posts Mapped to the bare InspectionUnmappedData path, the write that pairs with
     * getUnmappedData's GET. The String result goes to ReceiveMapData on
     * InspectionUnmappedActivity.
     */
    public class MapData extends AsyncTask<MappedRequest, Void, APIResponseResult<String>> {

        UnmappedListener listener;

        public void setOnResultsListener(UnmappedListener listener){
            this.listener = listener;
        }

        @Override
        protected APIResponseResult<String> doInBackground(MappedRequest... params) {
            try{
                ApiRequestResponse response = new ApiRequest().getResponse(params[0].APIHeader, "InspectionUnmappedData", params[0].Mapped);

                if(response.StatusCode !=  Integer.parseInt(StatusCodes.http_ok))
                    return new APIResponseResult<>(String.valueOf(response.StatusCode), response.ReasonPhrase, null);

                Type customObjectType = new TypeToken<APIResponseResult<String>>(){}.getType();
                return gson.fromJson(response.Body, customObjectType);
            } catch (JsonSyntaxException e) {
                return new APIResponseResult<>("Unexpected response - " + e.getMessage(), null);
            } catch (ApiRequestException e) {
                return new APIResponseResult<>("Error - " + e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(APIResponseResult<String> result) {
            if(mActivityState.isRunning("InspectionUnmappedActivity"))
                listener.ReceiveMapData(result);
        }
    }

    /**
     * Sends a GET to ForgotPassword and returns a plain APIResponse instead of an
     * APIResponseResult. The status code is not checked, so the body is parsed whatever the
     * status. The response goes to ReceiveForgotPassword on ForgotPasswordActivity.
     */
    public class ForgotPassword extends AsyncTask<APIHeader, Void, APIResponse> {

        ForgotPasswordActivityListeners listener;

        public void setOnResultsListener(ForgotPasswordActivityListeners listener) {
            this.listener = listener;
        }

        @Override
        protected APIResponse doInBackground(APIHeader... params) {
            try {
                ApiRequestResponse response = new ApiRequest().getResponse(params[0], "ForgotPassword");

                // APIResponse is not generic, so its class is enough for Gson and no TypeToken is
                // needed.
                return gson.fromJson(response.Body, APIResponse.class);
            } catch (Exception e) {
                // Every exception, including I/O and parse errors, collapses into this fixed code
                // "0" and message, so the cause is not passed on.
                return new APIResponse("0", "A fatal error occurred");
            }
        }

        @Override
        protected void onPostExecute(APIResponse response) {
            if(mActivityState.isRunning("ForgotPasswordActivity"))
                listener.ReceiveForgotPassword(response);
        }
    }

    /**
     * Sends a GET to ForgotAgent/<EmailAddress>, with the address placed in the path as given and
     * no space replacement. Like ForgotPassword, it skips the status check and replaces any
     * exception with the fixed code "0" result.
     */
    public class ForgotAgent extends AsyncTask<ForgotAgentRequest, Void, APIResponse> {

        ForgotAgentActivityListeners listener;

        public void setOnResultsListener(ForgotAgentActivityListeners listener) {
            this.listener = listener;
        }

        @Override
        protected APIResponse doInBackground(ForgotAgentRequest... params) {
            try {
                ApiRequestResponse response = new ApiRequest().getResponse(params[0],
                        "ForgotAgent/" + params[0].EmailAddress);

                // A non-200 body that still parses as an APIResponse is handed on as if the call
                // had succeeded.
                return gson.fromJson(response.Body, APIResponse.class);
            } catch (Exception e) {
                return new APIResponse("0", "A fatal error occurred");
            }
        }

        @Override
        protected void onPostExecute(APIResponse response) {
            if(mActivityState.isRunning("ForgotAgentActivity"))
                listener.ReceiveForgotAgent(response);
        }
    }

    /**
     * Used by every call in this document. Each call creates a new instance, which holds no state
     * of its own and uses the shared OkHttp client from MyApplication.
     */
    private class ApiRequest{

        /**
         * Passing a null body makes the call a GET.
         */
        ApiRequestResponse getResponse(APIHeader header, String method) throws ApiRequestException {
            return getResponse(header, method, null);
        }

        /**
         * Builds the request from header.URL plus the method path and adds each credential header
         * that is not empty. When the lower-cased URL contains cloudDomain, it also adds X-API-KEY
         * with the device UID from settings. It then runs the call synchronously and wraps the
         * status, reason phrase and body text, turning any IOException into ApiRequestException.
         */
        ApiRequestResponse getResponse(APIHeader header, String method, Object body) throws ApiRequestException {

            try {
                // The method is appended with no separator, so header.URL must end with a slash,
                // as GenerateApiUrl's result does.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(header.URL + method);

                // TextUtils.isEmpty treats both null and "" as empty, so a missing credential
                // sends no header at all instead of an empty one.
                if(!TextUtils.isEmpty(header.Username))
                    requestBuilder = requestBuilder.addHeader("gem-auth-username", header.Username);

                if(!TextUtils.isEmpty(header.Password))
                    requestBuilder = requestBuilder.addHeader("gem-auth-password", header.Password);

                if(!TextUtils.isEmpty(header.Sitename))
                    requestBuilder = requestBuilder.addHeader("gem-auth-sitename", header.Sitename);

                if(!TextUtils.isEmpty(header.MediaKey))
                    requestBuilder = requestBuilder.addHeader("gem-auth-mediakey", header.MediaKey);

                // If cloud connection then add the device UID to the header
                if(header.URL.toLowerCase().contains(cloudDomain))
                    requestBuilder = requestBuilder.addHeader("X-API-KEY", settings.getDeviceUid());

                // OkHttp's builder defaults to GET. Only a non-null body switches the call to
                // POST, with Gson's JSON as the payload under the application/json content type.
                if(body != null)
                    requestBuilder = requestBuilder.post(RequestBody.create(gson.toJson(body), MediaType.parse("application/json")));

                // execute blocks the calling thread, which is why callers run it from
                // doInBackground. try-with-resources closes the response, and its body, on every
                // path out of the block.
                try(Response apiResponse = MyApplication.okHttpClient.newCall(requestBuilder.build()).execute()){

                    // If there is a header to force a switch to cloud then do it
                    String forceCloudHeader = apiResponse.header("x-rtc-forcecloud");
                    // Checked before the body is read and regardless of status, so even an error
                    // response can switch the app to the cloud. A header made only of whitespace
                    // is ignored.
                    if(forceCloudHeader != null && !forceCloudHeader.trim().isEmpty()){
                        // The value is passed as received, without the trim used in the check
                        // above.
                        settings.SwitchToCloud(forceCloudHeader);
                    }

                    // Reads the whole body into memory as a string. The body can be consumed only
                    // once, and an IOException raised while reading it goes to the same catch as a
                    // failed connection.
                    String responseBody = apiResponse.body().string();

                    // The status code is passed on without interpretation, and callers decide what
                    // counts as success. Under HTTP/2 OkHttp reports an empty message, so the
                    // reason phrase can be blank.
                    return new ApiRequestResponse(apiResponse.code(), apiResponse.message(), responseBody);
                }
            }catch(IOException ex){
                // Only the message is kept, not the original exception, so callers see the text
                // alone.
                throw new ApiRequestException(ex.getMessage());
            }
        }
    }

    /**
     * Plain holder for one HTTP exchange. ApiRequest fills it, and the tasks read StatusCode first
     * and parse Body only on 200, except ForgotPassword and ForgotAgent, which parse Body
     * directly.
     */
    private class ApiRequestResponse{
        ApiRequestResponse(int statusCode, String reasonPhrase, String body){
            StatusCode = statusCode;
            ReasonPhrase = reasonPhrase;
            Body = body;
        }

        /**
         * The raw HTTP status, for example 200 or 404.
         */
        int StatusCode;

        /**
         * The HTTP status message as reported by OkHttp. It may be empty.
         */
        String ReasonPhrase;

        /**
         * The full response text, read before the response was closed.
         */
        String Body;
    }

    /**
     * A checked exception, so every getResponse caller has to catch it. The tasks turn it into an
     * error result prefixed with Error.
     */
    private class ApiRequestException extends Exception{
        ApiRequestException(String s){
            super(s);
        }
    }

    //endregion
}
