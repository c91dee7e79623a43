/*
 * Callback contract delivering password rules and the boolean result of a password reset request.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.PasswordRules;

public interface NewPasswordListeners {
    void ReceivePasswordRules(APIResponseResult<PasswordRules> result);
    void ReceiveResetPassword(APIResponseResult<Boolean> result);
}
