/*
 * Plain holder of three public, unvalidated string fields with no behaviour.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class TechStatus {
    public String DealerId;
    public String EmpNo;
    public String NonProductiveValue;
}
