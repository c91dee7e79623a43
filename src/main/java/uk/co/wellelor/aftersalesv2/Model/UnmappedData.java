/*
 * Wraps an array of sections, each carrying its own sub-section array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class UnmappedData {
    public UnmappedSections[] Sections;
}
