/*
 * Reply saying whether media is configured, and giving its base URL; without arguments these
 * default to false and an empty string.
 */
package uk.co.wellelor.aftersalesv2.API;

public class MediaConfiguredResponse {
    public boolean MediaConfigured = false;
    public String MediaBaseURL = "";

    public MediaConfiguredResponse() { }
    public MediaConfiguredResponse(boolean configured, String baseURL) {
        MediaConfigured = configured;
        MediaBaseURL = baseURL;
    }
}
