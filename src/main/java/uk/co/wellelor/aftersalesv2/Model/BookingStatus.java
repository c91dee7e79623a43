/*
 * Plain holder for a booking status code, description, background colour and outstanding-check
 * flag.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class BookingStatus {
    public String Code;
    public String Description;
    public String BackColour;
    public Boolean HasOutstandingMandatoryChecks;
}
