/*
 * Callbacks that receive an array of NonProductiveType results and a String result from a
 * technician status update.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.NonProductiveType;

public interface TechStatusListeners {
    void ReceiveNonProdTypes(APIResponseResult<NonProductiveType[]> result);

    void ReceiveUpdateTechStatus(APIResponseResult<String> result);
}
