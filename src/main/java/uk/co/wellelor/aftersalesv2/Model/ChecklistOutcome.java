/*
 * Pairs an OutcomeId, the same field name that ChecklistItem carries, with a description.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ChecklistOutcome {
    public Integer OutcomeId;
    public String Description;
}
