/*
 * Callback receiving media booking headers as an array inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.MediaBookingHeader;

public interface MediaActivityListeners {
    void ReceiveMediaBookings(APIResponseResult<MediaBookingHeader[]> result);
}
