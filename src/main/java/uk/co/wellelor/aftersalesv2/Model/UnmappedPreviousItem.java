/*
 * Flat record of one earlier item with its section and sub-section names.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class UnmappedPreviousItem
{
    public String ItemDetails;
    public Integer ItemId;
    public Integer RAG;
    public String SectionName;
    public String SubSectionName;
    public Integer SubSectionType;
}
