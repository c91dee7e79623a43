/*
 * Request payload that carries one inspection header together with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.postInspectionHeader;

public class SaveInspectionHeaderRequest {
    public postInspectionHeader InspectionHeader;
    public APIHeader APIHeader;
}
