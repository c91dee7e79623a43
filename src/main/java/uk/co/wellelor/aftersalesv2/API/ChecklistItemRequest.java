/*
 * Request for one checklist entry, adding a check identifier and a unique booking identifier.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ChecklistItemRequest extends APIHeader {
    public Integer CheckId;
    public Integer UniqueBookingId;
}
