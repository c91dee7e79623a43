/*
 * Callback contract delivering the boolean result of cloud device registration and the
 * media-configured response.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.MediaConfiguredResponse;

public interface SettingsActivityListeners {
    void ReceiveRegisterCloudDevice(APIResponseResult<Boolean> result);
    void ReceiveIsMediaConfigured(APIResponseResult<MediaConfiguredResponse> result);
}
