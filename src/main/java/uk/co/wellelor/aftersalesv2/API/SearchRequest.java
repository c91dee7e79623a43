/*
 * Search request that adds dealer, search value and search type to the inherited API header
 * fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class SearchRequest extends APIHeader {
    public String Dealer;
    public String SearchValue;
    public String SearchType;
}
