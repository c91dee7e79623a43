/*
 * Service history request that adds dealer and registration number to the inherited API header
 * fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ServiceHistoryRequest extends APIHeader {
    public String Dealer;
    public String RegNo;
}
