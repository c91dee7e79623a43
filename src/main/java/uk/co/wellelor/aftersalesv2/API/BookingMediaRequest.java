/*
 * Request that adds inspection, item and unique booking identifiers to the header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class BookingMediaRequest extends APIHeader {
    public Integer InspectionId;
    public Integer ItemId;
    public Integer UniqueBookingId;
}
