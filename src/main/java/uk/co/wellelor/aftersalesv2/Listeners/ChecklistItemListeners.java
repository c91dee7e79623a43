/*
 * Callback contract delivering checklist outcomes for an item and the boolean result of saving a
 * checklist item.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.ChecklistDetails;

public interface ChecklistItemListeners {
    void ReceiveChecklistOutcomes(APIResponseResult<ChecklistDetails> result);
    void ReceiveSaveChecklistItem(APIResponseResult<Boolean> result);
}
