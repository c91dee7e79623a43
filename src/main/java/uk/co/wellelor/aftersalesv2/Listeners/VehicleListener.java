/*
 * Callback that receives one Vehicle result wrapped in APIResponseResult.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.Vehicle;

public interface VehicleListener {
    void ReceiveVehicle(APIResponseResult<Vehicle> result);
}
