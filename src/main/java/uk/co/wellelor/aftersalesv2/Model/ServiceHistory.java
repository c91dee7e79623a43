/*
 * One past service entry: date, account, invoice and job numbers, details, code, mileage and a
 * Double value.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ServiceHistory {
    public String Date;
    public String Account;
    public Integer InvoiceNo;
    public String JobNo;
    public String Details;
    public String BookingNo;
    public String Code;
    public Integer Mileage;
    public Double Value;
}
