/*
 * Request that adds the same four fields as the landing page URL request to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class OCWVehicleStatusRequest extends APIHeader {
    public String BrandDealerId;
    public String Vin;
    public String Email;
    public String Brand;
}
