/*
 * Callbacks for technician account calls: one delivers a UserAccount result, and two deliver
 * String results for the start-work and finish-work sends.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.UserAccount;

public interface TechAccountListener {
    void ReceiveUserAccount(APIResponseResult<UserAccount> result);

    void ReceiveSendStartWork(APIResponseResult<String> result);

    void ReceiveSendFinishWork(APIResponseResult<String> result);
}
