/*
 * Request payload that sends one labour line along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.LabourHeader;

public class SaveLabourLineRequest {
    public LabourHeader LabourLine;
    public APIHeader APIHeader;
}
