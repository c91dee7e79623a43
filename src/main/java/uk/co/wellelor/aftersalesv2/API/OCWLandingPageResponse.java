/*
 * Reply that carries a single URL string in the Url field.
 */
package uk.co.wellelor.aftersalesv2.API;

public class OCWLandingPageResponse {
    public String Url;
}
