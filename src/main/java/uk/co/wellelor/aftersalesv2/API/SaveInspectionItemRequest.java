/*
 * Request payload that carries one inspection item together with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.postInspectionItem;

public class SaveInspectionItemRequest {
    public postInspectionItem InspectionItem;
    public APIHeader APIHeader;
}
