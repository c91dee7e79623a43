/*
 * Request for an inspection summary by booking, RegNo and dealer, added to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class InspectionSummaryRequest extends APIHeader {
    public Integer Booking;
    public String RegNo;
    public String Dealer;
}
