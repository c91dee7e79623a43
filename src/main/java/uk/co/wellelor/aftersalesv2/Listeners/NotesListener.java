/*
 * Callback receiving notes as an array of note items inside an API result.
 */
package uk.co.wellelor.aftersalesv2.Listeners;

import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.Model.NoteItem;

public interface NotesListener {
    void ReceiveNotes(APIResponseResult<NoteItem[]> result);
}
