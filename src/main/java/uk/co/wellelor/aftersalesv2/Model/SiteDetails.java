/*
 * Site-wide strings: the media base URL and key, database version and site name.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class SiteDetails {
    public String MediaBaseURL;
    public String MediaSecurityKey;
    public String DatabaseVersion;
    public String SiteName;
}
