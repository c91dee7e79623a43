/*
 * One OutcomeList entry: id, integer RAG, three Boolean flags, FollNum, FollType, short name and
 * details.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class Outcome {
    public Integer OutcomeId;
    public Integer RAG;
    public Boolean NoParts;
    public Boolean NoLabour;
    public Boolean PartsAssistance;
    public Integer FollNum;
    public Integer FollType;
    public String ShortName;
    public String Details;
}
