/*
 * Request payload that sends a booking status update along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.BookingStatusUpdate;

public class UpdateBookingRequest {
    public BookingStatusUpdate BookingStatusUpdate;
    public APIHeader APIHeader;
}
