/*
 * Request that adds a single email address to the header fields, for the agent lookup call.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ForgotAgentRequest extends APIHeader {
    public String EmailAddress;
}
