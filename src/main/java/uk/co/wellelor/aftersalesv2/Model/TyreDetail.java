/*
 * Groups one tyre's measurement values and ids alongside arrays of sizes, speed ratings, work
 * types, pressure types and manufacturers, plus a nested previous-tyre record.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class TyreDetail {
    public TyreSize[] TyreSizes;
    /**
     * Every numeric field here is a boxed Integer, so each starts null rather than zero until
     * assigned.
     */
    public Integer WidthValue;
    public Integer RatioValue;
    public Integer DiameterValue;
    public String SpeedRatingValue;
    public String[] SpeedRatingList;
    public Integer TyreTypeId;
    public WorkType[] TyreTypes;
    public Integer LoadIndex;
    public Integer PressureId;
    public PressureType[] PressureTypes;
    public Integer InnerId;
    public Integer MiddleId;
    public Integer OuterId;
    public Integer ManufacturerListId;
    public Manufacturer[] ManufacturerList;
    public Integer TyreOptionsValue;
    public WorkType[] TyreOptionsList;
    public String ExpiryDate;
    public String DOTCodeDate;
    public PreviousTyre PreviousTyre;
    public Boolean MultiOutcomeLowest;
}
