/*
 * Callback receiving clocking search results as an array of clocking details inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.ClockingDetails;

public interface ClockingSearchListener {
    void ReceiveClockings(APIResponseResult<ClockingDetails[]> result);
}
