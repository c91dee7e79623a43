/*
 * Reports one inspection item's outcome and follow-up, nesting optional tyre and brake payloads.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class postInspectionItem {
    public Integer InspectionId;
    public Integer ItemId;
    public Integer OutcomeId;
    public Integer RAG;
    public Integer FollType;
    public Integer FollNum;
    /**
     * Held as text, so its date format is up to the caller.
     */
    public String FollDate;
    public Integer SubSectionId;
    public Integer SectionId;
    public Integer VideoStatus;
    public postTyreDetail TyreDetails;
    public postBrakeMeasurements BrakeMeasurements;
    public Boolean NoParts;
    public String Details;
}
