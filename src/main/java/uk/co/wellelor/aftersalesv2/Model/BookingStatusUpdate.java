/*
 * Three string fields, booking id, dealer id and status, all held as text.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class BookingStatusUpdate {
    public String BookingId;
    public String DealerId;
    public String Status;
}
