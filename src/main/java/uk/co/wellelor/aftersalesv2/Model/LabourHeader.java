/*
 * One labour line of a booking. It holds ids, six note strings, times, price, clocking state and
 * its colours, and authorisation values. It also carries the last tech note and the last write-up
 * as WriteUpDetail objects.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class LabourHeader {
    public String BookingId;
    public Integer LineId;
    public String RepairCodeId;
    public String Note1;
    public String Note2;
    public String Note3;
    public String Note4;
    public String Note5;
    public String Note6;
    /**
     * Allowed, TargetTime and TotalTimeTaken are boxed Doubles while Price is a String, so
     * arithmetic on Price needs parsing first.
     */
    public Double Allowed;
    public Double TargetTime;
    public String Price;
    public Boolean RegularWork;
    public String WorkType;
    public String ClockedOn;
    public String DealerId;
    public Integer Authorise;
    public Boolean AuthorityLabour;
    public String ClockingStatus;
    public String ClockingStatusDescription;
    public String ClockingStatusBackColour;
    public String ClockingStatusForeColour;
    public Double TotalTimeTaken;
    public Boolean TechClockedOn;
    public Integer LabourClockStatus;
    public Integer CauseCureWriteUp;
    public Boolean AllowLabourClocking;
    public Boolean HasTechNotes;
    public Boolean HasWriteup;
    public WriteUpDetail LastTechNote;
    public WriteUpDetail LastWriteup;
    public String TriageURL;

    /**
     * The getters expose only seven fields; the rest are read directly as public fields.
     */
    public Integer getLineId() {
        return LineId;
    }

    public String getRepairCodeId() {
        return RepairCodeId;
    }

    public String getNote1() {
        return Note1;
    }

    public Double getAllowed() {
        return Allowed;
    }

    public String getPrice() {
        return Price;
    }

    public String getClockedOn() {
        return ClockedOn;
    }

    public Boolean getTechClockedOn() {
        return TechClockedOn;
    }
}
