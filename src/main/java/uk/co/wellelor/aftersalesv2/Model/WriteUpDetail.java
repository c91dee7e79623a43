/*
 * One note entry tied to a booking and employee, with flags for clocking logs and read-only state.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class WriteUpDetail {
    public Integer LineNo;
    public Integer Id;
    public String Name;
    public String Updated;
    public Integer Booking;
    public Integer EmpNo;
    public Boolean IsClockingLog;
    public Boolean ReadOnly;
    public String Notes;
    public String DealerId;
}
