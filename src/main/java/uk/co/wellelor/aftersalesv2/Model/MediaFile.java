/*
 * A media URL plus eight boxed integers, including ids, status, size and type.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class MediaFile {
    public String URL;
    public Integer MediaId, DealerGroupID, Status, FileSize, FileType, InspectionId, ItemId, OpNum;
}
