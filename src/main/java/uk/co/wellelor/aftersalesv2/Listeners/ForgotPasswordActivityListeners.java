/*
 * Callback receiving the plain API response of a forgot-password request.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponse;

public interface ForgotPasswordActivityListeners {
    void ReceiveForgotPassword(APIResponse result);
}
