/*
 * Request for one labour line by booking, dealer and line number, with the ClockingLog flag.
 */
package uk.co.wellelor.aftersalesv2.API;

public class LabourLineDetailRequest extends APIHeader {
    public Integer Booking;
    public String Dealer;
    public Integer LineNo;
    public Boolean ClockingLog;
}
