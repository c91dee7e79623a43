/*
 * Payload that wraps a Mapped model beside the API header instead of extending it.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.Mapped;

public class MappedRequest {
    public APIHeader APIHeader;
    public Mapped Mapped;
}
