/*
 * Callback receiving the string result of saving a write-up.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;

public interface EditWriteupListener {
    void ReceiveSaveWriteup(APIResponseResult<String> result);
}
