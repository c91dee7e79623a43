/*
 * Payload that sends a postChecklistDetail under the ChecklistDetailHeader field, beside the API
 * header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.postChecklistDetail;

public class SaveChecklistDetailRequest {
    public APIHeader APIHeader;
    public postChecklistDetail ChecklistDetailHeader;
}
