/*
 * Callback receiving dealer data for choosing a dealer, wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.DealerData;

public interface SelectDealerActivityListeners {
    void ReceiveDealers(APIResponseResult<DealerData> results);
}
