/*
 * Request that adds a booking identifier and a dealer to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class BookingRequest extends APIHeader {
    public Integer BookingId;
    public String Dealer;
}
