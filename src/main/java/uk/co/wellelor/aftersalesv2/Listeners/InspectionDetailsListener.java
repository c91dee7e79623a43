/*
 * Callback contract delivering inspection details and the integer result of saving green items.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.InspectionDetail;

public interface InspectionDetailsListener {
    void ReceiveInspectionDetails(APIResponseResult<InspectionDetail> result);
    void ReceiveSaveGreenItems(APIResponseResult<Integer> result);
}
