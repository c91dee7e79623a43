/*
 * Callback that receives an array of WriteUpDetail entries wrapped in one APIResponseResult.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.WriteUpDetail;

public interface WriteupListener {
    void ReceiveWriteups(APIResponseResult<WriteUpDetail[]> result);
}
