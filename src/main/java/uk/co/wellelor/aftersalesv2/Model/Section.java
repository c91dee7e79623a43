/*
 * The top inspection level: id, RAG string, name, three Boolean flags and its SubSection array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Section {
    public Integer SectionId;
    public String SectionRAG;
    public String SectionName;
    public Boolean Mandatory;
    public Boolean Identified;
    public Boolean Sold;
    public SubSection[] SubSections;
}
