/*
 * Callback contract delivering inspection vehicle damage data and the boolean result of saving
 * that damage, each wrapped in an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.InspectionVehicleDamage;

public interface InspectionDamageListener {
    void ReceiveInspectionDamage(APIResponseResult<InspectionVehicleDamage> result);
    void ReceiveSaveInspectionVehicleDamage(APIResponseResult<Boolean> result);
}
