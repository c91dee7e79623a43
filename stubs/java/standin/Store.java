// Stand-in for the dealer's server (not the real one): the data it keeps, seeded from stubs/seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Everything the stand-in knows. Fields are public so tests can read and arrange them; lock on the Store to change them. */
public class Store {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static class Site {
        public String SiteName, MediaBaseURL, MediaSecurityKey, DatabaseVersion, RegistrationKey;
        public String OffSiteStatus, AllocatedStatus, OCWLandingPage;
        /** The cloud id the site has moved to; when set, every reply carries it in x-rtc-forcecloud. */
        public String CloudId;
        public boolean RequireDeviceRegistration;
    }

    public static class Dealer {
        public String DealerCode, Description, Marque, UID, BrandDealerId, HealthCheckRepairCode;
        public Integer ChunkSize, OnlineEVC;
        public Boolean OCWWorkshopModeCheck, DealerMapping;
        public JsonObject Scripts;
        public boolean AllowTechToClaimHours, MandatoryMileageOnCheckIn, MandatoryMileageOnCheckOut, ForceVHCClocking, AllowClockOnUnsigned;
        public int LabourClockStatus;
        public List<Integer> CheckTypes = new ArrayList<>();
    }

    public static class User {
        public String AgentNumber, Password, Name, Email, OpType;
        public List<String> Dealers = new ArrayList<>();
        public boolean PasswordExpired, PDALabour, PDAClocking, PDAAttendance, ShowStatistics, AuthorisedJobs;
        public List<String> OldPasswords = new ArrayList<>();
        public int FailedLogins;
    }

    public static class Booking {
        public Integer UniqueBookingId, BookingId, MileageIn = 0, MileageOut = 0, Authorise;
        public String DealerId, VehId, RegNo, Salutation, Surname, Email, DateTimeIn, DateTimeOut, Status, Facilities = "";
        public String Account, PayType, KeyNo, BayNo, Team, OCWBrand;
        public Boolean PartsPicked = false, InspectionAuthorised = false;
        public List<String> AllocatedTo = new ArrayList<>();
        public List<Line> Labour = new ArrayList<>();
        public List<CheckItem> Checklist = new ArrayList<>();
        public List<JsonObject> Notes = new ArrayList<>();
    }

    public static class Line {
        public Integer LineId, Authorise, CauseCureWriteUp = 0;
        public String RepairCodeId, Note1 = "", Note2 = "", Note3 = "", Note4 = "", Note5 = "", Note6 = "";
        public String Price = "0.00", WorkType, ClockingStatus = "", TriageURL = "", NextDue;
        public Double Allowed = 0.0, TargetTime;
        public Boolean RegularWork = false, AuthorityLabour = false;
        public List<WriteUp> WriteUps = new ArrayList<>();
    }

    /** A write-up (Kind "W") or a technician note (Kind "T") on a labour line. */
    public static class WriteUp {
        public Integer Id, EmpNo;
        public String Name, Updated, Notes, Kind = "W";
        public Boolean IsClockingLog = false, ReadOnly = false;
    }

    public static class CheckItem {
        public Integer CheckId, OutcomeId;
        public String Description, Comments = "", RefNo = "", Completed = "", OpName = "";
    }

    /** One clocking. Booking > 0 is a job line; Booking < 0 is non-productive time (-1 for the first type, ...). */
    public static class Clock {
        public int Id, Booking;
        public Integer UniqueBookingId, LineId;
        public String EmpNo, DealerId, NpCode, RegNo = "", Description = "", WorkType, SaleType, DateTimeOn, DateTimeOff = "", Paid = "";
        public double Allowed;
    }

    /** Attendance of one technician at one dealer; the key in TechStates is agent + "|" + dealer. */
    public static class TechState {
        public String StartedWork, NpCode;
    }

    public static class CheckType {
        public Integer Id;
        public String Name;
        public List<Sec> Sections = new ArrayList<>();
    }

    public static class Sec {
        public Integer SectionId;
        public String SectionName;
        public Boolean Mandatory = false;
        public List<Sub> SubSections = new ArrayList<>();
    }

    public static class Sub {
        public Integer SubSectionId, SubSectionType = 1;
        public String SubSectionName;
        public Boolean Mandatory = false, SingleEntry = false;
    }

    public static class Inspection {
        public Integer Id, BookingId, UniqueBookingId, TypeId, JobType, Mileage = 0;
        public String DealerId, RegNo, OpNum, Started = "", Completed = "", Closed = "";
        public Boolean Authorised = false, PartsPicked = false;
        public List<Itm> Items = new ArrayList<>();
        /** "section,subsection" -> true (marked green) or false (marked not inspected). */
        public Map<String, Boolean> Greens = new HashMap<>();
        /** "section,subsection" -> previous item mapped onto it (ItemDetails, RAG). */
        public Map<String, JsonObject> Mapped = new HashMap<>();
        public List<JsonObject> UnmappedPreviousItems = new ArrayList<>();
        public JsonObject Damage;
        /** Set by SetInspectionMediaFlags once the media host holds photos / videos for the inspection. */
        public boolean HasPhotos, HasVideos;
    }

    public static class Itm {
        public Integer SectionId, SubSectionId, ItemId, OutcomeId, RAG, FollNum, FollType, VideoStatus;
        public String Details = "", FollDate;
        public Boolean NoParts, Sold = false;
        public JsonObject TyreDetails, BrakeMeasurements;
    }

    public Site Site;
    public List<String> Devices = new ArrayList<>();
    public List<Dealer> Dealers = new ArrayList<>();
    public List<User> Users = new ArrayList<>();
    public JsonObject PasswordRules;
    public JsonArray Versions, WorkTypes, SaleTypes, NonProductiveTypes, BookingStatuses, LabourClockingStatuses;
    public JsonArray ChecklistOutcomes, AddLabourData, JobTypes, DamageTypes, Media;
    public String DefaultWorkType, DefaultSaleType;
    public List<JsonObject> Vehicles = new ArrayList<>();
    public List<Booking> Bookings = new ArrayList<>();
    public List<Clock> Clockings = new ArrayList<>();
    public Map<String, TechState> TechStates = new HashMap<>();
    public List<CheckType> CheckTypes = new ArrayList<>();
    public JsonObject Outcomes, TyreData;
    public List<Inspection> Inspections = new ArrayList<>();
    /** Mails the server would have sent (forgotten password / agent number). */
    public List<String> Outbox = new ArrayList<>();
    /** Base64 PNG shown as the damage template. */
    public String DamageTemplateImage;

    private static final Pattern TODAY = Pattern.compile("^today([+-]\\d+)?(T.*)?$");

    public static Store load(File seedFile) throws IOException {
        JsonElement tree = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        Store s = GSON.fromJson(resolveDates(tree), Store.class);
        s.DamageTemplateImage = java.util.Base64.getEncoder().encodeToString(MediaHost.picture("Vehicle damage template", 240, 120, "png"));
        return s;
    }

    /** Replaces "today", "today+N" and "today-N" (with an optional THH:mm:ss) by real dates. */
    static JsonElement resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TODAY.matcher(e.getAsString());
            if (m.matches()) {
                LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                return new JsonPrimitive(d + (m.group(2) == null ? "T00:00:00" : m.group(2)));
            }
        }
        return e;
    }

    public static String now() {
        return LocalDateTime.now().format(ISO);
    }

    static LocalDateTime parse(String s) {
        if (s == null || s.isEmpty()) return null;
        return LocalDateTime.parse(s.length() == 16 ? s + ":00" : s, ISO);
    }

    // ---- look-ups ----

    public User user(String agent) {
        for (User u : Users) if (u.AgentNumber.equals(agent)) return u;
        return null;
    }

    public Dealer dealer(String code) {
        for (Dealer d : Dealers) if (d.DealerCode.equalsIgnoreCase(code)) return d;
        return null;
    }

    public Booking bookingByUbid(int ubid) {
        for (Booking b : Bookings) if (b.UniqueBookingId == ubid) return b;
        return null;
    }

    public Booking booking(String dealer, int bookingId) {
        for (Booking b : Bookings) if (b.BookingId == bookingId && b.DealerId.equalsIgnoreCase(dealer)) return b;
        return null;
    }

    public Line line(Booking b, int lineId) {
        if (b != null) for (Line l : b.Labour) if (l.LineId == lineId) return l;
        return null;
    }

    public JsonObject vehicle(String vehIdOrReg) {
        for (JsonObject v : Vehicles)
            if (str(v, "VehId").equalsIgnoreCase(vehIdOrReg) || norm(str(v, "RegNo")).equals(norm(vehIdOrReg))) return v;
        return null;
    }

    public JsonObject vehicleByVin(String vin) {
        for (JsonObject v : Vehicles) if (str(v, "Chassis").equalsIgnoreCase(vin)) return v;
        return null;
    }

    public JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    public CheckType checkType(Integer id) {
        for (CheckType c : CheckTypes) if (c.Id.equals(id)) return c;
        return null;
    }

    public Inspection inspection(int id) {
        for (Inspection i : Inspections) if (i.Id == id) return i;
        return null;
    }

    public Clock openJob(String agent) {
        for (Clock c : Clockings) if (c.EmpNo.equals(agent) && c.Booking > 0 && c.DateTimeOff.isEmpty()) return c;
        return null;
    }

    public Clock openClock(String agent, String dealer) {
        for (Clock c : Clockings) if (c.EmpNo.equals(agent) && c.DealerId.equalsIgnoreCase(dealer) && c.DateTimeOff.isEmpty()) return c;
        return null;
    }

    public Clock openOnLine(int ubid, int lineId) {
        for (Clock c : Clockings)
            if (c.Booking > 0 && c.DateTimeOff.isEmpty() && c.UniqueBookingId != null && c.UniqueBookingId == ubid && c.LineId != null && c.LineId == lineId) return c;
        return null;
    }

    public TechState tech(String agent, String dealer) {
        return TechStates.computeIfAbsent(agent + "|" + dealer.toUpperCase(), k -> new TechState());
    }

    int nextClockId() {
        int max = 0;
        for (Clock c : Clockings) max = Math.max(max, c.Id);
        return max + 1;
    }

    int nextWriteUpId() {
        int max = 0;
        for (Booking b : Bookings) for (Line l : b.Labour) for (WriteUp w : l.WriteUps) max = Math.max(max, w.Id);
        return max + 1;
    }

    int nextInspectionId() {
        int max = 9000;
        for (Inspection i : Inspections) max = Math.max(max, i.Id);
        return max + 1;
    }

    int nextItemId() {
        int max = 1000;
        for (Inspection i : Inspections) {
            for (Itm t : i.Items) max = Math.max(max, t.ItemId);
            for (JsonObject u : i.UnmappedPreviousItems) max = Math.max(max, u.get("ItemId").getAsInt());
        }
        return max + 1;
    }

    // ---- small helpers ----

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static String norm(String reg) {
        return reg == null ? "" : reg.replace(" ", "").toUpperCase();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
