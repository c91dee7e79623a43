/*
 * Bundles booking statuses, work types, sale types, labour clocking statuses and non-productive
 * types with default work and sale types and several Boolean flags.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ClockingData {
    public BookingStatus[] BookingStatuses;
    public WorkType[] WorkTypes;
    public String[] SaleTypes;
    public Boolean AllowTechToClaimHours;
    public LabourClockingStatus[] LabourClockingStatuses;
    public String DefaultWorkType;
    public String DefaultSaleType;
    public Boolean MandatoryMileageOnCheckIn;
    public Boolean MandatoryMileageOnCheckOut;
    public Integer LabourClockStatus;
    public NonProductiveType[] NonProductiveTypes;
}
