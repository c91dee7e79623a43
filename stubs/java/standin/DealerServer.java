// Stand-in for the dealer's server (not the real one): answers the app's calls under /gemini/api/ over HTTPS from the Store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static standin.Store.map;
import static standin.Store.norm;
import static standin.Store.str;

/**
 * HTTPS server at https://host:port/gemini/api/{Call}/... with a self-signed certificate (CN and SAN rtcwebserver,
 * made at start with the JDK's keytool). Every reply is HTTP 200 {"Status","Message","Response"}; while the site's
 * CloudId is set, every reply also carries it in the header x-rtc-forcecloud (the site's move to the cloud).
 */
public class DealerServer {
    public final Store store;
    private final HttpsServer server;
    private final File dir;
    /** Which list (1 write-ups, 0 tech notes) each user last read per line, so a new entry lands in that list. */
    private final Map<String, String> lastNotesList = new HashMap<>();

    /** The reply envelope. */
    static class Reply {
        final String Status, Message;
        final Object Response;

        Reply(String status, String message, Object response) {
            Status = status;
            Message = message;
            Response = response;
        }
    }

    static class Fail extends RuntimeException {
        final Reply reply;

        Fail(String status, String message, Object response) {
            super(message);
            reply = new Reply(status, message, response);
        }
    }

    private DealerServer(Store store, HttpsServer server, File dir) {
        this.store = store;
        this.server = server;
        this.dir = dir;
    }

    public static DealerServer start(int port, File storeDir) throws Exception {
        return start(port, storeDir, null);
    }

    /** As start(port, storeDir), with the media host's base URL handed to the app as MediaBaseURL (null keeps the seed's). */
    public static DealerServer start(int port, File storeDir, String mediaBaseUrl) throws Exception {
        Store store = Store.load(seedFile());
        if (mediaBaseUrl != null) store.Site.MediaBaseURL = mediaBaseUrl;
        storeDir.mkdirs();
        JsonArray codes = new JsonArray();
        for (Store.Dealer d : store.Dealers) codes.add(d.DealerCode);
        JsonObject site = new JsonObject();
        site.addProperty("SiteName", store.Site.SiteName);
        site.addProperty("MediaSecurityKey", store.Site.MediaSecurityKey);
        site.add("DealerCodes", codes);
        Files.writeString(new File(storeDir, "site.json").toPath(), Store.GSON.toJson(site));
        seedMedia(store, storeDir);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        DealerServer ds = new DealerServer(store, s, storeDir);
        s.createContext("/", ds::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return ds;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("aftersales-standin").toFile();
        DealerServer ds = start(port, dir);
        ds.printSettings();
    }

    void printSettings() {
        System.out.println("Dealer server stand-in running (not the real server). Store: " + dir);
        System.out.println("  Server to type into the app's settings: localhost:" + port());
        System.out.println("  Media base URL handed to the app: " + store.Site.MediaBaseURL);
        System.out.println("  Log in as technician 1001 / Spanner1 (seed users in stubs/seed.json)");
    }

    static File seedFile() {
        String p = System.getProperty("standin.seed");
        if (p != null) return new File(p);
        for (String c : new String[]{"stubs/seed.json", "seed.json", "../stubs/seed.json"}) if (new File(c).exists()) return new File(c);
        try {
            File f = new File(DealerServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 4 && f != null; i++, f = f.getParentFile())
                if (new File(f, "stubs/seed.json").exists()) return new File(f, "stubs/seed.json");
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("stubs/seed.json not found (set -Dstandin.seed=...)");
    }

    private static SSLContext sslContext() throws Exception {
        File tmp = Files.createTempDirectory("standin-tls").toFile();
        File ks = new File(tmp, "server.p12");
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "rtcwebserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=rtcwebserver", "-ext", "SAN=dns:rtcwebserver", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        ks.delete();
        tmp.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Puts the seed's booking media (small generated JPEGs) into the shared media index once. */
    private static void seedMedia(Store store, File dir) {
        if (store.Media == null) return;
        MediaHost.withIndex(dir, index -> {
            for (JsonElement el : store.Media) {
                JsonObject m = el.getAsJsonObject();
                boolean have = false;
                for (JsonElement e : index) have |= str(e.getAsJsonObject(), "FileName").equals(str(m, "FileName"));
                if (have) continue;
                int id = 1;
                for (JsonElement e : index) id = Math.max(id, e.getAsJsonObject().get("MediaId").getAsInt() + 1);
                byte[] jpg = MediaHost.picture(str(m, "Caption"), 320, 240, "jpg");
                String file = id + "-" + str(m, "FileName");
                try {
                    Files.write(new File(new File(dir, "media"), file).toPath(), jpg);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                JsonObject e = m.deepCopy();
                e.addProperty("MediaId", id);
                e.addProperty("File", file);
                e.addProperty("FileType", 2);
                e.addProperty("Size", jpg.length);
                e.addProperty("Complete", true);
                if (!e.has("InspectionId")) e.addProperty("InspectionId", 0);
                if (!e.has("ItemId")) e.addProperty("ItemId", 0);
                index.add(e);
            }
            return null;
        });
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (!raw.startsWith("/gemini/api/")) throw fail("4000", "Unknown path " + raw);
            String[] seg = raw.substring("/gemini/api/".length()).split("/", -1);
            List<String> a = new ArrayList<>();
            for (int i = 1; i < seg.length; i++) a.add(URLDecoder.decode(seg[i].replace("+", "%2B"), StandardCharsets.UTF_8));
            String body = ex.getRequestMethod().equals("POST") ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
            JsonElement json = body == null || body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
            synchronized (store) {
                Object r = route(ex.getRequestMethod() + " " + seg[0], a, json, ex.getRequestHeaders());
                reply = r instanceof Reply ? (Reply) r : new Reply("1000", "OK", r);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            reply = new Reply("4000", "Invalid request - " + e, null);
        }
        byte[] out = Store.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        String cloudId = store.Site.CloudId;
        if (cloudId != null && !cloudId.isEmpty()) ex.getResponseHeaders().set("x-rtc-forcecloud", cloudId);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    static Fail fail(String status, String message) {
        return new Fail(status, message, null);
    }

    private Object route(String call, List<String> a, JsonElement body, Headers h) {
        JsonObject o = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (call) {
            case "GET IsMediaConfigured": return isMediaConfigured(h);
            case "POST RegisterCloudDevice": return registerDevice(o);
            case "GET AuthLogin": return authLogin(a, h);
            case "GET GetDealers": return dealerData(auth(h), false);
            case "GET GetVersionDetails": // also reached from Settings before anyone has logged in
                if (h.getFirst("gem-auth-username") != null) auth(h);
                return versions();
            case "GET GetPasswordRules": return store.PasswordRules;
            case "POST ResetPassword": return resetPassword(body, h);
            case "GET ForgotPassword": return forgotPassword(h);
            case "GET ForgotAgent": return forgotAgent(a);
            case "GET GetUserAllocatedBookings": return allocated(a, h);
            case "GET Bookings": return search(a, h);
            case "GET GetBookingDetail": return bookingDetail(a, h);
            case "GET GetBookingStatusList": return statusList(a, h);
            case "POST UpdateBookingStatus": return updateStatus(o, h);
            case "GET GetChecklist": return checklist(a, h);
            case "POST SaveMileage": return saveMileage(o, h);
            case "GET GetChecklistDetail": return checklistDetail(a, h);
            case "POST SaveChecklistDetail": return saveChecklistDetail(o, h);
            case "GET getTechnicianNotes": return bookingFor(auth(h), num(a, 0)).Notes;
            case "GET GetServiceHistory": return serviceHistory(a, h);
            case "GET GetVehicle": return vehicle(a, h);
            case "GET GetLabourLineDetail": return labourDetail(a, h);
            case "GET LabourLineWriteupDetail": return writeups(a, h);
            case "POST LabourLineWriteupDetail": return saveWriteup(o, h);
            case "GET GetAddLabourData": return addLabourData(a, h);
            case "POST SaveLabourLine": return saveLabourLine(o, h);
            case "GET GetUserAccount": return userAccount(a, h);
            case "GET StartWork": return startWork(a, h);
            case "GET FinishWork": return finishWork(a, h);
            case "GET GetNonProductiveTypes": dealerFor(auth(h), arg(a, 0)); return store.NonProductiveTypes;
            case "POST UpdateTechNonProductiveStatus": return updateTechStatus(o, h);
            case "GET GetClockingData": return clockingData(a, h);
            case "POST ClockOnJob": return clockOn(o, h);
            case "POST ClockOffJob": return clockOff(o, h);
            case "GET SwitchClockingLine": return switchLineData(a, h);
            case "POST SwitchClockingLine": return switchLine(o, h);
            case "GET getClockings": return clockings(a, h);
            case "GET GetInspectionSummary": return inspectionSummary(a, h);
            case "POST CreateInspectionHeader": return createInspection(o, h);
            case "GET GetInspectionHeader": return inspectionHeader(a, h);
            case "POST SaveInspectionHeader": return saveInspectionHeader(o, h);
            case "GET GetInspectionDetail": return inspectionDetail(a, h);
            case "POST SaveGreenItems": return saveGreenItems(a, body, h);
            case "GET InspectionItem": return inspectionItem(a, h);
            case "POST InspectionItem": return saveInspectionItem(o, h);
            case "POST DeleteInspectionItem": return deleteInspectionItem(o, h);
            case "GET InspectionUnmappedData": return unmappedData(a, h);
            case "POST InspectionUnmappedData": return mapData(o, h);
            case "GET GetBookingMediaFiles": return bookingMedia(a, h);
            case "GET GetOCWVehicleStatus": return ocwStatus(a, h);
            case "GET GetOCWLandingPageUrl": return ocwLanding(a, h);
            case "POST SetInspectionMediaFlags": return mediaFlags(o, h);
            case "GET GetInspectionVehicleDamage": return damage(a, h);
            case "POST SaveInspectionVehicleDamage": return saveDamage(a, body, h);
            default: throw fail("4000", "Unknown call " + call);
        }
    }

    // ---- authentication ----

    private Store.User auth(Headers h) {
        return auth(h, false);
    }

    private Store.User auth(Headers h, boolean allowExpired) {
        Store.User u = store.user(String.valueOf(h.getFirst("gem-auth-username")));
        if (u == null || !u.Password.equals(h.getFirst("gem-auth-password"))) throw fail("1005", "Invalid agent number or password");
        if (u.PasswordExpired && !allowExpired) throw fail("1003", "Your password has expired");
        return u;
    }

    private Store.Dealer dealerFor(Store.User u, String code) {
        Store.Dealer d = store.dealer(code);
        if (d == null) throw fail("1007", "Dealer not found: " + code);
        for (String c : u.Dealers) if (c.equalsIgnoreCase(code)) return d;
        throw fail("1006", "You are not authorised for dealer " + code);
    }

    private Store.Booking bookingFor(Store.User u, int ubid) {
        Store.Booking b = store.bookingByUbid(ubid);
        if (b == null) throw fail("4000", "Booking not found: " + ubid);
        dealerFor(u, b.DealerId);
        return b;
    }

    /** By unique booking id, which must belong to the dealer in the path. */
    private Store.Booking bookingAt(Store.User u, String dealer, int ubid) {
        Store.Dealer d = dealerFor(u, dealer);
        Store.Booking b = store.bookingByUbid(ubid);
        if (b == null || !b.DealerId.equalsIgnoreCase(d.DealerCode)) throw fail("4000", "Booking not found: " + ubid);
        return b;
    }

    private Store.Booking booking(Store.User u, String dealer, int bookingId) {
        dealerFor(u, dealer);
        Store.Booking b = store.booking(dealer, bookingId);
        if (b == null) throw fail("4000", "Booking " + bookingId + " not found at " + dealer);
        return b;
    }

    private Store.Line line(Store.Booking b, int lineId) {
        Store.Line l = store.line(b, lineId);
        if (l == null) throw fail("4000", "Line " + lineId + " not found on booking " + b.BookingId);
        return l;
    }

    // ---- settings, login, passwords ----

    private Object isMediaConfigured(Headers h) {
        if (store.Site.RequireDeviceRegistration && !store.Devices.contains(String.valueOf(h.getFirst("X-API-KEY"))))
            return new Reply("1004", "Device not registered", map("MediaConfigured", false, "MediaBaseURL", ""));
        String url = store.Site.MediaBaseURL == null ? "" : store.Site.MediaBaseURL;
        return map("MediaConfigured", !url.isEmpty() && store.Site.MediaSecurityKey != null, "MediaBaseURL", url);
    }

    private Object registerDevice(JsonObject o) {
        if (s(o, "DeviceId").isEmpty() || !s(o, "RegKey").equals(store.Site.RegistrationKey))
            return new Reply("1006", "Invalid registration key", false);
        if (!store.Devices.contains(s(o, "DeviceId"))) store.Devices.add(s(o, "DeviceId"));
        return new Reply("1000", "Device registered", true);
    }

    private Object authLogin(List<String> a, Headers h) {
        Store.User u = store.user(String.valueOf(h.getFirst("gem-auth-username")));
        if (u != null && u.FailedLogins >= 5) throw fail("1002", "Too many failed attempts");
        if (u == null || !u.Password.equals(h.getFirst("gem-auth-password"))) {
            if (u != null) u.FailedLogins++;
            throw fail("1005", "Invalid agent number or password");
        }
        if (store.Site.RequireDeviceRegistration && !store.Devices.contains(arg(a, 0))) throw fail("1004", "Device not registered");
        u.FailedLogins = 0;
        Map<String, Object> data = dealerData(u, true);
        return u.PasswordExpired ? new Reply("1003", "Your password has expired", data) : new Reply("1000", "Welcome " + u.Name, data);
    }

    /** DealerData; at login the Dealers list is only sent when the user has exactly one dealer. */
    private Map<String, Object> dealerData(Store.User u, boolean login) {
        List<Object> dealers = new ArrayList<>();
        for (String c : u.Dealers) {
            Store.Dealer d = store.dealer(c);
            if (d == null) continue;
            JsonObject j = new JsonObject();
            j.addProperty("DealerCode", d.DealerCode);
            j.addProperty("Description", d.Description);
            j.addProperty("Marque", d.Marque);
            j.addProperty("UID", d.UID);
            j.addProperty("OpType", u.OpType);
            j.addProperty("ChunkSize", d.ChunkSize);
            j.addProperty("OnlineEVC", d.OnlineEVC);
            j.addProperty("OCWWorkshopModeCheck", d.OCWWorkshopModeCheck);
            j.addProperty("DealerMapping", d.DealerMapping);
            j.addProperty("BrandDealerId", d.BrandDealerId);
            if (d.Scripts != null) j.add("Scripts", d.Scripts);
            dealers.add(j);
        }
        Map<String, Object> site = map("MediaBaseURL", store.Site.MediaBaseURL, "MediaSecurityKey", store.Site.MediaSecurityKey,
                "SiteName", store.Site.SiteName, "DatabaseVersion", store.Site.DatabaseVersion);
        return map("SiteDetails", site, "VersionDetails", login ? versions() : null,
                "Dealers", login && dealers.size() != 1 ? null : dealers);
    }

    private JsonArray versions() {
        List<JsonElement> l = new ArrayList<>();
        store.Versions.forEach(l::add);
        l.sort(Comparator.comparingInt((JsonElement e) -> e.getAsJsonObject().get("VersionCode").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    private Object resetPassword(JsonElement body, Headers h) {
        Store.User u;
        try {
            u = auth(h, true);
        } catch (Fail f) {
            return new Reply(f.reply.Status, f.reply.Message, false);
        }
        String pw = body.isJsonPrimitive() ? body.getAsString() : "";
        String problem = passwordProblem(u, pw);
        if (problem != null) return new Reply("4000", problem, false);
        u.OldPasswords.add(u.Password);
        u.Password = pw;
        u.PasswordExpired = false;
        return new Reply("1000", "Password changed", true);
    }

    private String passwordProblem(Store.User u, String pw) {
        JsonObject r = store.PasswordRules;
        int upper = 0, lower = 0, digits = 0, alpha = 0, run = 1, maxRun = pw.isEmpty() ? 0 : 1;
        for (int i = 0; i < pw.length(); i++) {
            char c = pw.charAt(i);
            if (Character.isUpperCase(c)) upper++;
            if (Character.isLowerCase(c)) lower++;
            if (Character.isDigit(c)) digits++;
            if (Character.isLetter(c)) alpha++;
            run = i > 0 && pw.charAt(i - 1) == c ? run + 1 : 1;
            maxRun = Math.max(maxRun, run);
        }
        if (pw.length() < n(r, "MinChars")) return "Password must be at least " + n(r, "MinChars") + " characters";
        if (Math.min(upper, lower) < n(r, "MinCaseMix")) return "Password needs at least " + n(r, "MinCaseMix") + " upper and lower case letters";
        if (digits < n(r, "MinNumericChars")) return "Password needs at least " + n(r, "MinNumericChars") + " numbers";
        if (alpha < n(r, "MinAlphabeticalChars")) return "Password needs at least " + n(r, "MinAlphabeticalChars") + " letters";
        if (n(r, "MaxCharRepeat") > 0 && maxRun > n(r, "MaxCharRepeat")) return "A character may repeat at most " + n(r, "MaxCharRepeat") + " times in a row";
        if (pw.equals(u.Password) || u.OldPasswords.contains(pw)) return "Password was used within the last " + n(r, "MinReuseDays") + " days";
        return null;
    }

    private Object forgotPassword(Headers h) {
        Store.User u = store.user(String.valueOf(h.getFirst("gem-auth-username")));
        if (u == null) return new Reply("4000", "Agent number not recognised", null);
        if (u.Email == null || u.Email.isEmpty()) return new Reply("4000", "No email address held for this agent", null);
        store.Outbox.add(u.Email + ": password reset link for agent " + u.AgentNumber);
        u.FailedLogins = 0;
        return new Reply("1000", "A password reset email has been sent", null);
    }

    private Object forgotAgent(List<String> a) {
        for (Store.User u : store.Users)
            if (u.Email != null && u.Email.equalsIgnoreCase(arg(a, 0))) {
                store.Outbox.add(u.Email + ": your agent number is " + u.AgentNumber);
                return new Reply("1000", "Your agent number has been emailed to you", null);
            }
        return new Reply("4000", "Email address not recognised", null);
    }

    // ---- bookings ----

    private JsonObject status(String code) {
        JsonObject s = store.find(store.BookingStatuses, "Code", code == null ? "" : code);
        if (s != null) return s;
        JsonObject d = new JsonObject();
        d.addProperty("Code", code);
        d.addProperty("Description", code);
        d.addProperty("BackColour", "#9E9E9E");
        return d;
    }

    private JsonObject bookingRow(Store.Booking b) {
        JsonObject o = Store.GSON.toJsonTree(b).getAsJsonObject();
        for (String k : new String[]{"Labour", "Checklist", "Notes", "AllocatedTo", "Surname"}) o.remove(k);
        JsonObject s = status(b.Status);
        o.addProperty("StatusDescription", str(s, "Description"));
        o.addProperty("StatusBackColour", str(s, "BackColour"));
        return o;
    }

    private List<JsonObject> rows(List<Store.Booking> list) {
        list.sort(Comparator.comparing((Store.Booking b) -> b.DateTimeIn));
        List<JsonObject> out = new ArrayList<>();
        for (Store.Booking b : list) out.add(bookingRow(b));
        return out;
    }

    private Object allocated(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        List<Store.Booking> l = new ArrayList<>();
        for (Store.Booking b : store.Bookings)
            if (b.DealerId.equalsIgnoreCase(d.DealerCode) && b.AllocatedTo.contains(u.AgentNumber) && !"C".equals(b.Status)) l.add(b);
        return rows(l);
    }

    private Object search(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        String type = arg(a, 1), v = arg(a, 2).trim();
        if (v.isEmpty()) throw fail("4000", "Enter a value to search for");
        List<Store.Booking> l = new ArrayList<>();
        for (Store.Booking b : store.Bookings) {
            if (!b.DealerId.equalsIgnoreCase(d.DealerCode)) continue;
            boolean hit;
            switch (type) {
                case "RegNo": hit = norm(b.RegNo).contains(norm(v)); break;
                case "Surname": hit = b.Surname != null && b.Surname.toLowerCase().startsWith(v.toLowerCase()); break;
                case "DateIn": hit = b.DateTimeIn != null && b.DateTimeIn.startsWith(v); break;
                case "Booking": hit = String.valueOf(b.BookingId).equals(v); break;
                default: throw fail("4000", "Unknown search type " + type);
            }
            if (hit) l.add(b);
        }
        return rows(l);
    }

    private Object bookingDetail(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Booking b = bookingAt(u, arg(a, 0), num(a, 1));
        JsonObject o = bookingRow(b);
        JsonObject v = store.vehicle(b.VehId);
        o.addProperty("VehDesc", str(v, "Description"));
        o.addProperty("Chassis", str(v, "Chassis"));
        o.addProperty("DateReg", str(v, "RegDate"));
        Store.Dealer bd = store.dealer(b.DealerId);
        o.addProperty("DealerUid", bd.UID);
        int open = 0;
        for (Store.CheckItem c : b.Checklist) if (c.Completed == null || c.Completed.isEmpty()) open++;
        o.addProperty("ChecklistCount", open);
        o.addProperty("NoteCount", b.Notes.size());
        o.addProperty("CanClock", u.PDAClocking && status(b.Status).has("AllowClocking") && status(b.Status).get("AllowClocking").getAsBoolean());
        o.addProperty("MandatoryMileageOnCheckIn", bd.MandatoryMileageOnCheckIn);
        o.addProperty("MandatoryMileageOnCheckOut", bd.MandatoryMileageOnCheckOut);
        o.addProperty("LabourClockStatus", bd.LabourClockStatus);
        o.addProperty("TechClockedOn", store.openJob(u.AgentNumber) != null);
        for (Store.Inspection i : store.Inspections)
            if (i.UniqueBookingId != null && i.UniqueBookingId.equals(b.UniqueBookingId) && i.Closed.isEmpty()) o.addProperty("InspectionId", i.Id);
        JsonArray labour = new JsonArray();
        for (Store.Line l : b.Labour) labour.add(lineJson(b, l, u));
        o.add("Labour", labour);
        return o;
    }

    private JsonObject writeupJson(Store.Booking b, Store.Line l, Store.WriteUp w) {
        JsonObject o = Store.GSON.toJsonTree(w).getAsJsonObject();
        o.addProperty("Booking", b.BookingId);
        o.addProperty("LineNo", l.LineId);
        o.addProperty("DealerId", b.DealerId);
        return o;
    }

    /** A labour line as LabourHeader, seen by user u. */
    private JsonObject lineJson(Store.Booking b, Store.Line l, Store.User u) {
        JsonObject o = Store.GSON.toJsonTree(l).getAsJsonObject();
        o.remove("WriteUps");
        o.remove("NextDue");
        Store.Clock mine = null;
        double taken = 0;
        for (Store.Clock c : store.Clockings)
            if (c.Booking > 0 && b.UniqueBookingId.equals(c.UniqueBookingId) && c.LineId != null && c.LineId.equals(l.LineId)) {
                taken += hours(c);
                if (c.DateTimeOff.isEmpty() && c.EmpNo.equals(u.AgentNumber)) mine = c;
            }
        Store.Clock any = store.openOnLine(b.UniqueBookingId, l.LineId);
        o.addProperty("BookingId", String.valueOf(b.BookingId));
        o.addProperty("DealerId", b.DealerId);
        o.addProperty("TargetTime", l.TargetTime != null ? l.TargetTime : l.Allowed);
        o.addProperty("TechClockedOn", mine != null);
        o.addProperty("ClockedOn", mine != null ? mine.DateTimeOn : any != null ? any.DateTimeOn : "");
        o.addProperty("TotalTimeTaken", Math.round(taken * 100) / 100.0);
        JsonObject cs = store.find(store.LabourClockingStatuses, "Code", l.ClockingStatus == null ? "" : l.ClockingStatus);
        o.addProperty("ClockingStatusDescription", cs == null ? "" : str(cs, "Description"));
        if (cs != null) {
            o.addProperty("ClockingStatusBackColour", str(cs, "BackColour"));
            o.addProperty("ClockingStatusForeColour", str(cs, "ForeColour"));
        }
        JsonObject bs = status(b.Status);
        o.addProperty("AllowLabourClocking", (cs == null || cs.get("AllowLabourClocking").getAsBoolean())
                && bs.has("AllowClocking") && bs.get("AllowClocking").getAsBoolean());
        o.addProperty("LabourClockStatus", store.dealer(b.DealerId).LabourClockStatus);
        Store.WriteUp lastW = null, lastT = null;
        for (Store.WriteUp w : l.WriteUps) {
            if ("T".equals(w.Kind)) lastT = w;
            else lastW = w;
        }
        o.addProperty("HasWriteup", lastW != null);
        o.addProperty("HasTechNotes", lastT != null);
        if (lastW != null) o.add("LastWriteup", writeupJson(b, l, lastW));
        if (lastT != null) o.add("LastTechNote", writeupJson(b, l, lastT));
        return o;
    }

    private JsonArray statusesFor(Store.Booking b) {
        boolean open = false;
        if (b != null) for (Store.CheckItem c : b.Checklist) open |= c.Completed == null || c.Completed.isEmpty();
        JsonArray out = new JsonArray();
        for (JsonElement e : store.BookingStatuses) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("HasOutstandingMandatoryChecks", open && s.has("RequiresChecklist") && s.get("RequiresChecklist").getAsBoolean());
            out.add(s);
        }
        return out;
    }

    private Object statusList(List<String> a, Headers h) {
        return statusesFor(bookingAt(auth(h), arg(a, 0), num(a, 1)));
    }

    private Object updateStatus(JsonObject o, Headers h) {
        Store.User u = auth(h);
        Store.Booking b = booking(u, s(o, "DealerId"), n(o, "BookingId"));
        setBookingStatus(b, s(o, "Status"));
        return new Reply("1000", "Status changed to " + str(status(b.Status), "Description"), true);
    }

    private void setBookingStatus(Store.Booking b, String code) {
        if (code == null || code.isEmpty() || code.equals("NONE")) return;
        JsonObject s = store.find(store.BookingStatuses, "Code", code);
        if (s == null) throw fail("4000", "Unknown booking status " + code);
        for (JsonElement e : statusesFor(b))
            if (str(e.getAsJsonObject(), "Code").equals(code) && e.getAsJsonObject().get("HasOutstandingMandatoryChecks").getAsBoolean())
                throw fail("4000", "Booking " + b.BookingId + " has outstanding mandatory checks");
        b.Status = code;
    }

    // ---- checklist, notes, vehicle ----

    private int latestMileage(Store.Booking b) {
        int m = Math.max(b.MileageIn, b.MileageOut);
        JsonObject v = store.vehicle(b.VehId);
        if (v != null && v.has("ServiceHistory"))
            for (JsonElement e : v.getAsJsonArray("ServiceHistory")) m = Math.max(m, n(e.getAsJsonObject(), "Mileage"));
        for (Store.Booking o : store.Bookings) if (o.VehId != null && o.VehId.equals(b.VehId)) m = Math.max(m, Math.max(o.MileageIn, o.MileageOut));
        return m;
    }

    private Object checklist(List<String> a, Headers h) {
        Store.Booking b = bookingFor(auth(h), num(a, 0));
        return map("MileageIn", b.MileageIn, "MileageOut", b.MileageOut, "MileageLatest", latestMileage(b), "ChecklistItems", b.Checklist);
    }

    private Object saveMileage(JsonObject o, Headers h) {
        Store.Booking b = bookingFor(auth(h), n(o, "UniqueBookingId"));
        int in = n(o, "MileageIn"), out = n(o, "MileageOut");
        if (in < 0 || out < 0 || (out > 0 && out < in)) throw fail("4000", "Mileage out cannot be less than mileage in");
        b.MileageIn = in;
        b.MileageOut = out;
        return new Reply("1000", "Mileage saved", true);
    }

    private Store.CheckItem checkItem(Store.Booking b, int id) {
        for (Store.CheckItem c : b.Checklist) if (c.CheckId == id) return c;
        throw fail("4000", "Checklist item " + id + " not found");
    }

    private Object checklistDetail(List<String> a, Headers h) {
        Store.Booking b = bookingFor(auth(h), num(a, 0));
        return map("checklistItem", checkItem(b, num(a, 1)), "checklistOutcomes", store.ChecklistOutcomes);
    }

    private Object saveChecklistDetail(JsonObject o, Headers h) {
        Store.User u = auth(h);
        Store.CheckItem c = checkItem(bookingFor(u, n(o, "UniqueBookingId")), n(o, "CheckId"));
        int outcome = n(o, "OutcomeId");
        if (outcome != 0 && store.find(store.ChecklistOutcomes, "OutcomeId", String.valueOf(outcome)) == null) throw fail("4000", "Unknown outcome " + outcome);
        c.OutcomeId = outcome == 0 ? null : outcome;
        c.Comments = s(o, "Comments");
        c.RefNo = s(o, "RefNo");
        c.Completed = outcome == 0 ? "" : Store.now();
        c.OpName = outcome == 0 ? "" : u.Name;
        return new Reply("1000", "Checklist item saved", true);
    }

    private Object serviceHistory(List<String> a, Headers h) {
        dealerFor(auth(h), arg(a, 0));
        JsonObject v = store.vehicle(arg(a, 1));
        List<JsonElement> l = new ArrayList<>();
        if (v != null && v.has("ServiceHistory")) v.getAsJsonArray("ServiceHistory").forEach(l::add);
        l.sort(Comparator.comparing((JsonElement e) -> str(e.getAsJsonObject(), "Date")).reversed());
        return l;
    }

    private Object vehicle(List<String> a, Headers h) {
        dealerFor(auth(h), arg(a, 0));
        JsonObject v = store.vehicle(arg(a, 1));
        if (v == null) throw fail("4000", "Vehicle not found: " + arg(a, 1));
        JsonObject o = v.deepCopy();
        o.remove("ServiceHistory");
        o.remove("OCW");
        return o;
    }

    // ---- labour and write-ups ----

    private Object labourDetail(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Booking b = booking(u, arg(a, 0), num(a, 1));
        // back on the line itself: a new entry from here is a write-up until a list is opened again
        lastNotesList.remove(u.AgentNumber + "|" + b.UniqueBookingId + "|" + num(a, 2));
        return lineJson(b, line(b, num(a, 2)), u);
    }

    private Object writeups(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Booking b = booking(u, arg(a, 0), num(a, 1));
        Store.Line l = line(b, num(a, 2));
        String kind = arg(a, 3).equals("1") ? "W" : "T";
        lastNotesList.put(u.AgentNumber + "|" + b.UniqueBookingId + "|" + l.LineId, kind);
        List<JsonObject> out = new ArrayList<>();
        for (Store.WriteUp w : l.WriteUps) if (kind.equals(w.Kind)) out.add(writeupJson(b, l, w));
        out.sort(Comparator.comparing((JsonObject w) -> str(w, "Updated")).reversed());
        return out;
    }

    private Object saveWriteup(JsonObject o, Headers h) {
        Store.User u = auth(h);
        Store.Booking b = booking(u, s(o, "DealerId"), n(o, "Booking"));
        Store.Line l = line(b, n(o, "LineNo"));
        if (s(o, "Notes").trim().isEmpty()) throw fail("4000", "Enter some notes");
        Store.WriteUp w = null;
        if (n(o, "Id") != 0) {
            for (Store.WriteUp x : l.WriteUps) if (x.Id == n(o, "Id")) w = x;
            if (w == null) throw fail("4000", "Write-up " + n(o, "Id") + " not found");
            if (!String.valueOf(w.EmpNo).equals(u.AgentNumber) || w.ReadOnly) throw fail("1006", "You cannot change this entry");
        } else {
            w = new Store.WriteUp();
            w.Id = store.nextWriteUpId();
            w.Kind = lastNotesList.getOrDefault(u.AgentNumber + "|" + b.UniqueBookingId + "|" + l.LineId, "W");
            w.IsClockingLog = b(o, "IsClockingLog");
            l.WriteUps.add(w);
        }
        w.EmpNo = Integer.parseInt(u.AgentNumber);
        w.Name = u.Name;
        w.Notes = s(o, "Notes");
        w.Updated = Store.now();
        return new Reply("1000", "Saved", String.valueOf(w.Id));
    }

    private Object addLabourData(List<String> a, Headers h) {
        dealerFor(auth(h), arg(a, 0));
        JsonArray out = new JsonArray();
        for (JsonElement e : store.AddLabourData) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (int i = 1; i <= 6; i++) if (!o.has("Note" + i)) o.addProperty("Note" + i, "");
            out.add(o);
        }
        return out;
    }

    private Object saveLabourLine(JsonObject o, Headers h) {
        Store.User u = auth(h);
        if (!u.PDALabour) throw fail("1006", "You are not allowed to add labour");
        Store.Booking b = booking(u, s(o, "DealerId"), n(o, "BookingId"));
        if (s(o, "RepairCodeId").isEmpty()) throw fail("4000", "Select a repair code");
        Store.Line l = new Store.Line();
        int id = 0;
        for (Store.Line x : b.Labour) id = Math.max(id, x.LineId);
        l.LineId = id + 1;
        l.RepairCodeId = s(o, "RepairCodeId");
        l.Note1 = s(o, "Note1");
        l.Note2 = s(o, "Note2");
        l.Note3 = s(o, "Note3");
        l.Note4 = s(o, "Note4");
        l.Note5 = s(o, "Note5");
        l.Note6 = s(o, "Note6");
        l.Allowed = d(o, "Allowed");
        l.Price = s(o, "Price").isEmpty() ? "0.00" : s(o, "Price");
        l.WorkType = s(o, "WorkType");
        l.Authorise = o.has("Authorise") ? n(o, "Authorise") : null;
        b.Labour.add(l);
        return new Reply("1000", "Labour line " + l.LineId + " added to booking " + b.BookingId, true);
    }

    // ---- technician status and clocking ----

    private static double hours(Store.Clock c) {
        LocalDateTime on = Store.parse(c.DateTimeOn), off = c.DateTimeOff.isEmpty() ? LocalDateTime.now() : Store.parse(c.DateTimeOff);
        return on == null ? 0 : Math.max(0, Duration.between(on, off).toMinutes() / 60.0);
    }

    private JsonObject npType(String code) {
        JsonObject t = store.find(store.NonProductiveTypes, "Code", code == null ? "" : code);
        return t != null ? t : store.NonProductiveTypes.get(0).getAsJsonObject();
    }

    private Store.Clock closeOpen(String agent, String dealer) {
        Store.Clock c = store.openClock(agent, dealer);
        if (c != null) c.DateTimeOff = Store.now();
        return c;
    }

    private void startNonProductive(Store.User u, String dealer, String code) {
        JsonObject t = npType(code);
        int index = 0;
        while (!store.NonProductiveTypes.get(index).getAsJsonObject().equals(t)) index++;
        Store.TechState ts = store.tech(u.AgentNumber, dealer);
        if (ts.StartedWork == null) ts.StartedWork = Store.now();
        ts.NpCode = str(t, "Code");
        Store.Clock c = new Store.Clock();
        c.Id = store.nextClockId();
        c.EmpNo = u.AgentNumber;
        c.DealerId = dealer.toUpperCase();
        c.Booking = -(index + 1);
        c.NpCode = ts.NpCode;
        c.Description = str(t, "Description");
        c.DateTimeOn = Store.now();
        store.Clockings.add(c);
    }

    private Object userAccount(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.TechState ts = store.tech(u.AgentNumber, d.DealerCode);
        Store.Clock job = store.openJob(u.AgentNumber);
        int assigned = 0;
        for (Store.Booking b : store.Bookings)
            if (b.DealerId.equalsIgnoreCase(d.DealerCode) && b.AllocatedTo.contains(u.AgentNumber) && !"C".equals(b.Status)) assigned++;
        double total = 0, allowed = 0;
        for (Store.Clock c : store.Clockings)
            if (c.EmpNo.equals(u.AgentNumber) && c.Booking > 0 && c.DateTimeOn.startsWith(LocalDate.now().toString())) {
                total += hours(c);
                allowed += c.Allowed;
            }
        Map<String, Object> m = map("OpType", u.OpType, "OpNum", Integer.parseInt(u.AgentNumber), "Name", u.Name,
                "PDALabour", u.PDALabour, "PDAClocking", u.PDAClocking, "PDAAttendance", u.PDAAttendance, "ShowStatistics", u.ShowStatistics,
                "AuthorisedJobs", u.AuthorisedJobs, "ISOnly", false, "AssignedJobs", assigned, "TotalHours", Math.round(total * 100) / 100.0,
                "ClockingEfficiencyPerc", total > 0 ? String.valueOf(Math.round(allowed / total * 100)) : "0",
                "InspectionTimeAvg", "00:20", "StartedWork", ts.StartedWork == null ? "" : ts.StartedWork);
        if (job != null) {
            Store.Booking b = store.bookingByUbid(job.UniqueBookingId);
            Store.Line l = store.line(b, job.LineId);
            m.put("Status", store.Site.AllocatedStatus);
            m.put("BookingDealer", b.DealerId);
            m.put("LastClockEntry", job.DateTimeOn);
            m.put("Booking", String.valueOf(b.BookingId));
            m.put("UniqueBookingId", b.UniqueBookingId);
            m.put("RegNo", b.RegNo);
            m.put("LabourLineNo", l.LineId);
            m.put("CurrentLine", lineJson(b, l, u));
            m.put("Allowed", job.Allowed);
            m.put("TotalTimeTaken", Math.round(hours(job) * 100) / 100.0);
        } else {
            m.put("Status", ts.StartedWork == null ? store.Site.OffSiteStatus : str(npType(ts.NpCode), "Description"));
            m.put("BookingDealer", d.DealerCode);
        }
        return m;
    }

    private Object startWork(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.TechState ts = store.tech(u.AgentNumber, d.DealerCode);
        if (ts.StartedWork != null) throw fail("4000", "Work already started at " + ts.StartedWork);
        startNonProductive(u, d.DealerCode, null);
        return "Started work at " + ts.StartedWork.substring(11, 16);
    }

    private Object finishWork(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.TechState ts = store.tech(u.AgentNumber, d.DealerCode);
        if (store.openJob(u.AgentNumber) != null) throw fail("4000", "Clock off your job before finishing work");
        if (ts.StartedWork == null) throw fail("4000", "Work has not been started");
        closeOpen(u.AgentNumber, d.DealerCode);
        ts.StartedWork = null;
        ts.NpCode = null;
        return "Finished work at " + Store.now().substring(11, 16);
    }

    private Object updateTechStatus(JsonObject o, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, s(o, "DealerId"));
        if (!s(o, "EmpNo").equals(u.AgentNumber)) throw fail("1006", "You can only change your own status");
        if (store.find(store.NonProductiveTypes, "Code", s(o, "NonProductiveValue")) == null) throw fail("4000", "Unknown status " + s(o, "NonProductiveValue"));
        if (store.openJob(u.AgentNumber) != null) throw fail("4000", "Clock off your job before changing status");
        closeOpen(u.AgentNumber, d.DealerCode);
        startNonProductive(u, d.DealerCode, s(o, "NonProductiveValue"));
        return "Status changed to " + str(npType(s(o, "NonProductiveValue")), "Description");
    }

    private Object clockingData(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.Clock job = store.openJob(u.AgentNumber);
        return map("WorkTypes", store.WorkTypes, "DefaultWorkType", store.DefaultWorkType, "SaleTypes", store.SaleTypes,
                "DefaultSaleType", store.DefaultSaleType, "AllowTechToClaimHours", d.AllowTechToClaimHours, "LabourClockStatus", d.LabourClockStatus,
                "BookingStatuses", statusesFor(job == null ? null : store.bookingByUbid(job.UniqueBookingId)),
                "LabourClockingStatuses", store.LabourClockingStatuses, "NonProductiveTypes", store.NonProductiveTypes,
                "MandatoryMileageOnCheckIn", d.MandatoryMileageOnCheckIn, "MandatoryMileageOnCheckOut", d.MandatoryMileageOnCheckOut);
    }

    /** Checks and opens a job clocking; returns the status to answer with (1000 or 1019). */
    private String openJob(Store.User u, String dealer, int bookingId, int lineId, String allowed, String workType, Runnable closeCurrent) {
        Store.Booking b = booking(u, dealer, bookingId);
        Store.Line l = line(b, lineId);
        if (!u.PDAClocking) throw fail("1006", "You are not allowed to clock");
        Store.Clock other = store.openOnLine(b.UniqueBookingId, l.LineId);
        if (other != null && !other.EmpNo.equals(u.AgentNumber)) throw new Fail("1021", "Another technician is already clocked on to this line", "");
        if (closeCurrent == null && store.openJob(u.AgentNumber) != null) throw fail("4000", "You are already clocked on to a job");
        if (!lineJson(b, l, u).get("AllowLabourClocking").getAsBoolean()) throw fail("4000", "Clocking is not allowed at the current status");
        if (store.find(store.WorkTypes, "Id", workType) == null) throw fail("4000", "Unknown work type " + workType);
        double target = parseHours(allowed);
        if (target <= 0) throw fail("4000", "Enter a target time");
        String result = "1000";
        if (l.Authorise != null && l.Authorise == 0) {
            if (!store.dealer(dealer).AllowClockOnUnsigned) throw new Fail("1020", "Line is not signed", "");
            result = "1019";
        }
        if (closeCurrent != null) closeCurrent.run();
        closeOpen(u.AgentNumber, b.DealerId);
        Store.TechState ts = store.tech(u.AgentNumber, b.DealerId);
        if (ts.StartedWork == null) ts.StartedWork = Store.now();
        ts.NpCode = null;
        Store.Clock c = new Store.Clock();
        c.Id = store.nextClockId();
        c.EmpNo = u.AgentNumber;
        c.DealerId = b.DealerId;
        c.Booking = b.BookingId;
        c.UniqueBookingId = b.UniqueBookingId;
        c.LineId = l.LineId;
        c.RegNo = b.RegNo;
        c.Description = l.Note1;
        c.WorkType = workType;
        c.Allowed = target;
        c.DateTimeOn = Store.now();
        store.Clockings.add(c);
        l.TargetTime = target;
        return result;
    }

    private static double parseHours(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Object clockOn(JsonObject o, Headers h) {
        Store.User u = auth(h);
        if (!s(o, "EmpNo").equals(u.AgentNumber)) throw fail("1006", "You can only clock yourself on");
        String st = openJob(u, s(o, "DealerId"), n(o, "BookingId"), n(o, "LineId"), s(o, "Allowed"), s(o, "WorkType"), null);
        return new Reply(st, st.equals("1019") ? "Clocked on, line not signed" : "Clocked on", "Clocked on to job " + s(o, "BookingId") + " line " + s(o, "LineId"));
    }

    /** Closes the user's job clocking: claimed hours, booking and labour status, notes as a clocking write-up, next due date. */
    private Store.Clock closeJob(Store.User u, String claimed, String saleType, String bookingStatus, String labourStatus, String notes, String nextDue) {
        Store.Clock c = store.openJob(u.AgentNumber);
        if (c == null) throw fail("4000", "You are not clocked on to a job");
        Store.Booking b = store.bookingByUbid(c.UniqueBookingId);
        Store.Line l = store.line(b, c.LineId);
        if (labourStatus != null && !labourStatus.isEmpty() && !labourStatus.equals("NONE") && store.find(store.LabourClockingStatuses, "Code", labourStatus) == null)
            throw fail("4000", "Unknown labour status " + labourStatus);
        setBookingStatus(b, bookingStatus);
        if (labourStatus != null && !labourStatus.isEmpty() && !labourStatus.equals("NONE")) l.ClockingStatus = labourStatus;
        c.DateTimeOff = Store.now();
        c.SaleType = saleType;
        if (parseHours(claimed) > 0) c.Allowed = parseHours(claimed);
        if (notes != null && !notes.trim().isEmpty()) {
            Store.WriteUp w = new Store.WriteUp();
            w.Id = store.nextWriteUpId();
            w.EmpNo = Integer.parseInt(u.AgentNumber);
            w.Name = u.Name;
            w.Notes = notes;
            w.Updated = c.DateTimeOff;
            w.IsClockingLog = true;
            w.ReadOnly = true;
            l.WriteUps.add(w);
        }
        if (nextDue != null && !nextDue.isEmpty()) l.NextDue = nextDue;
        return c;
    }

    private Object clockOff(JsonObject o, Headers h) {
        Store.User u = auth(h);
        if (!s(o, "EmpNo").equals(u.AgentNumber)) throw fail("1006", "You can only clock yourself off");
        if (store.find(store.NonProductiveTypes, "Code", s(o, "TechStatus")) == null) throw fail("4000", "Select your status");
        Store.Clock c = closeJob(u, s(o, "Allowed"), s(o, "SaleType"), s(o, "BookingStatus"), s(o, "LabourStatus"), s(o, "Notes"), s(o, "NextDue"));
        startNonProductive(u, c.DealerId, s(o, "TechStatus"));
        return "Clocked off job " + c.Booking + " line " + c.LineId + " after " + String.format("%.2f", hours(c)) + " hours";
    }

    private Object switchLineData(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.Clock job = store.openJob(u.AgentNumber);
        Store.Booking b = job == null ? null : store.bookingByUbid(job.UniqueBookingId);
        return map("AllowTechToClaimHours", d.AllowTechToClaimHours, "LabourClockStatus", d.LabourClockStatus,
                "CurrentLine", b == null ? null : lineJson(b, store.line(b, job.LineId), u), "BookingStatuses", statusesFor(b),
                "LabourClockingStatuses", store.LabourClockingStatuses, "WorkTypes", store.WorkTypes, "DefaultWorkType", store.DefaultWorkType,
                "SaleTypes", store.SaleTypes, "DefaultSaleType", store.DefaultSaleType);
    }

    private Object switchLine(JsonObject o, Headers h) {
        Store.User u = auth(h);
        if (!s(o, "EmpNo").equals(u.AgentNumber)) throw fail("1006", "You can only switch your own clocking");
        String st = openJob(u, s(o, "DealerId"), n(o, "BookingId"), n(o, "LineId"), s(o, "Target"), s(o, "WorkType"), () -> {
            if (store.openJob(u.AgentNumber) != null)
                closeJob(u, s(o, "Taken"), s(o, "SaleType"), s(o, "BookingStatus"), s(o, "LabourStatus"), s(o, "Notes"), s(o, "NextDue"));
        });
        return new Reply(st, "Switched", "Clocked on to job " + s(o, "BookingId") + " line " + s(o, "LineId"));
    }

    private Object clockings(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        String from = arg(a, 1), to = arg(a, 2);
        boolean np = arg(a, 3).equalsIgnoreCase("true");
        List<Store.Clock> l = new ArrayList<>();
        for (Store.Clock c : store.Clockings) {
            String day = c.DateTimeOn.substring(0, 10);
            if (c.EmpNo.equals(u.AgentNumber) && c.DealerId.equalsIgnoreCase(d.DealerCode) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0
                    && (np || c.Booking > 0)) l.add(c);
        }
        l.sort(Comparator.comparing((Store.Clock c) -> c.DateTimeOn));
        List<Object> out = new ArrayList<>();
        for (Store.Clock c : l)
            out.add(map("TheLine", c.LineId == null ? "" : String.valueOf(c.LineId), "Booking", String.valueOf(c.Booking), "RegNo", c.RegNo,
                    "Description", c.Description, "DateTimeOn", c.DateTimeOn, "DateTimeOff", c.DateTimeOff,
                    "Allowed", String.format("%.2f", c.Booking > 0 ? c.Allowed : hours(c)), "Paid", c.Paid == null ? "" : c.Paid));
        return out;
    }

    // ---- inspections ----

    private Store.Inspection inspection(Store.User u, int id) {
        if (id == 0) throw fail("1009", "Inspection id not supplied");
        Store.Inspection i = store.inspection(id);
        if (i == null) throw fail("1008", "Inspection " + id + " not found");
        dealerFor(u, i.DealerId);
        return i;
    }

    private static boolean readOnly(Store.Inspection i) {
        return !i.Closed.isEmpty() || !i.Completed.isEmpty();
    }

    private static String key(int sec, int sub) {
        return sec + "," + sub;
    }

    private List<Store.Itm> items(Store.Inspection i, int sec, int sub) {
        List<Store.Itm> l = new ArrayList<>();
        for (Store.Itm t : i.Items) if (t.SectionId == sec && t.SubSectionId == sub) l.add(t);
        return l;
    }

    /** "1" red, "2" amber, "3" green, "0" not inspected. */
    private String subRag(Store.Inspection i, int sec, int sub) {
        int worst = 4;
        for (Store.Itm t : items(i, sec, sub)) worst = Math.min(worst, t.RAG == null ? 3 : t.RAG);
        if (worst < 4) return String.valueOf(worst);
        return Boolean.TRUE.equals(i.Greens.get(key(sec, sub))) ? "3" : "0";
    }

    private static String worst(List<String> rags) {
        for (String r : new String[]{"1", "2", "3"}) if (rags.contains(r)) return r;
        return "0";
    }

    /** The inspection's subsections in order, each as {section, subsection}. */
    private List<Object[]> subs(Store.Inspection i) {
        List<Object[]> l = new ArrayList<>();
        Store.CheckType ct = store.checkType(i.TypeId);
        if (ct != null) for (Store.Sec s : ct.Sections) for (Store.Sub b : s.SubSections) l.add(new Object[]{s, b});
        return l;
    }

    private String outcomeDetails(Integer sub, Integer outcomeId) {
        for (Map.Entry<String, JsonElement> e : store.Outcomes.entrySet())
            for (JsonElement o : e.getValue().getAsJsonArray()) if (outcomeId != null && n(o.getAsJsonObject(), "OutcomeId") == outcomeId) return str(o.getAsJsonObject(), "Details");
        return "";
    }

    private Object inspectionDetail(List<String> a, Headers h) {
        Store.Inspection i = inspection(auth(h), num(a, 0));
        JsonArray sections = new JsonArray();
        Store.CheckType ct = store.checkType(i.TypeId);
        for (Store.Sec s : ct.Sections) {
            JsonArray subs = new JsonArray();
            List<String> rags = new ArrayList<>();
            boolean secIdent = false, secSold = false;
            for (Store.Sub b : s.SubSections) {
                JsonArray its = new JsonArray();
                boolean ident = false, sold = false;
                for (Store.Itm t : items(i, s.SectionId, b.SubSectionId)) {
                    boolean id = t.RAG != null && t.RAG < 3;
                    ident |= id;
                    sold |= t.Sold;
                    its.add(Store.GSON.toJsonTree(map("SectionId", s.SectionId, "SubSectionId", b.SubSectionId, "ItemId", t.ItemId,
                            "ItemDetails", t.Details.isEmpty() ? outcomeDetails(b.SubSectionType, t.OutcomeId) : t.Details,
                            "RAG", String.valueOf(t.RAG), "Mandatory", b.Mandatory, "Identified", id, "Sold", t.Sold)));
                }
                String rag = subRag(i, s.SectionId, b.SubSectionId);
                rags.add(rag);
                secIdent |= ident;
                secSold |= sold;
                subs.add(Store.GSON.toJsonTree(map("SectionId", s.SectionId, "SubSectionId", b.SubSectionId, "SubSectionType", b.SubSectionType,
                        "SubSectionName", b.SubSectionName, "SubSectionRAG", rag, "Mandatory", b.Mandatory, "Identified", ident, "Sold", sold,
                        "SingleEntry", b.SingleEntry, "Items", its)));
            }
            sections.add(Store.GSON.toJsonTree(map("SectionId", s.SectionId, "SectionName", s.SectionName, "SectionRAG", worst(rags),
                    "Mandatory", s.Mandatory, "Identified", secIdent, "Sold", secSold, "SubSections", subs)));
        }
        return map("TypeId", i.TypeId, "UnmappedPreviousItems", i.UnmappedPreviousItems, "Sections", sections);
    }

    private List<Object> checkTypes(Store.Dealer d) {
        List<Object> l = new ArrayList<>();
        for (Integer id : d.CheckTypes) {
            Store.CheckType c = store.checkType(id);
            if (c != null) l.add(map("Id", c.Id, "Name", c.Name));
        }
        return l;
    }

    private Object inspectionSummary(List<String> a, Headers h) {
        Store.Dealer d = dealerFor(auth(h), arg(a, 0));
        List<Object> open = new ArrayList<>(), previous = new ArrayList<>();
        List<Store.Inspection> all = new ArrayList<>(store.Inspections);
        all.sort(Comparator.comparing((Store.Inspection i) -> -i.Id));
        for (Store.Inspection i : all) {
            if (!i.DealerId.equalsIgnoreCase(d.DealerCode) || !norm(i.RegNo).equals(norm(arg(a, 2)))) continue;
            Store.CheckType ct = store.checkType(i.TypeId);
            Map<String, Object> m = map("Id", i.Id, "BookingId", i.BookingId, "UniqueBookingId", i.UniqueBookingId,
                    "CheckTypeName", ct == null ? "" : ct.Name, "CreatedDate", i.Started, "InputCompleted", i.Completed, "ClosedDate", i.Closed,
                    "Authorised", i.Authorised, "PartsPicked", i.PartsPicked);
            (i.Closed.isEmpty() ? open : previous).add(m);
        }
        return map("CheckTypes", checkTypes(d), "OpenInspections", open, "PreviousInspections", previous);
    }

    private Store.Inspection previousInspection(Store.Inspection now) {
        Store.Inspection best = null;
        for (Store.Inspection i : store.Inspections)
            if (i != now && !i.Closed.isEmpty() && norm(i.RegNo).equals(norm(now.RegNo)) && (best == null || i.Closed.compareTo(best.Closed) > 0)) best = i;
        return best;
    }

    private Object createInspection(JsonObject o, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, s(o, "DealerId"));
        Store.CheckType ct = store.checkType(n(o, "TypeId"));
        if (ct == null || !d.CheckTypes.contains(ct.Id)) throw fail("4000", "Inspection type " + n(o, "TypeId") + " is not available");
        Store.Booking b = booking(u, d.DealerCode, n(o, "BookingId"));
        Store.Inspection i = new Store.Inspection();
        i.Id = store.nextInspectionId();
        i.DealerId = d.DealerCode;
        i.BookingId = b.BookingId;
        i.UniqueBookingId = b.UniqueBookingId;
        i.RegNo = s(o, "RegNo").isEmpty() ? b.RegNo : s(o, "RegNo");
        i.TypeId = ct.Id;
        i.Mileage = b.MileageIn;
        i.OpNum = u.AgentNumber;
        i.Started = Store.now();
        Store.Inspection prev = previousInspection(i);
        if (prev != null) {
            for (Store.Itm t : prev.Items) {
                if (t.RAG == null || t.RAG > 2 || t.Sold) continue;
                Object[] where = null;
                for (Object[] sb : subs(i)) if (((Store.Sub) sb[1]).SubSectionId.equals(t.SubSectionId)) where = sb;
                Object[] was = null;
                for (Object[] sb : subs(prev)) if (((Store.Sub) sb[1]).SubSectionId.equals(t.SubSectionId)) was = sb;
                JsonObject p = new JsonObject();
                p.addProperty("ItemId", t.ItemId);
                p.addProperty("ItemDetails", t.Details);
                p.addProperty("RAG", t.RAG);
                if (where != null) i.Mapped.put(key(((Store.Sec) where[0]).SectionId, t.SubSectionId), p);
                else if (was != null) {
                    p.addProperty("SectionName", ((Store.Sec) was[0]).SectionName);
                    p.addProperty("SubSectionName", ((Store.Sub) was[1]).SubSectionName);
                    p.addProperty("SubSectionType", ((Store.Sub) was[1]).SubSectionType);
                    i.UnmappedPreviousItems.add(p);
                }
            }
        }
        store.Inspections.add(i);
        return new Reply("1000", "Inspection created", String.valueOf(i.Id));
    }

    private Object inspectionHeader(List<String> a, Headers h) {
        Store.User u = auth(h);
        Store.Dealer d = dealerFor(u, arg(a, 0));
        Store.Inspection i = inspection(u, num(a, 1));
        Store.Booking b = store.bookingByUbid(i.UniqueBookingId);
        JsonObject v = store.vehicle(b.VehId);
        int inspected = 0, identified = 0, sold = 0;
        boolean red = false, amber = false, mandatoryOpen = false;
        for (Object[] sb : subs(i)) {
            Store.Sub s = (Store.Sub) sb[1];
            String rag = subRag(i, ((Store.Sec) sb[0]).SectionId, s.SubSectionId);
            if (!rag.equals("0")) inspected++;
            else mandatoryOpen |= s.Mandatory;
        }
        for (Store.Itm t : i.Items) {
            if (t.RAG != null && t.RAG < 3) identified++;
            if (t.Sold) sold++;
            red |= t.RAG != null && t.RAG == 1;
            amber |= t.RAG != null && t.RAG == 2;
        }
        Store.Line hc = null;
        for (Store.Line l : b.Labour) if (l.RepairCodeId.equalsIgnoreCase(d.HealthCheckRepairCode)) hc = l;
        JsonObject hcJson = hc == null ? null : lineJson(b, hc, u);
        Store.Clock job = store.openJob(u.AgentNumber);
        JsonObject jt = i.JobType == null ? null : store.find(store.JobTypes, "Id", String.valueOf(i.JobType));
        return map("BookingId", i.BookingId, "Vehicle", str(v, "Description"), "Chassis", str(v, "Chassis"), "Customer", b.Salutation,
                "Email", b.Email, "OCWBrand", b.OCWBrand, "InspectionType", store.checkType(i.TypeId).Name, "CheckTypes", checkTypes(d),
                "Started", i.Started, "Completed", i.Completed, "Closed", i.Closed,
                "Status", !i.Closed.isEmpty() ? "Closed" : !i.Completed.isEmpty() ? "Complete" : "Open",
                "Mileage", i.Mileage, "MileageLatest", latestMileage(b), "ItemsInspected", inspected, "ItemsIdentified", identified,
                "ItemsSold", sold, "ItemsInspectedRAG", mandatoryOpen ? "2" : "3", "ItemsIdentifiedRAG", red ? "1" : amber ? "2" : "3",
                "ItemsSoldRAG", sold >= identified ? "3" : "2", "ForceVHCClocking", d.ForceVHCClocking, "NotInspected", inspected == 0,
                "JobType", jt == null ? "" : str(jt, "Description"), "JobTypes", store.JobTypes, "ClockingHealthCheckLine", hcJson,
                "SwitchLine", job != null && (hc == null || !(job.UniqueBookingId.equals(b.UniqueBookingId) && job.LineId.equals(hc.LineId))));
    }

    private Object saveInspectionHeader(JsonObject o, Headers h) {
        Store.Inspection i = inspection(auth(h), n(o, "InspectionId"));
        if (readOnly(i)) throw fail("4000", "Inspection " + i.Id + " is already complete");
        if (o.has("TypeId") && n(o, "TypeId") != 0) {
            if (store.checkType(n(o, "TypeId")) == null || !store.dealer(i.DealerId).CheckTypes.contains(n(o, "TypeId")))
                throw fail("4000", "Inspection type " + n(o, "TypeId") + " is not available");
            i.TypeId = n(o, "TypeId");
        }
        if (o.has("JobType")) i.JobType = n(o, "JobType") == 0 ? null : n(o, "JobType");
        if (o.has("Mileage")) i.Mileage = n(o, "Mileage");
        if (b(o, "InputCompleted")) {
            List<String> missing = new ArrayList<>();
            for (Object[] sb : subs(i))
                if (((Store.Sub) sb[1]).Mandatory && subRag(i, ((Store.Sec) sb[0]).SectionId, ((Store.Sub) sb[1]).SubSectionId).equals("0"))
                    missing.add(((Store.Sub) sb[1]).SubSectionName);
            if (!missing.isEmpty()) throw fail("4000", "Mandatory items not inspected: " + String.join(", ", missing));
            i.Completed = Store.now();
        }
        return new Reply("1000", "Inspection saved", true);
    }

    private Object saveGreenItems(List<String> a, JsonElement body, Headers h) {
        Store.Inspection i = inspection(auth(h), num(a, 0));
        if (readOnly(i)) throw fail("4000", "Inspection " + i.Id + " is already complete");
        int count = 0;
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject g = e.getAsJsonObject();
            String k = key(n(g, "SectionId"), n(g, "SubSectionId"));
            if (b(g, "isGreen")) i.Greens.put(k, true);
            else i.Greens.remove(k);
            count++;
        }
        return new Reply("1000", count + " subsections updated", count);
    }

    private Object[] findSub(Store.Inspection i, int sec, int sub) {
        for (Object[] sb : subs(i)) if (((Store.Sec) sb[0]).SectionId == sec && ((Store.Sub) sb[1]).SubSectionId == sub) return sb;
        throw fail("4000", "Subsection " + sec + "/" + sub + " is not part of inspection " + i.Id);
    }

    private Store.Itm item(Store.Inspection i, int id) {
        for (Store.Itm t : i.Items) if (t.ItemId == id) return t;
        throw fail("4000", "Item " + id + " not found on inspection " + i.Id);
    }

    private Object inspectionItem(List<String> a, Headers h) {
        Store.Inspection i = inspection(auth(h), num(a, 0));
        int sec = num(a, 1), sub = num(a, 2), id = num(a, 3);
        Object[] here = findSub(i, sec, sub);
        Store.Sub s = (Store.Sub) here[1];
        Store.Itm t = id == 0 ? new Store.Itm() : item(i, id);
        JsonObject o = new JsonObject();
        o.addProperty("SectionName", ((Store.Sec) here[0]).SectionName);
        o.addProperty("SubSectionName", s.SubSectionName);
        o.addProperty("ReadOnly", readOnly(i));
        o.addProperty("HasMandatorySubSections", s.Mandatory);
        o.addProperty("OutcomeId", t.OutcomeId);
        o.addProperty("RAG", t.RAG);
        o.addProperty("NoParts", t.NoParts);
        o.addProperty("Details", t.Details);
        o.addProperty("FollNum", t.FollNum);
        o.addProperty("FollType", t.FollType);
        o.addProperty("FollDate", t.FollDate == null ? "1900-01-01T00:00:00" : t.FollDate);
        o.addProperty("VideoStatus", t.VideoStatus == null ? 0 : t.VideoStatus);
        JsonElement outcomes = store.Outcomes.get(String.valueOf(s.SubSectionType));
        o.add("OutcomeList", outcomes != null ? outcomes : store.Outcomes.get("1"));
        JsonObject tyre = store.TyreData.deepCopy();
        if (t.TyreDetails != null) for (Map.Entry<String, JsonElement> e : t.TyreDetails.entrySet()) tyre.add(e.getKey(), e.getValue());
        Store.Inspection prev = previousInspection(i);
        if (prev != null)
            for (Store.Itm p : items(prev, sec, sub))
                if (p.TyreDetails != null) {
                    JsonObject pt = new JsonObject();
                    for (String k : new String[]{"WidthValue", "RatioValue", "DiameterValue", "LoadIndex", "SpeedRatingValue", "ManufacturerListId"})
                        if (p.TyreDetails.has(k)) pt.add(k, p.TyreDetails.get(k));
                    tyre.add("PreviousTyre", pt);
                }
        o.add("TyreDetails", tyre);
        if (t.BrakeMeasurements != null || s.SubSectionType == 2) {
            // brake subsections measure four positions; the worst is the highest ShortName unless the item says otherwise
            JsonObject bm = t.BrakeMeasurements == null ? new JsonObject() : t.BrakeMeasurements.deepCopy();
            if (!bm.has("LeftRightInnerOuterLowest")) bm.addProperty("LeftRightInnerOuterLowest", false);
            o.add("BrakeMeasurements", bm);
        }
        JsonObject mapped = i.Mapped.get(key(sec, sub));
        if (mapped != null) {
            o.addProperty("PreviousIdentifiedDetails", str(mapped, "ItemDetails"));
            o.addProperty("PreviousIdentifiedRAG", str(mapped, "RAG"));
        }
        List<Object[]> all = subs(i);
        int at = 0;
        while (all.get(at)[1] != here[1] || all.get(at)[0] != here[0]) at++;
        for (String dir : new String[]{"Next", "Previous"}) {
            int j = dir.equals("Next") ? at + 1 : at - 1;
            if (j < 0 || j >= all.size()) continue;
            Store.Sec js = (Store.Sec) all.get(j)[0];
            Store.Sub jb = (Store.Sub) all.get(j)[1];
            List<Store.Itm> its = items(i, js.SectionId, jb.SubSectionId);
            o.addProperty(dir + "SectionId", js.SectionId);
            o.addProperty(dir + "SubSectionId", jb.SubSectionId);
            o.addProperty(dir + "ItemId", its.isEmpty() ? 0 : its.get(0).ItemId);
            o.addProperty(dir + "SubSectionType", jb.SubSectionType);
        }
        return o;
    }

    private Object saveInspectionItem(JsonObject o, Headers h) {
        Store.Inspection i = inspection(auth(h), n(o, "InspectionId"));
        if (readOnly(i)) throw fail("4000", "Inspection " + i.Id + " is already complete");
        int sec = n(o, "SectionId"), sub = n(o, "SubSectionId");
        Store.Sub s = (Store.Sub) findSub(i, sec, sub)[1];
        Store.Itm t;
        if (n(o, "ItemId") == 0) {
            if (s.SingleEntry && !items(i, sec, sub).isEmpty()) throw fail("4000", s.SubSectionName + " already has an entry");
            t = new Store.Itm();
            t.ItemId = store.nextItemId();
            t.SectionId = sec;
            t.SubSectionId = sub;
            i.Items.add(t);
        } else {
            t = item(i, n(o, "ItemId"));
        }
        JsonElement outs = store.Outcomes.get(String.valueOf(s.SubSectionType));
        JsonObject outcome = store.find(outs != null ? outs.getAsJsonArray() : store.Outcomes.getAsJsonArray("1"), "OutcomeId", s(o, "OutcomeId"));
        if (o.has("OutcomeId")) t.OutcomeId = n(o, "OutcomeId");
        if (o.has("RAG")) t.RAG = n(o, "RAG");
        else if (outcome != null) t.RAG = n(outcome, "RAG");
        if (t.RAG == null || t.RAG < 1 || t.RAG > 3) throw fail("4000", "Select an outcome");
        t.FollType = o.has("FollType") ? n(o, "FollType") : null;
        t.FollNum = o.has("FollNum") ? n(o, "FollNum") : null;
        t.FollDate = o.has("FollDate") ? s(o, "FollDate") : null;
        if (o.has("VideoStatus")) t.VideoStatus = n(o, "VideoStatus");
        if (o.has("NoParts")) t.NoParts = b(o, "NoParts");
        t.Details = s(o, "Details");
        if (o.has("TyreDetails") && o.get("TyreDetails").isJsonObject()) {
            JsonObject td = o.getAsJsonObject("TyreDetails").deepCopy();
            if (td.has("LoadIndexValue")) td.add("LoadIndex", td.remove("LoadIndexValue"));
            if (td.has("ManufacturerId")) td.add("ManufacturerListId", td.remove("ManufacturerId"));
            t.TyreDetails = td;
        }
        if (o.has("BrakeMeasurements") && o.get("BrakeMeasurements").isJsonObject()) t.BrakeMeasurements = o.getAsJsonObject("BrakeMeasurements");
        i.Greens.remove(key(sec, sub));
        return new Reply("1000", "Item saved", String.valueOf(t.ItemId));
    }

    private Object deleteInspectionItem(JsonObject o, Headers h) {
        Store.Inspection i = inspection(auth(h), n(o, "InspectionId"));
        if (readOnly(i)) throw fail("4000", "Inspection " + i.Id + " is already complete");
        i.Items.remove(item(i, n(o, "ItemId")));
        return new Reply("1000", "Item deleted", true);
    }

    private Object unmappedData(List<String> a, Headers h) {
        Store.Inspection i = inspection(auth(h), num(a, 0));
        int type = num(a, 1);
        List<Object> secs = new ArrayList<>();
        for (Store.Sec s : store.checkType(i.TypeId).Sections) {
            List<Object> subs = new ArrayList<>();
            for (Store.Sub b : s.SubSections) if (b.SubSectionType == type) subs.add(map("SubSectionId", b.SubSectionId, "SubSectionName", b.SubSectionName));
            if (!subs.isEmpty()) secs.add(map("SectionId", s.SectionId, "SectionName", s.SectionName, "SubSections", subs));
        }
        return map("Sections", secs);
    }

    private Object mapData(JsonObject o, Headers h) {
        Store.Inspection i = inspection(auth(h), n(o, "InspectionId"));
        findSub(i, n(o, "SectionId"), n(o, "SubSectionId"));
        JsonObject prev = null;
        for (JsonObject p : i.UnmappedPreviousItems) if (n(p, "ItemId") == n(o, "PreviousItemId")) prev = p;
        if (prev == null) throw fail("4000", "Previous item " + n(o, "PreviousItemId") + " is not unmapped");
        i.UnmappedPreviousItems.remove(prev);
        i.Mapped.put(key(n(o, "SectionId"), n(o, "SubSectionId")), prev);
        return new Reply("1000", "Item mapped", "OK");
    }

    // ---- media, OCW, damage ----

    private Object bookingMedia(List<String> a, Headers h) {
        Store.User u = auth(h);
        if (!String.valueOf(store.Site.MediaSecurityKey).equals(h.getFirst("gem-auth-mediakey"))) throw fail("1006", "Invalid media key");
        if (!String.valueOf(store.Site.SiteName).equals(h.getFirst("gem-auth-sitename"))) throw fail("1006", "Unknown site");
        Store.Booking b = bookingFor(u, num(a, 0));
        int insp = num(a, 1), item = num(a, 2);
        String base = store.Site.MediaBaseURL.endsWith("/") ? store.Site.MediaBaseURL : store.Site.MediaBaseURL + "/";
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement el : MediaHost.readIndex(dir)) {
            JsonObject e = el.getAsJsonObject();
            Store.Inspection i = n(e, "InspectionId") > 0 ? store.inspection(n(e, "InspectionId")) : null;
            boolean mine = n(e, "UniqueBookingId") == b.UniqueBookingId || (i != null && b.UniqueBookingId.equals(i.UniqueBookingId));
            if (!mine || (insp > 0 && n(e, "InspectionId") != insp) || (item > 0 && n(e, "ItemId") != item)) continue;
            String name = str(e, "FileName").toLowerCase();
            Store.User by = store.user(str(e, "AgentNumber"));
            JsonObject m = new JsonObject();
            m.addProperty("Id", n(e, "MediaId"));
            m.addProperty("FileType", name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ? 2 : 1);
            m.addProperty("Created", str(e, "Created"));
            m.addProperty("URL", base + "Media/" + n(e, "MediaId") + "/" + str(e, "FileName"));
            m.addProperty("OpNum", n(e, "AgentNumber"));
            m.addProperty("OpName", by != null ? by.Name : str(e, "OpName"));
            l.add(m);
        }
        l.sort(Comparator.comparing((JsonObject m) -> str(m, "Created")).reversed());
        return l;
    }

    private JsonObject ocwVehicle(List<String> a, Headers h) {
        Store.User u = auth(h);
        boolean known = false;
        for (String c : u.Dealers)
            for (String id : String.valueOf(store.dealer(c).BrandDealerId).toUpperCase().split(",")) known |= !id.isEmpty() && id.trim().equalsIgnoreCase(arg(a, 0));
        if (!known) throw fail("4000", "Brand dealer " + arg(a, 0) + " not recognised (400)");
        JsonObject v = store.vehicleByVin(arg(a, 2));
        if (v == null || !v.has("OCW")) throw fail("4000", "Vehicle " + arg(a, 2) + " not found (400)");
        return v;
    }

    private Object ocwStatus(List<String> a, Headers h) {
        return ocwVehicle(a, h).getAsJsonObject("OCW");
    }

    private Object ocwLanding(List<String> a, Headers h) {
        ocwVehicle(a, h);
        return map("Url", store.Site.OCWLandingPage.replace("{BrandDealerId}", arg(a, 0)).replace("{Brand}", arg(a, 1)).replace("{Vin}", arg(a, 2)));
    }

    private Object mediaFlags(JsonObject o, Headers h) {
        Store.User u = auth(h);
        if (n(o, "InspectionId") == 0) return new Reply("1000", "OK", true);
        Store.Inspection i = inspection(u, n(o, "InspectionId"));
        int count = 0;
        boolean video = false, photo = false;
        for (JsonElement el : MediaHost.readIndex(dir)) {
            JsonObject e = el.getAsJsonObject();
            if (n(e, "InspectionId") != i.Id || (n(o, "ItemId") != 0 && n(e, "ItemId") != n(o, "ItemId"))) continue;
            count++;
            video |= str(e, "FileName").toLowerCase().endsWith(".mp4");
            photo |= !str(e, "FileName").toLowerCase().endsWith(".mp4");
        }
        if (count == 0) throw fail("4000", "No media found for inspection " + i.Id);
        if (n(o, "ItemId") != 0 && video) item(i, n(o, "ItemId")).VideoStatus = 1;
        if (n(o, "ItemId") == 0) {
            i.HasPhotos |= photo;
            i.HasVideos |= video;
        }
        return new Reply("1000", count + " media files flagged", true);
    }

    private Object damage(List<String> a, Headers h) {
        Store.User u = auth(h);
        dealerFor(u, arg(a, 0));
        Store.Inspection i = inspection(u, num(a, 1));
        return map("DamageImage", i.Damage == null ? "" : str(i.Damage, "DamageImage"), "DamageTemplateImage", store.DamageTemplateImage,
                "Notes", i.Damage == null ? "" : str(i.Damage, "Notes"), "OpName", i.Damage == null ? "" : str(i.Damage, "OpName"),
                "Created", i.Damage == null ? "" : str(i.Damage, "Created"), "DamageTypes", store.DamageTypes, "DamageTypeId", 1, "ReadOnly", readOnly(i));
    }

    private Object saveDamage(List<String> a, JsonElement body, Headers h) {
        Store.User u = auth(h);
        dealerFor(u, arg(a, 0));
        Store.Inspection i = inspection(u, num(a, 1));
        if (readOnly(i)) throw new Fail("4000", "Inspection " + i.Id + " is already complete", false);
        i.Damage = new JsonObject();
        i.Damage.addProperty("DamageImage", body.isJsonPrimitive() ? body.getAsString() : "");
        i.Damage.addProperty("OpName", u.Name);
        i.Damage.addProperty("Created", Store.now());
        return new Reply("1000", "Damage saved", true);
    }

    // ---- argument helpers ----

    private static String arg(List<String> a, int i) {
        return i < a.size() ? a.get(i) : "";
    }

    private static int num(List<String> a, int i) {
        try {
            return Integer.parseInt(arg(a, i).trim());
        } catch (NumberFormatException e) {
            throw fail("4000", "Expected a number, got '" + arg(a, i) + "'");
        }
    }

    static String s(JsonObject o, String k) {
        return str(o, k);
    }

    static int n(JsonObject o, String k) {
        String v = str(o, k).trim();
        if (v.isEmpty()) return 0;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw fail("4000", k + " must be a number");
        }
    }

    static double d(JsonObject o, String k) {
        String v = str(o, k).trim();
        return v.isEmpty() ? 0 : parseHours(v);
    }

    static boolean b(JsonObject o, String k) {
        return str(o, k).equalsIgnoreCase("true");
    }
}
