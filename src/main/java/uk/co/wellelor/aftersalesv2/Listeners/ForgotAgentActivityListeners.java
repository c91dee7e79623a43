/*
 * Callback receiving the plain API response of a forgot-agent request.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponse;

public interface ForgotAgentActivityListeners {
    void ReceiveForgotAgent(APIResponse result);
}
