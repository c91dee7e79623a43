/*
 * Request payload that sends a mileage header along with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.postMileage;

public class SaveMileageRequest {
    public postMileage MileageHeader;
    public APIHeader APIHeader;
}
