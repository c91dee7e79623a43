/*
 * One section's id and name with the sub-sections nested beneath it.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class UnmappedSections
{
    public Integer SectionId;
    public String SectionName;
    public UnmappedSubSections[] SubSections;
}
