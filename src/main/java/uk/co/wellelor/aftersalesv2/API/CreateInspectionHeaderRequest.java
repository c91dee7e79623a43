/*
 * Payload that wraps a CreateInspection model beside the API header instead of extending it.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.CreateInspection;

public class CreateInspectionHeaderRequest {
    public APIHeader APIHeader;
    public CreateInspection CreateInspection;
}
