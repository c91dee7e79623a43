/*
 * Holds four integer ids, NS and OS inner and outer, plus one Boolean flag.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class BrakeMeasurement {
    public Integer NSInnerId;
    public Integer NSOuterId;
    public Integer OSInnerId;
    public Integer OSOuterId;
    public Boolean LeftRightInnerOuterLowest;
}
