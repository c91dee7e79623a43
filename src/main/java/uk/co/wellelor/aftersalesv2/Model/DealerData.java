/*
 * One SiteDetails object with arrays of Dealers and VersionDetails entries.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class DealerData {
    public SiteDetails SiteDetails;
    public Dealers[] Dealers;
    public VersionDetails[] VersionDetails;
}
