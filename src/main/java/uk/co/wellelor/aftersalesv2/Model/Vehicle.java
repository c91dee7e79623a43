/*
 * Holds a vehicle's identity, linked customer and company ids, description, and service, test and
 * warranty dates as public fields.
 */
package uk.co.wellelor.aftersalesv2.Model;

/**
 * Used to provide information of a vehicle
 */
public class Vehicle {
    public String VehId;
    public String RegNo;
    public String CustId;
    /**
     * Boolean wrapper, so status can be null as well as true or false.
     */
    public Boolean Status;
    public String CompId;
    public String Type;
    public String Account;
    public Boolean New;
    public String Colour;
    public String Description;
    /**
     * Every date field here is a plain string, so format and parsing are left to the reader.
     */
    public String RegDate;
    public String SaleDate;
    public String Model;
    public String Variant;
    public Integer ModelYear;
    public String Engine;
    public String Franchise;
    public String LastServ;
    public String LastMot;
    public String WarExpDate;
    public String LastWork;
    public String Chassis;
    public String ExtWarDate;
    public String RadioCode;
    public String NextServ;
    public String NextMot;
    public String DealerId;
}
