/*
 * Callback contract delivering a checklist and the boolean result of saving it, each wrapped in an
 * API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.Checklist;

public interface ChecklistListener {
    void ReceiveChecklist(APIResponseResult<Checklist> result);
    void ReceiveSaveChecklist(APIResponseResult<Boolean> result);
}
