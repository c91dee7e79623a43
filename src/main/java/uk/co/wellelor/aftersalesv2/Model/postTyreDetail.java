/*
 * Tyre values without TyreDetail's option arrays, holding only single ids and values.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class postTyreDetail {
    public Integer WidthValue;
    public Integer RatioValue;
    public Integer DiameterValue;
    public String SpeedRatingValue;
    public Integer TyreTypeId;
    /**
     * Named LoadIndex in TyreDetail, just as ManufacturerId there is ManufacturerListId, so the
     * two classes do not line up field for field.
     */
    public Integer LoadIndexValue;
    public Integer PressureId;
    public Integer InnerId;
    public Integer MiddleId;
    public Integer OuterId;
    public Integer ManufacturerId;
    public Integer TyreOptionsValue;
    public String ExpiryDate;
    public String DOTCodeDate;
}
