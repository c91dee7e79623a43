/*
 * Request payload that sends a technician status along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.TechStatus;

public class UpdateTechStatusRequest {
    public TechStatus TechStatus;
    public APIHeader APIHeader;
}
