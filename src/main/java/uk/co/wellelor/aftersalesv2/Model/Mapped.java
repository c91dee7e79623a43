/*
 * Inspection, section and sub-section ids with a PreviousItemId, all boxed integers.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Mapped {
    public Integer InspectionId;
    public Integer SectionId;
    public Integer SubSectionId;
    public Integer PreviousItemId;
}
