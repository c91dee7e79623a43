/*
 * A manufacturer id and name, both held as strings.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Manufacturer {
    public String ManufacturerId;
    public String ManufacturerName;
}
