/*
 * One inspection row: ids, created, input-completed and closed date strings, a check type name and
 * two Boolean flags.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionSummaryItem {
    public Integer Id;
    public Integer BookingId;
    public String CreatedDate;
    public String InputCompleted;
    public String ClosedDate;
    public String CheckTypeName;
    public Integer UniqueBookingId;
    public Boolean PartsPicked;
    public Boolean Authorised;
}
