/*
 * Request payload that sends a write-up detail along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.WriteUpDetail;

public class editWriteupRequest {
    public WriteUpDetail WriteUpDetail;
    public APIHeader APIHeader;
}
