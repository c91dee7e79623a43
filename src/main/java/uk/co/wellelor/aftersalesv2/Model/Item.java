/*
 * An item keyed by section, sub-section and item ids, with details, a RAG string and three Boolean
 * flags.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Item {
    public Integer SectionId;
    public Integer SubSectionId;
    public Integer ItemId;
    public String ItemDetails;
    public String RAG;
    public Boolean Mandatory;
    public Boolean Identified;
    public Boolean Sold;
}
