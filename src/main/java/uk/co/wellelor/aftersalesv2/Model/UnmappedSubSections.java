/*
 * Leaf of the section tree, holding a sub-section's id and name.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class UnmappedSubSections
{
    public Integer SubSectionId;
    public String SubSectionName;
}
