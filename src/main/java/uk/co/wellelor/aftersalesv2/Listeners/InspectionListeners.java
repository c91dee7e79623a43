/*
 * Callback contract delivering an inspection header and the boolean result of saving that header.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.InspectionHeader;

public interface InspectionListeners {
    void ReceiveInspectionHeader(APIResponseResult<InspectionHeader> result);
    void ReceiveSaveInspectionHeader(APIResponseResult<Boolean> result);
}
