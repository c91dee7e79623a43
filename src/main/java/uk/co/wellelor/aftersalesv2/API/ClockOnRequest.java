/*
 * Payload that wraps a ClockOn model beside the API header instead of extending it.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.ClockOn;

public class ClockOnRequest {
    public APIHeader APIHeader;
    public ClockOn ClockOn;
}
