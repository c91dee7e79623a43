/*
 * Callback receiving the login result as dealer data wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.DealerData;

public interface LoginActivityListeners {
    void ReceiveAuthLogin(APIResponseResult<DealerData> result);
}
