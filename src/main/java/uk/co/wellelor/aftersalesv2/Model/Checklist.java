/*
 * Three boxed mileage readings, in, out and latest, plus the ChecklistItem array.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Checklist {
    public Integer MileageIn;
    public Integer MileageOut;
    public Integer MileageLatest;
    public ChecklistItem[] ChecklistItems;
}
