/*
 * Callback contract delivering an inspection summary and the string result of creating an
 * inspection.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.InspectionSummary;

public interface InspectionSummaryListener {
    void ReceiveInspectionSummary(APIResponseResult<InspectionSummary> result);
    void ReceiveCreateInspection(APIResponseResult<String> result);
}
