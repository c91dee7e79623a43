/*
 * Callback contract for one inspection item: it delivers the item, the string result of saving it
 * and the boolean result of deleting it.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.InspectionItem;

public interface InspectionItemListeners {
    void ReceiveInspectionItem(APIResponseResult<InspectionItem> result);
    void ReceiveSaveInspectionItem(APIResponseResult<String> result);
    void ReceiveDeleteInspectionItem(APIResponseResult<Boolean> result);
}
