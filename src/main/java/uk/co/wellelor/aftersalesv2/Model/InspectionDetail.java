/*
 * An inspection type id with its Section tree and an UnmappedPreviousItem array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionDetail {
    public Integer TypeId;
    public UnmappedPreviousItem[] UnmappedPreviousItems;
    public Section[] Sections;
}
