/*
 * Search request for clockings by dealer and date range, with the NonProd flag added.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ClockingSearchRequest extends APIHeader {
    public String Dealer;
    public String DateIn;
    public String DateOut;
    public Boolean NonProd;
}
