/*
 * Status and message pair returned by the API; both constructors are package-private, so only this
 * package builds instances.
 */
package uk.co.wellelor.aftersalesv2.API;

public class APIResponse {
    public String Status;
    public String Message;

    APIResponse() {

    }

    APIResponse(String status, String message) {
        Status = status;
        Message = message;
    }
}
