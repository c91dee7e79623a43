/*
 * Pairs a string type id with a free-text size label.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class TyreSize {
    public String TypeId;
    public String Size;
}
