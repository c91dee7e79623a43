/*
 * Release record in which VersionCode is primitive and GeminiVersion defaults to zero, so both
 * read as numbers when unset.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class VersionDetails {
    public String UpdateURL;
    public String VersionName;
    public int VersionCode;
    public Boolean PrimaryVersion;
    public String VersionDescription;
    public String ReleaseNotes;
    public Integer GeminiVersion=0;
}
