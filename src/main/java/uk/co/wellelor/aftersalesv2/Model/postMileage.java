/*
 * Inbound and outbound mileage readings keyed to one booking id.
 */
package uk.co.wellelor.aftersalesv2.Model;

/**
 * Used to update mileage
 */
public class postMileage {
    public Integer UniqueBookingId;
    public Integer MileageIn;
    public Integer MileageOut;
    public Integer Opnum;
}
