/*
 * Customer, address and vehicle values for OCW enrolment; Mileage is a primitive int, so it
 * defaults to 0 and is never null.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class OCWEnrolmentCustomer {
    public String Title;
    public String FirstName;
    public String LastName;
    public String Email;
    public String HouseNumber;
    public String AddressLine1;
    public String AddressLine2;
    public int Mileage;
    public String Vin;
    public String PreferredLanguageCode;
    public String Brand;
    public String BrandDealerId;
}
