/*
 * Callback receiving the allocated bookings as an array of booking details wrapped in an API
 * result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

public interface AllocatedBookingsListener {
    void ReceiveAllocatedBookings(APIResponseResult<BookingDetails[]> result);
}
