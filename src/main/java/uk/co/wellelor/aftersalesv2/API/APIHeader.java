/*
 * Credential and site fields shared by the request types, which either extend this class or hold
 * it as a field.
 */
package uk.co.wellelor.aftersalesv2.API;

import java.io.Serializable;

public class APIHeader implements Serializable {
    public String Sitename;
    public String MediaKey;
    public String URL;
    public String Username;
    public String Password;
}
