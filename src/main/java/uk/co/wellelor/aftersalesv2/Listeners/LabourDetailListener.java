/*
 * Callback receiving one labour line's detail as a labour header inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.LabourHeader;

public interface LabourDetailListener {
    void ReceiveLabourLineDetail(APIResponseResult<LabourHeader> result);
}
