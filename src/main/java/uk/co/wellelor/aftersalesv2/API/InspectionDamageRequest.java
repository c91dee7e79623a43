/*
 * Payload that holds the API header, a dealer, an inspection id and the damage data as a string.
 */
package uk.co.wellelor.aftersalesv2.API;

public class InspectionDamageRequest {
    public APIHeader APIHeader;
    public String Dealer;
    public String InspectionDamage;
    public Integer InspectionId;
}
