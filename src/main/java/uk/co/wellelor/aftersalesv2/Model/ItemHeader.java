/*
 * Section, sub-section and item ids with a sub-section type, all boxed integers.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ItemHeader {
    public Integer SectionId;
    public Integer SubSectionId;
    public Integer ItemId;
    public Integer SubSectionType;
}
