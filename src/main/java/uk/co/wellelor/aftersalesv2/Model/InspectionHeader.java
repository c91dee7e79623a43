/*
 * Summary of one inspection. It holds booking and vehicle details, start, completion and close
 * times as strings, and mileage. It counts the items inspected, identified and sold, each with a
 * RAG string. Clocking options include the JobTypes list, the CheckTypes list and the
 * ClockingHealthCheckLine labour line.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class InspectionHeader {
    public Integer BookingId;
    public String Vehicle;
    public String Chassis;
    public String InspectionType;
    public String Started;
    public String Completed;
    public String Status;
    public String Email;
    public String Customer;
    public Integer Mileage;
    public Integer MileageLatest;
    public Integer ItemsInspected;
    public Integer ItemsIdentified;
    public Integer ItemsSold;
    public String ItemsInspectedRAG;
    public String ItemsIdentifiedRAG;
    public String ItemsSoldRAG;
    public Boolean ForceVHCClocking;
    public Boolean NotInspected;
    public String JobType;
    public WorkType[] JobTypes;
    public Boolean SwitchLine;
    public LabourHeader ClockingHealthCheckLine;
    public CheckTypes[] CheckTypes;
    public String Closed;
    public String OCWBrand;
}
