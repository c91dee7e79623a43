/*
 * Carries one operator's identity, boolean flags, time totals, current booking and labour line,
 * and summary figures as public fields with no logic.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class UserAccount {
    public String OpType;
    public Integer OpNum;
    public Integer UniqueBookingId;
    public String Name;
    public Double Allowed;
    public Double TotalTimeTaken;
    public Double TotalHours;
    public String Status;
    public Boolean PDAAttendance;
    public Boolean PDALabour;
    public Boolean PDAClocking;
    public Integer AssignedJobs;
    public Boolean ISOnly;
    public Boolean AuthorisedJobs;
    public String BookingDealer;
    public String Booking;
    public String RegNo;
    /**
     * Nested object, so it stays null unless a caller assigns one.
     */
    public LabourHeader CurrentLine;
    public String StartedWork;
    public String LastClockEntry;
    /**
     * The percentage and the average are held as strings, so any arithmetic needs parsing first.
     */
    public String ClockingEfficiencyPerc;
    public String InspectionTimeAvg;
    public Boolean ShowStatistics;
    public Integer LabourLineNo;
}
