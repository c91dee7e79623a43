/*
 * Callback receiving the OCW vehicle status wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.OCWVehicleStatus;

public interface OCWVehicleStatusListener {
    void ReceiveOCWVehicleStatus(APIResponseResult<OCWVehicleStatus> result);
}
