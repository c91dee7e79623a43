/*
 * Login payload that pairs the shared API header with details of the device signing in.
 */
package uk.co.wellelor.aftersalesv2.API;

public class AuthLoginHeader {
    public APIHeader APIHeader;
    public String DeviceName;
    public String DeviceUID;
    public String DeviceVersion;
}
