/*
 * Clock-on values, all strings, naming the dealer, booking, line, employee, registration, allowed
 * value and work type.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ClockOn {
    public String DealerId;
    public String BookingId;
    public String LineId;
    public String EmpNo;
    public String RegNo;
    public String Allowed;
    public String WorkType;
}
