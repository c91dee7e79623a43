/*
 * Callback receiving the latest version details as an array inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.VersionDetails;

public interface MessageActivityListeners {
    void ReceiveLatestVersions(APIResponseResult<VersionDetails[]> result);
}
