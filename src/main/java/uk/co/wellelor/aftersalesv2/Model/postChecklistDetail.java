/*
 * Ties one checklist check and outcome, plus comments and a reference, to a booking.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class postChecklistDetail {
    public Integer UniqueBookingId;
    public Integer CheckId;
    public Integer OutcomeId;
    public String Comments;
    public String RefNo;
    public Integer Opnum;
}
