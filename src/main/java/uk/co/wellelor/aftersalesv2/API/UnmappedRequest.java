/*
 * Request that adds an inspection id and sub-section type to the inherited API header fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class UnmappedRequest extends APIHeader {
    public Integer InspectionId;
    public Integer SubSectionType;
}
