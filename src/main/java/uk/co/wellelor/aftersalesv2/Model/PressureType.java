/*
 * A pressure id, tyre type id, description and integer RAG value.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class PressureType {
    public Integer PressureId;
    public Integer TyreTypeId;
    public String PressureDesc;
    public Integer RAG;
}
