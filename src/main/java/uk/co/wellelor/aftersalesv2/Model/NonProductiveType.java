/*
 * A description and code pair, listed in ClockingData and TechStatusListeners.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class NonProductiveType {
    public String Description;
    public String Code;
}
