/*
 * Request that both extends APIHeader and holds an APIHeader field, alongside a
 * RegisterCloudDevice model.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.RegisterCloudDevice;

public class RegisterCloudDeviceRequest extends APIHeader {
    public APIHeader APIHeader;
    public RegisterCloudDevice RegisterCloudDevice;
}
