/*
 * Despite its plural name, describes one dealer: codes, marque, UID, two integers, two Boolean
 * flags and a Scripts object.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Dealers {
    public String Description;
    public String DealerCode;
    public String BrandDealerId;
    public String Marque;
    public String OpType;
    public String UID;
    public Integer OnlineEVC;
    public Integer ChunkSize;
    public Boolean OCWWorkshopModeCheck;
    public Boolean DealerMapping;
    public Scripts Scripts;
}
