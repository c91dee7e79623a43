/*
 * Request payload that pairs an inspection id and an array of green items with the API header.
 */
package uk.co.wellelor.aftersalesv2.API;

import uk.co.wellelor.aftersalesv2.Model.postGreenItems;

public class SaveGreenItemsRequest {
    public Integer InspectionId;
    public postGreenItems[] GreenItem;
    public APIHeader APIHeader;
}
