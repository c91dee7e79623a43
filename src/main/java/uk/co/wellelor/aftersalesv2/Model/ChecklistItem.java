/*
 * One check: its id, description, outcome id, operator name, completed text, comments and RefNo.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class ChecklistItem {
    public Integer CheckId;
    public String Description;
    public Integer OutcomeId;
    public String OpName;
    public String Completed;
    public String Comments;
    public String RefNo;
}
