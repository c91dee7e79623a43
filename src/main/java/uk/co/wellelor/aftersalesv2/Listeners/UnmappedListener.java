/*
 * Callbacks that deliver an UnmappedData result and a String result from a map request, each
 * wrapped in APIResponseResult.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.UnmappedData;

public interface UnmappedListener {
    void ReceiveUnmappedData(APIResponseResult<UnmappedData> result);

    void ReceiveMapData(APIResponseResult<String> result);
}
