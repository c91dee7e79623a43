/*
 * Callback contract delivering the list of booking statuses and the boolean outcome of a status
 * update request.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.BookingStatus;

public interface BookingStatusListener {
    void ReceiveBookingStatuses(APIResponseResult<BookingStatus[]> result);
    void ReceiveUpdateBookingStatus(APIResponseResult<Boolean> result);
}
