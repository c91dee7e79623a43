/*
 * Inspection id, mileage, job and type ids, and an input-completed flag.
 */
package uk.co.wellelor.aftersalesv2.Model;

/**
 * Details for a job
 */
public class postInspectionHeader {
    public Integer InspectionId;
    public Integer Mileage;
    public Integer JobType;
    public Integer TypeId;
    public Boolean InputCompleted;
}
