/*
 * Request that locates an inspection item by inspection, section, subsection and item ids.
 */
package uk.co.wellelor.aftersalesv2.API;

public class InspectionItemRequest extends APIHeader {
    public Integer InspectionId;
    public Integer SectionId;
    public Integer SubSectionId;
    public Integer ItemId;
}
