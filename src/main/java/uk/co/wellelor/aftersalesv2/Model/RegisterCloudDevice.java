/*
 * A device id and RegKey, both strings.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class RegisterCloudDevice {
    public String DeviceId;
    public String RegKey;
}
