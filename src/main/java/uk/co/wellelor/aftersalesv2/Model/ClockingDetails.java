/*
 * One clocking record with line, booking, registration, description, on and off times, allowed and
 * paid, all held as strings.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ClockingDetails {
    public String TheLine;
    public String Booking;
    public String RegNo;
    public String Description;
    public String DateTimeOn;
    public String DateTimeOff;
    public String Allowed;
    public String Paid;
}
