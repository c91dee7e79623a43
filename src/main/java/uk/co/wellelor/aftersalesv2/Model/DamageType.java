/*
 * A damage type's letter, name and colour, all held as strings.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class DamageType {
    public String Letter;
    public String Name;
    public String Colour;
}
