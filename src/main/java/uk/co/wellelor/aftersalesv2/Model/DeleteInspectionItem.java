/*
 * Names one item to delete by inspection id and item id.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class DeleteInspectionItem {
    public Integer InspectionId;
    public Integer ItemId;
}
