/*
 * Request that adds a dealer code to the inherited API header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class UserRequest extends APIHeader {
    public String Dealer;
}
