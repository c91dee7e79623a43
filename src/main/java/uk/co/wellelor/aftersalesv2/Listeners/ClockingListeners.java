/*
 * Callback contract delivering clocking data and the string result of a clock booking request.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.ClockingData;

public interface ClockingListeners {
    void ReceiveClockingData(APIResponseResult<ClockingData> result);
    void ReceiveClockBooking(APIResponseResult<String> result);
}
