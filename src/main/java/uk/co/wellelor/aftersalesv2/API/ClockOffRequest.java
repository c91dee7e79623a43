/*
 * Payload that wraps a ClockOff model beside the API header instead of extending it.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.ClockOff;

public class ClockOffRequest {
    public APIHeader APIHeader;
    public ClockOff ClockOff;
}
