/*
 * Pairs one ChecklistItem with an array of ChecklistOutcome entries.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ChecklistDetails {
    public ChecklistItem checklistItem;
    public ChecklistOutcome[] checklistOutcomes;
}
