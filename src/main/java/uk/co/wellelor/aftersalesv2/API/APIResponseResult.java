/*
 * Adds a typed payload to the status and message of APIResponse, and Gson maps that payload to the
 * JSON key Response.
 */
package uk.co.wellelor.aftersalesv2.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIResponseResult<T> extends APIResponse implements Serializable {
    @SerializedName("Response")
    public T Value;

    APIResponseResult() {
        super();
    }

    APIResponseResult(String message, T value) {
        // The two-argument form always sets Status to "0", so callers that pass only a message and
        // a value get status "0".
        Status = "0";
        Message = message;
        Value = value;
    }

    APIResponseResult(String status, String message, T value) {
        Status = status;
        Message = message;
        Value = value;
    }
}
