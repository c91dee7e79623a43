/*
 * Values for switching a labour line, all held as strings, including Target, NextDue and Taken, so
 * numbers and times travel as text.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class SwitchLine {
    public String BookingId;
    public String LineId;
    public String DealerId;
    public String LabourStatus;
    public String BookingStatus;
    public String SaleType;
    public String EmpNo;
    public String Notes;
    public String WorkType;
    public String RegNo;
    public String Target;
    public String NextDue;
    public String Taken;
}
