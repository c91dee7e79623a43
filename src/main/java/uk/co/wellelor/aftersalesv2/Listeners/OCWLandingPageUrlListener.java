/*
 * Callback receiving the response that carries the OCW landing page URL, wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.OCWLandingPageResponse;

public interface OCWLandingPageUrlListener {
    void ReceiveOCWLandingPageUrl(APIResponseResult<OCWLandingPageResponse> result);
}
