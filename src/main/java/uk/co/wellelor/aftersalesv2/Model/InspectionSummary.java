/*
 * Two InspectionSummaryItem arrays, previous and open, plus a CheckTypes array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionSummary {
    public InspectionSummaryItem[] PreviousInspections;
    public InspectionSummaryItem[] OpenInspections;
    public CheckTypes[] CheckTypes;
}
