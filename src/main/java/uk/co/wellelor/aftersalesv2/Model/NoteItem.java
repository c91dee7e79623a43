/*
 * One note with its author, created time, status, text and type, all strings.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class NoteItem {
    public String CreatedBy;
    public String Created;
    public String Status;
    public String Note;
    public String Type;
}
