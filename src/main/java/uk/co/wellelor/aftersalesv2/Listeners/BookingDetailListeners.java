/*
 * Callback receiving a single booking's details wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.BookingDetails;

public interface BookingDetailListeners {
    void ReceiveBookingDetail(APIResponseResult<BookingDetails> result);
}
