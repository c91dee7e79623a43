/*
 * Four nullable integer ids, nested inside the inspection item payload.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class postBrakeMeasurements {
    public Integer OSOuterId;
    public Integer OSInnerId;
    public Integer NSInnerId;
    public Integer NSOuterId;
}
