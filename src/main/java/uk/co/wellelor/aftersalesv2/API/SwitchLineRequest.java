/*
 * Request payload that sends one switch line along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.SwitchLine;

public class SwitchLineRequest {
    public SwitchLine SwitchLine;
    public APIHeader APIHeader;
}
