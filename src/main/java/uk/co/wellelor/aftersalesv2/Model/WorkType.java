/*
 * Generic id and description pair, also reused for tyre types and tyre options.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class WorkType {
    public String Id;
    public String Description;
}
