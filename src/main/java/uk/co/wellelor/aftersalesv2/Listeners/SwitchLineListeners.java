/*
 * Two callbacks, each taking an APIResponseResult: one carries SwitchLineData, the other a plain
 * String result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.SwitchLineData;

public interface SwitchLineListeners {
    void ReceiveSwitchLineData(APIResponseResult<SwitchLineData> result);

    void ReceiveSwitchLine(APIResponseResult<String> result);
}
