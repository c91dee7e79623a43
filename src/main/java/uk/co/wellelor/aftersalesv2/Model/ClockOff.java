/*
 * Clock-off values, all held as strings, even Allowed and NextDue, so any number or date stays
 * text.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ClockOff {
    public String DealerId;
    public String BookingStatus;
    public String LabourStatus;
    public String SaleType;
    public String TechStatus;
    public String EmpNo;
    public String Allowed;
    public String NextDue;
    public String Notes;
}
