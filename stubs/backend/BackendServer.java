// Stand-in for the OData backend of the inventory app (not served): a small HTTP server on 127.0.0.1
// that answers the app's requests from its data file /backend/backend-data.json and the counts uploaded.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entity sets, named by the last segment of the request path under any service root:
 * POST Login, POST Unregister, POST DefaultSites, POST ChangePassword,
 * GET FetchPostImportSet(...key...) (control number), GET FetchPostImportSet?$filter=... (paged rows),
 * POST FetchPostImportSet (upload of counts). Every request but Login carries Basic authentication.
 */
public class BackendServer {

    static final String MANUAL_IBLNR = "9999999999";
    static final String BALANCE_IBLNR = "8888888888";
    static final Pattern KEY_VALUE = Pattern.compile("(\\w+)(?:=| eq )(?:datetime)?(?:'([^']*)'|([^',\\s]+))");

    static HttpServer server;
    static JsonObject data;
    static final List<JsonObject> uploads = new ArrayList<>();
    // last control number per device|site|sloc, and the lines/articles each device|site|sloc was sent
    static final Map<String, String> controlNumbers = new HashMap<>();
    static final Map<String, Set<String>> delivered = new HashMap<>();
    static int lastControlNumber;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    /** Starts on 127.0.0.1 at the port with the data file freshly read: no uploads, no control numbers. */
    public static synchronized void start(int port) throws IOException {
        data = new JsonParser().parse(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend/backend-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        uploads.clear();
        controlNumbers.clear();
        delivered.clear();
        lastControlNumber = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** The "d" objects of the uploads (FetchPostImportSet POST) received since start. */
    public static synchronized List<JsonObject> uploads() {
        return new ArrayList<>(uploads);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement d;
        try {
            String path = exchange.getRequestURI().getPath();
            String entity = path.substring(path.lastIndexOf('/') + 1);
            String query = exchange.getRequestURI().getQuery();
            JsonObject body = exchange.getRequestMethod().equals("POST")
                    ? new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : null;
            if (entity.equals("Login")) {
                d = login(body);
            } else {
                String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    status = 401;
                    d = null;
                } else if (entity.equals("Unregister")) {
                    d = object("UserName", user);
                } else if (entity.equals("DefaultSites")) {
                    d = defaultSites(user, body);
                } else if (entity.equals("ChangePassword")) {
                    d = changePassword(user, body);
                } else if (entity.startsWith("FetchPostImportSet(")) {
                    d = controlNumber(user, pairs(entity));
                } else if (entity.equals("FetchPostImportSet") && body != null) {
                    d = upload(body.getAsJsonObject("d"));
                } else if (entity.equals("FetchPostImportSet") && query != null) {
                    d = page(pairs(query.substring(query.indexOf("$filter=") + 8, query.indexOf('&'))));
                } else {
                    status = 404;
                    d = null;
                }
            }
            if (d == null && status == 200) {
                status = 401;
            }
        } catch (RuntimeException e) {
            status = 400;
            d = null;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", status == 200);
        envelope.addProperty("error", status != 200);
        envelope.addProperty("message", status == 200 ? "" : status == 401 ? "User name or password is not correct"
                : status == 404 ? "Resource not found" : "Request could not be read");
        if (d != null) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("d", d);
            envelope.add("data", wrapper);
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user name of valid Basic credentials, else null. */
    static String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = user(credentials[0]);
        return user != null && credentials.length == 2 && user.get("password").getAsString().equals(credentials[1])
                ? credentials[0].toUpperCase() : null;
    }

    static JsonObject user(String name) {
        return data.getAsJsonObject("users").getAsJsonObject(name.toUpperCase());
    }

    /** The user's settings: his own rows, then the rows of the site (DEFSITE, SYSDATE, DEFSLOC, one SLOC a storage location). */
    static JsonArray settings(String userName, String plant) {
        JsonObject user = user(userName);
        JsonArray rows = new JsonArray();
        for (JsonElement row : user.getAsJsonArray("settings")) {
            JsonObject copy = row.getAsJsonObject().deepCopy();
            copy.addProperty("Appl", "PI");
            rows.add(copy);
        }
        JsonArray slocs = user.getAsJsonObject("plants").getAsJsonArray(plant);
        JsonObject slocNames = data.getAsJsonObject("plants").getAsJsonObject(plant).getAsJsonObject("slocs");
        rows.add(setting("DEFSITE", plant, data.getAsJsonObject("plants").getAsJsonObject(plant).get("name").getAsString()));
        rows.add(setting("SYSDATE", "", new SimpleDateFormat("yyyyMMdd").format(new Date())));
        rows.add(setting("DEFSLOC", slocs.get(0).getAsString(), ""));
        for (JsonElement sloc : slocs) {
            rows.add(setting("SLOC", sloc.getAsString(), slocNames.getAsJsonObject(sloc.getAsString()).get("name").getAsString()));
        }
        return rows;
    }

    static JsonObject setting(String identifier, String code, String valueDesc) {
        return object("Appl", "PI", "Identifier", identifier, "Code", code, "ValueDesc", valueDesc);
    }

    static boolean mayUse(String userName, String plant, String sloc) {
        JsonArray slocs = user(userName).getAsJsonObject("plants").getAsJsonArray(plant);
        return slocs != null && (sloc == null || slocs.toString().contains("\"" + sloc + "\""));
    }

    /** BasicSettings for the user and site asked (his default site when he may not use it), or null. */
    static JsonObject login(JsonObject body) {
        String name = body.get("UserName").getAsString();
        if (user(name) == null || !user(name).get("password").getAsString().equals(body.get("Password").getAsString())) {
            return null;
        }
        String plant = body.has("Werks") && mayUse(name, body.get("Werks").getAsString(), null)
                ? body.get("Werks").getAsString() : user(name).get("defaultPlant").getAsString();
        JsonObject d = object("Appl", "PI", "Werks", plant, "UserName", name.toUpperCase(), "Password", "", "Client", "");
        d.add("AuthSettings", results(settings(name, plant)));
        // a user flagged "locked" is refused by the AuthChecks
        d.add("AuthChecks", results(user(name).has("locked") && user(name).get("locked").getAsBoolean()
                ? check("E", "002", "User " + name.toUpperCase() + " is locked")
                : check("S", "000", "User " + name.toUpperCase() + " logged on")));
        return d;
    }

    static JsonObject check(String type, String number, String message) {
        return object("ID", "PI", "Type", type, "MessageNumber", number, "Message", message);
    }

    /** AuthReturn: "S" and the site's settings when the user may use the plant (it becomes his default), else "E". */
    static JsonObject defaultSites(String userName, JsonObject body) {
        String plant = body.get("Plant").getAsString();
        JsonObject d = object("Appl", "PI", "Plant", plant, "UserName", userName);
        if (mayUse(userName, plant, null)) {
            user(userName).addProperty("defaultPlant", plant);
            d.add("DefaultSiteSettings", results(settings(userName, plant)));
            d.add("DefaultSiteCheck", results(check("S", "000", "Site " + plant + " is now the default site")));
        } else {
            d.add("DefaultSiteSettings", results());
            d.add("DefaultSiteCheck", results(check("E", "001", "User " + userName + " is not authorised for site " + plant)));
        }
        return d;
    }

    static JsonObject changePassword(String userName, JsonObject body) {
        JsonObject user = user(userName);
        if (!user.get("password").getAsString().equals(body.get("PASSWORD").getAsString())) {
            return object("ERRORMESSAGE", "The old password is not correct");
        }
        int minLength = data.get("minPasswordLength").getAsInt();
        if (body.get("NEW_PASSWORD").getAsString().length() < minLength) {
            return object("ERRORMESSAGE", "The new password must have at least " + minLength + " characters");
        }
        user.addProperty("password", body.get("NEW_PASSWORD").getAsString());
        return object("ERRORMESSAGE", "");
    }

    /** Action C: a new control number and the PI event of the site and sloc, or a return message. */
    static JsonObject controlNumber(String userName, Map<String, String> key) {
        String plant = key.get("Werks"), sloc = key.get("Lgort");
        JsonObject event = event(plant, sloc, "");
        JsonObject d = object("Action", "C", "Werks", plant, "Lgort", sloc, "Deviceid", key.get("Deviceid"), "Rflag", key.get("Rflag"));
        JsonArray exports = new JsonArray(), returns = new JsonArray();
        if (!mayUse(userName, plant, sloc)) {
            returns.add(message("E", "002", null, null, "User " + userName + " is not authorised for Site " + plant + " and SLoc " + sloc));
        } else if (event == null) {
            returns.add(message("E", "003", null, null, "No PI document exists for Site " + plant + " and SLoc " + sloc));
        } else {
            String ctrlno = String.format("%010d", ++lastControlNumber);
            controlNumbers.put(key.get("Deviceid") + "|" + plant + "|" + sloc, ctrlno);
            exports.add(object("Ctrlno", ctrlno, "Export1", event.get("Pievntno").getAsString(), "Sitecode", plant, "Sloccode", sloc));
        }
        d.add("FPImportToExport", results(exports));
        d.add("FPImportToReturn", results(returns));
        return d;
    }

    static JsonObject message(String type, String number, String iblnr, String linno, String text) {
        JsonObject row = object("Type", type, "Id", "PI", "Number", number, "Gjahr", "", "Linno", linno, "Errmsg", text);
        row.addProperty("Iblnr", iblnr);
        return row;
    }

    /** The event of the site and sloc; a Pievntno given must match it, leading zeros aside. */
    static JsonObject event(String plant, String sloc, String pievntno) {
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            if (event.get("Werks").getAsString().equals(plant) && event.get("Lgort").getAsString().equals(sloc)
                    && (pievntno.isEmpty() || strip(event.get("Pievntno").getAsString()).equals(strip(pievntno)))) {
                return event;
            }
        }
        return null;
    }

    static String strip(String number) {
        return number.replaceFirst("^0+(?!$)", "");
    }

    static String pad(String matnr) {
        return String.format("%18s", strip(matnr)).replace(' ', '0');
    }

    /**
     * One page (Top/Skip) of the Validindi rows of the site and sloc, with TotalCount. Action R gives the
     * rows of recount LBS only; Action D gives the lines (as ADD) and articles the device was not sent yet.
     */
    static JsonObject page(Map<String, String> filter) {
        String plant = filter.get("Werks"), sloc = filter.get("Lgort"), action = filter.get("Action");
        String kind = filter.get("Validindi");
        JsonObject event = event(plant, sloc, filter.get("Pievntno"));
        Set<String> sent = delivered.computeIfAbsent(filter.get("Deviceid") + "|" + plant + "|" + sloc, k -> new HashSet<>());
        List<String> keys = new ArrayList<>();
        List<JsonObject> rows = new ArrayList<>();
        if (event != null) {
            JsonObject slocData = data.getAsJsonObject("plants").getAsJsonObject(plant).getAsJsonObject("slocs").getAsJsonObject(sloc);
            Set<String> recount = new HashSet<>();
            for (JsonElement fixture : event.getAsJsonArray("fixtures")) {
                if (fixture.getAsJsonObject().get("RecountFg").getAsString().equals("X")) {
                    recount.add(fixture.getAsJsonObject().get("FixId").getAsString());
                }
            }
            if (kind.equals("EXPORT")) {
                String ctrlno = controlNumbers.get(filter.get("Deviceid") + "|" + plant + "|" + sloc);
                rows.add(object("Ctrlno", ctrlno == null ? "" : ctrlno, "AddnewFg", slocData.get("addNew").getAsString(), "Sitecode", plant, "Sloccode", sloc));
            } else if (kind.equals("FIXTURES")) {
                for (JsonElement element : event.getAsJsonArray("fixtures")) {
                    JsonObject row = element.getAsJsonObject().deepCopy();
                    if (action.equals("R") && !recount.contains(row.get("FixId").getAsString())) {
                        continue;
                    }
                    row.addProperty("Pievntno", event.get("Pievntno").getAsString());
                    row.addProperty("Default1", "");
                    row.addProperty("Default2", "");
                    row.addProperty("Default3", "");
                    rows.add(row);
                }
            } else if (kind.equals("ITEMS")) {
                for (JsonElement document : event.getAsJsonArray("documents")) {
                    for (JsonElement line : document.getAsJsonObject().getAsJsonArray("lines")) {
                        String key = "L" + document.getAsJsonObject().get("Iblnr").getAsString() + "/" + line.getAsJsonObject().get("Zeili").getAsString();
                        if ((action.equals("R") && !recount.contains(line.getAsJsonObject().get("FixId").getAsString()))
                                || (action.equals("D") && sent.contains(key))) {
                            continue;
                        }
                        rows.add(item(event, document.getAsJsonObject(), line.getAsJsonObject(), action.equals("D") ? "ADD" : ""));
                        keys.add(key);
                    }
                }
            } else {
                for (JsonElement matnr : slocData.getAsJsonArray("articles")) {
                    String key = kind.charAt(0) + matnr.getAsString();
                    if (action.equals("D") && sent.contains(key)) {
                        continue;
                    }
                    rows.addAll(kind.equals("UOM") ? uoms(matnr.getAsString()) : eans(matnr.getAsString()));
                    keys.add(key);
                }
            }
        }
        int top = Integer.parseInt(filter.get("Top")), skip = Integer.parseInt(filter.get("Skip"));
        JsonArray pageRows = new JsonArray();
        for (int i = skip; i < Math.min(rows.size(), skip + top); i++) {
            pageRows.add(rows.get(i));
        }
        // a delta counts as sent once its last page went out, so that its pages stay the same list
        if (!action.equals("D") || skip + top >= rows.size()) {
            sent.addAll(keys);
        }
        String section = kind.equals("ITEMS") ? "FPImportToItems" : kind.equals("FIXTURES") ? "FPImportToFixtures"
                : kind.equals("EXPORT") ? "FPImportToExport" : "FPImportTo" + kind;
        JsonObject result = object("Werks", plant, "Lgort", sloc, "Pievntno", filter.get("Pievntno"), "Action", action, "Validindi", kind);
        result.addProperty("TotalCount", rows.size());
        result.add(section, results(pageRows));
        result.add("FPImportToReturn", results());
        JsonArray resultList = new JsonArray();
        resultList.add(result);
        JsonObject d = new JsonObject();
        d.add("results", resultList);
        return d;
    }

    static JsonObject item(JsonObject event, JsonObject document, JsonObject line, String dataAction) {
        JsonObject article = data.getAsJsonObject("articles").getAsJsonObject(strip(line.get("Matnr").getAsString()));
        JsonObject fixture = new JsonObject();
        for (JsonElement element : event.getAsJsonArray("fixtures")) {
            if (element.getAsJsonObject().get("FixId").getAsString().equals(line.get("FixId").getAsString())) {
                fixture = element.getAsJsonObject();
            }
        }
        return object("Iblnr", document.get("Iblnr").getAsString(), "EventNo", event.get("Pievntno").getAsString(),
                "Gjahr", event.get("Gjahr").getAsString(), "Zeili", line.get("Zeili").getAsString(),
                "Srno", fixture.has("Srno") ? fixture.get("Srno").getAsString() : "",
                "CountType", fixture.has("CountType") ? fixture.get("CountType").getAsString() : "",
                "Sitecode", event.get("Werks").getAsString(), "Sloccode", event.get("Lgort").getAsString(),
                "Matnr", pad(line.get("Matnr").getAsString()), "Maktx", article.get("Maktx").getAsString(),
                "BatchFg", "", "Charg", "", "FixId", line.get("FixId").getAsString(), "Menge", line.get("Menge").getAsString(),
                "Meins", article.get("Meins").getAsString(), "Erfmg", value(line, "Erfmg", "0.000"),
                "Erfme", value(line, "Erfme", article.get("Meins").getAsString()), "Xnull", value(line, "Xnull", ""),
                "Bstar", "", "Sobkz", "", "Lifnr", article.get("Lifnr").getAsString(),
                "RefIblnr", value(line, "RefIblnr", ""), "RefZeili", value(line, "RefZeili", ""),
                "WstiEnterdate", value(line, "WstiEnterdate", ""), "WstiEntertime", value(line, "WstiEntertime", ""),
                "DataAction", dataAction, "Default1", "", "Default2", "", "Default3", "", "Mandt", "", "DataType", "");
    }

    static String value(JsonObject row, String name, String otherwise) {
        return row.has(name) && !row.get(name).isJsonNull() ? row.get(name).getAsString() : otherwise;
    }

    static List<JsonObject> uoms(String matnr) {
        JsonObject article = data.getAsJsonObject("articles").getAsJsonObject(strip(matnr));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement uom : article.getAsJsonArray("uoms")) {
            JsonObject row = uom.getAsJsonObject().deepCopy();
            row.addProperty("Matnr", pad(matnr));
            row.addProperty("Buom", article.get("Meins").getAsString());
            rows.add(row);
        }
        return rows;
    }

    static List<JsonObject> eans(String matnr) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement ean : data.getAsJsonObject("articles").getAsJsonObject(strip(matnr)).getAsJsonArray("eans")) {
            JsonObject row = ean.getAsJsonObject().deepCopy();
            row.addProperty("Matnr", pad(matnr));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Action U: the counts go onto their document lines. A manually added article (IBLNR 9999999999)
     * goes onto the line of that article and LBS, a new line when there is none, and comes back as an
     * EDT row referring to the manual row, with its EANs and UOMs. The balance count of an LBS (IBLNR
     * 8888888888) is kept on its fixture. What cannot be booked comes back
     * as an "E" return row.
     */
    static JsonObject upload(JsonObject d) {
        uploads.add(d);
        String plant = d.get("Werks").getAsString(), sloc = d.get("Lgort").getAsString();
        JsonObject event = event(plant, sloc, d.get("Pievntno").getAsString());
        JsonArray items = new JsonArray(), returns = new JsonArray(), eans = new JsonArray(), uoms = new JsonArray();
        for (JsonElement element : d.getAsJsonArray("FPImportToItems")) {
            JsonObject counted = element.getAsJsonObject();
            String iblnr = counted.get("Iblnr").getAsString(), zeili = counted.get("Zeili").getAsString();
            String matnr = strip(counted.get("Matnr").getAsString());
            if (event == null) {
                returns.add(message("E", "004", iblnr, zeili, "No PI event " + d.get("Pievntno").getAsString() + " for Site " + plant + " and SLoc " + sloc));
                continue;
            }
            if (iblnr.equals(BALANCE_IBLNR)) {
                // the balance count of an LBS (count type B) is kept on its fixture
                for (JsonElement fixture : event.getAsJsonArray("fixtures")) {
                    if (fixture.getAsJsonObject().get("FixId").getAsString().equals(strip(counted.get("FixId").getAsString()))) {
                        fixture.getAsJsonObject().add("Balance", counted.get("Erfmg"));
                    }
                }
                continue;
            }
            JsonObject document = event.getAsJsonArray("documents").get(0).getAsJsonObject();
            JsonObject line = null;
            for (JsonElement doc : event.getAsJsonArray("documents")) {
                for (JsonElement candidate : doc.getAsJsonObject().getAsJsonArray("lines")) {
                    JsonObject l = candidate.getAsJsonObject();
                    boolean same = iblnr.equals(MANUAL_IBLNR)
                            ? strip(l.get("Matnr").getAsString()).equals(matnr) && l.get("FixId").getAsString().equals(strip(counted.get("FixId").getAsString()))
                            : doc.getAsJsonObject().get("Iblnr").getAsString().equals(iblnr) && l.get("Zeili").getAsString().equals(zeili);
                    if (same) {
                        document = doc.getAsJsonObject();
                        line = l;
                    }
                }
            }
            if (line == null && iblnr.equals(MANUAL_IBLNR)
                    && data.getAsJsonObject("plants").getAsJsonObject(plant).getAsJsonObject("slocs").getAsJsonObject(sloc)
                    .getAsJsonArray("articles").toString().contains("\"" + matnr + "\"")) {
                JsonArray lines = document.getAsJsonArray("lines");
                line = object("Zeili", String.format("%03d", Integer.parseInt(lines.get(lines.size() - 1).getAsJsonObject().get("Zeili").getAsString()) + 1),
                        "Matnr", matnr, "FixId", strip(counted.get("FixId").getAsString()), "Menge", "0.000");
                lines.add(line);
            }
            if (line == null) {
                returns.add(iblnr.equals(MANUAL_IBLNR)
                        ? message("E", "005", iblnr, zeili, "Article " + matnr + " is not carried in Site " + plant + " and SLoc " + sloc)
                        : message("E", "006", iblnr, zeili, "Document " + iblnr + " has no line " + zeili));
                continue;
            }
            for (String field : new String[]{"Erfmg", "Erfme", "Xnull", "WstiEnterdate", "WstiEntertime"}) {
                line.add(field, counted.get(field));
            }
            if (iblnr.equals(MANUAL_IBLNR)) {
                line.addProperty("RefIblnr", iblnr);
                line.addProperty("RefZeili", zeili);
                items.add(item(event, document, line, "EDT"));
                delivered.computeIfAbsent(d.get("Deviceid").getAsString() + "|" + plant + "|" + sloc, k -> new HashSet<>())
                        .add("L" + document.get("Iblnr").getAsString() + "/" + line.get("Zeili").getAsString());
                uoms(matnr).forEach(uoms::add);
                eans(matnr).forEach(eans::add);
            }
        }
        JsonObject answer = object("Pievntno", event == null ? d.get("Pievntno").getAsString() : event.get("Pievntno").getAsString(),
                "Werks", plant, "Lgort", sloc, "Action", "U", "Ctrlno", d.get("Ctrlno").getAsString(), "Deviceid", d.get("Deviceid").getAsString());
        answer.add("FPImportToItems", results(items));
        answer.add("FPImportToReturn", results(returns));
        answer.add("FPImportToEAN", results(eans));
        answer.add("FPImportToUOM", results(uoms));
        answer.add("FPImportToCTIME", results());
        return answer;
    }

    /** Name/value pairs of an entity key (Name='v',...) or a $filter (Name eq 'v' and ...). */
    static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        Matcher matcher = KEY_VALUE.matcher(text);
        while (matcher.find()) {
            pairs.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return pairs;
    }

    static JsonObject object(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    static JsonObject results(JsonElement... rows) {
        JsonArray array = new JsonArray();
        for (JsonElement row : rows) {
            if (row.isJsonArray()) {
                array.addAll(row.getAsJsonArray());
            } else {
                array.add(row);
            }
        }
        JsonObject results = new JsonObject();
        results.add("results", array);
        return results;
    }
}
