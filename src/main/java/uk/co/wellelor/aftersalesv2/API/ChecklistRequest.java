/*
 * Request for a booking's checklist, adding only the unique booking identifier to the header
 * fields.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ChecklistRequest extends APIHeader {
    public Integer UniqueBookingId;
}
