/*
 * Shares the booking status, work type and sale type lists, clocking statuses and defaults found
 * in ClockingData, and adds a CurrentLine held as a LabourHeader.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class SwitchLineData {
    public BookingStatus[] BookingStatuses;
    public WorkType[] WorkTypes;
    public String[] SaleTypes;
    public LabourHeader CurrentLine;
    public LabourClockingStatus[] LabourClockingStatuses;
    public Boolean AllowTechToClaimHours;
    public Integer LabourClockStatus;
    public String DefaultWorkType;
    public String DefaultSaleType;
}
