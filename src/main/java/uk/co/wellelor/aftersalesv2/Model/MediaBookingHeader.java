/*
 * Dealer id, booking id, JobNo, registration, salutation and status for one booking.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class MediaBookingHeader {
    public String DealerId;
    public Integer BookingId, JobNo;
    public String RegNo, Salutation, Status;
}
