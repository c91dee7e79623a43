/*
 * Two image strings, notes, operator, created time, a DamageType array, a type id and a ReadOnly
 * flag.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionVehicleDamage {
    public String DamageImage;
    public String DamageTemplateImage;
    public String Notes;
    public String OpName;
    public String Created;
    public DamageType[] DamageTypes;
    public Integer DamageTypeId;
    public Boolean ReadOnly;
}
