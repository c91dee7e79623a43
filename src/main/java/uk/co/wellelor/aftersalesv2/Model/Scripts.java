/*
 * Three workshop-mode text strings, carried on each Dealers entry.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Scripts {
    public String WorkshopModeEngaged;
    public String WorkshopModeDisablePrompt;
    public String WorkshopModeEnablePrompt;
}
