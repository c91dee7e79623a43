/*
 * Holds one booking's fields as public values, mostly boxed, so any of them can be null when
 * unset. The constructor fills only seven list-level fields: booking id, registration, salutation,
 * in and out times, status description and status colour. The getters expose just those same
 * seven. Every other field stays null until it is assigned directly.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class BookingDetails {
    public Integer BookingId;
    public String RegNo;
    public String Salutation;
    public String DateTimeIn;
    public String DateTimeOut;
    public String StatusDescription;
    public String StatusBackColour;
    public String DealerId;
    public String Team;
    public Integer UniqueBookingId;
    public String BayNo;
    public String Chassis;
    public String KeyNo;
    public Integer MileageIn;
    public Integer MileageOut;
    public String Facilities;
    public String Email;
    public String VehId;
    public String VehDesc;
    public String Account;
    public String Status;
    public String DateReg;
    /**
     * The Boolean flags here are boxed, so a null left by the constructor throws
     * NullPointerException if it is unboxed in a condition.
     */
    public Boolean TechClockedOn;
    public Integer LabourClockStatus;
    public Boolean MandatoryMileageOnCheckIn;
    public Boolean MandatoryMileageOnCheckOut;
    public Boolean CanClock;
    public Integer ChecklistCount;
    public Boolean PartsPicked;
    public Boolean InspectionAuthorised;
    public Integer Authorise;
    public Integer InspectionId;
    public Integer NoteCount;
    public String DealerUid;
    public String OCWBrand;
    /**
     * Labour lines for the booking, each a LabourHeader; this stays null unless it is assigned,
     * because the constructor leaves it unset.
     */
    public LabourHeader[] Labour;
    public String PayType;

    /**
     * Stores each argument as given, with no checks, so null arguments stay null.
     */
    public BookingDetails(Integer bookingId, String regNo, String salutation, String dateTimeIn, String dateTimeOut, String statusDescription, String statusBackColour) {
        BookingId = bookingId;
        RegNo = regNo;
        Salutation = salutation;
        DateTimeIn = dateTimeIn;
        DateTimeOut = dateTimeOut;
        StatusDescription = statusDescription;
        StatusBackColour = statusBackColour;
    }

    public Integer getBookingId() {
        return BookingId;
    }

    public String getRegNo() {
        return RegNo;
    }

    public String getSalutation() {
        return Salutation;
    }

    public String getDateTimeIn() {
        return DateTimeIn;
    }

    public String getDateTimeOut() {
        return DateTimeOut;
    }

    public String getStatusDescription() {
        return StatusDescription;
    }

    public String getStatusBackColour() {
        return StatusBackColour;
    }
}
