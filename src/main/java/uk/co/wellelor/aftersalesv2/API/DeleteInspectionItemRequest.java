/*
 * Payload that wraps a DeleteInspectionItem model beside the API header for the delete call.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.DeleteInspectionItem;

public class DeleteInspectionItemRequest {
    public APIHeader APIHeader;
    public DeleteInspectionItem DeleteInspectionItem;
}
