/*
 * Dealer, registration, customer and vehicle strings, plus booking id, HcType and TypeId integers.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class CreateInspection {
    public String DealerId;
    public String RegNo;
    public String CustName;
    public String VehDesc;
    public Integer BookingId;
    public Integer HcType;
    public Integer TypeId;

}
