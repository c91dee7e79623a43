/*
 * Marks one item within a section and sub-section as green or not.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class postGreenItems
{
    public Integer ItemId;
    public Integer SectionId;
    public Integer SubSectionId;
    public Boolean isGreen;
}
