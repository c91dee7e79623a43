/*
 * Status code, description and colour, with three primitive boolean flags that default to false
 * when they are unset.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class LabourClockingStatus {
    public String Code;
    public String Description;
    public String BackColour;
    public boolean AllowLabourClocking;
    public boolean OnlyPreAllocatedTech;
    public boolean AllowTechToSelect;
}
