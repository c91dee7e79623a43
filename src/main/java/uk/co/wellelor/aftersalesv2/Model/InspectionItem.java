/*
 * One inspection item: its outcome, RAG value, the OutcomeList of Outcome entries, details text,
 * follow-up fields, and optional TyreDetails and BrakeMeasurements.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionItem {
    public Integer OutcomeId;
    /**
     * RAG is an Integer here, while Item and PreviousIdentifiedRAG hold RAG as a String.
     */
    public Integer RAG;
    public Boolean NoParts;
    public Outcome[] OutcomeList;
    /**
     * The Next and Previous id triples, plus NextSubSectionType and PreviousSubSectionType, each
     * name a section, sub-section and item; all are boxed and may be null.
     */
    public Integer NextSectionId;
    public Integer NextSubSectionId;
    public Integer NextItemId;
    public Integer PreviousSectionId;
    public Integer PreviousSubSectionId;
    public Integer PreviousItemId;
    public String PreviousIdentifiedDetails;
    public String PreviousIdentifiedRAG;
    public String Details;
    public String SectionName;
    public String SubSectionName;
    public Integer FollNum;
    public Integer FollType;
    public String FollDate;
    public Integer VideoStatus;
    public Boolean ReadOnly;
    public Boolean HasMandatorySubSections;
    public TyreDetail TyreDetails;
    public BrakeMeasurement BrakeMeasurements;
    public Integer NextSubSectionType;
    public Integer PreviousSubSectionType;
}
