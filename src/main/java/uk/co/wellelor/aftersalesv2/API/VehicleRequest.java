/*
 * Request that adds dealer and vehicle id to the inherited API header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class VehicleRequest extends APIHeader {
    public String Dealer;
    public String VehicleId;
}
