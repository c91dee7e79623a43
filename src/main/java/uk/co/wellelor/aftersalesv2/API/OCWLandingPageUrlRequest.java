/*
 * Request that adds a brand dealer id, VIN, email and brand to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class OCWLandingPageUrlRequest extends APIHeader {
    public String BrandDealerId;
    public String Vin;
    public String Email;
    public String Brand;
}
