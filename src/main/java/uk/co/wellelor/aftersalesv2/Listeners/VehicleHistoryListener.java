/*
 * A single callback that receives two results at once, a ServiceHistory array and a Vehicle, each
 * in its own APIResponseResult wrapper.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.ServiceHistory;
import uk.co.wellelor.aftersalesv2.Model.Vehicle;

public interface VehicleHistoryListener {
    void ReceiveVehicleHistory(APIResponseResult<ServiceHistory[]> vehicleHistory, APIResponseResult<Vehicle> vehicle);
}
