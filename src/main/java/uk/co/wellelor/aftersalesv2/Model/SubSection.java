/*
 * The middle inspection level inside Section: it repeats SectionId and adds its own id, type,
 * name, RAG, four Boolean flags and its Item array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class SubSection {
    public Integer SectionId;
    public Integer SubSectionId;
    public Integer SubSectionType;
    public String SubSectionName;
    public String SubSectionRAG;
    public Boolean Mandatory;
    public Boolean Identified;
    public Boolean Sold;
    public Boolean SingleEntry;
    public Item[] Items;
}
