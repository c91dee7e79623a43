/*
 * Request that adds a dealer and an inspection id to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class InspectionHeaderRequest extends APIHeader {
    public String Dealer;
    public Integer InspectionId;
}
