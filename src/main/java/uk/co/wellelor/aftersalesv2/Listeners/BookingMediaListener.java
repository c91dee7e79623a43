/*
 * Callback receiving a booking's media items as an array inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.BookingMedia;

public interface BookingMediaListener {
    void ReceiveBookingMedia(APIResponseResult<BookingMedia[]> result);
}
