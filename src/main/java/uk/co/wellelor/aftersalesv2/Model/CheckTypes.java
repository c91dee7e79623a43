/*
 * A single id and name pair; arrays of it appear in InspectionHeader and InspectionSummary.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class CheckTypes {
    public Integer Id;
    public String Name;
}
