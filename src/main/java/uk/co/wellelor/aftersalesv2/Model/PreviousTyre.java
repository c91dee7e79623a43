/*
 * Tyre size values and load index as integers, a manufacturer list id, and the speed rating held
 * as a string.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class PreviousTyre {
    public Integer ManufacturerListId;
    public Integer WidthValue;
    public Integer RatioValue;
    public Integer DiameterValue;
    public Integer LoadIndex;
    public String SpeedRatingValue;
}
