package scanservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the scan service that the app calls at Common.BASE_URL (a server that can't be had
 * here): a plain HTTP server on 127.0.0.1 that answers the app's JSON calls from data.json beside
 * this file (accounts with web pins, venues, each venue's contacts, reason codes), serves the
 * venues' two images itself, and keeps the profiles and scan records that the app sends.
 */
public class ScanService {

    private static final Path DIR = Paths.get("stubs/scanservice/scanservice");

    /** One record of an ltSaveScans call: badge|yyyy-MM-dd|hh:mm aa|reason bits|notes. */
    public record Scan(String account, String venue, String machine, String badge, String date,
                       String time, String reasons, String notes) {
    }

    public final List<Scan> scans = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    /** Each call's name, in the order the calls came. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private final JsonObject data;
    private final HttpServer server;

    public ScanService() throws IOException {
        data = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/", this::answer);
        server.createContext("/images/", exchange -> send(exchange, "image/png",
                Files.readAllBytes(DIR.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName()))));
        server.start();
    }

    /** The URL to set as Common.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/json/";
    }

    public int count(String call) {
        int count = 0;
        for (String c : calls) {
            if (c.equals(call)) count++;
        }
        return count;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/json/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        calls.add(call);
        JsonObject answer = new JsonObject();
        switch (call) {
            case "ltFetchVenues": {
                JsonArray venues = new JsonArray();
                String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
                for (JsonElement element : data.getAsJsonArray("venues")) {
                    JsonObject venue = element.getAsJsonObject().deepCopy();
                    venue.addProperty("background", images + venue.get("background").getAsString());
                    venue.addProperty("sponsor", images + venue.get("sponsor").getAsString());
                    venues.add(venue);
                }
                JsonObject result = new JsonObject();
                result.add("venueList", venues);
                answer.add("ltFetchVenuesResult", result);
                break;
            }
            case "FetchContacts": {
                JsonElement contacts = data.getAsJsonObject("contacts").get(query.getOrDefault("venue", ""));
                JsonObject result = new JsonObject();
                result.add("contacts", contacts == null ? new JsonArray() : contacts);
                answer.add("FetchContactsResult", result);
                break;
            }
            case "FetchReasons":
                answer.add("FetchReasonsResult", data.get("reasons"));
                break;
            case "ltAccountID": {
                JsonElement pin = data.getAsJsonObject("accounts").get(query.getOrDefault("accountid", ""));
                boolean valid = pin != null && pin.getAsString().equals(query.get("pin"));
                answer.addProperty("ltAccountIDResult", String.valueOf(valid));
                break;
            }
            case "ltSaveProfile":
                profiles.put(query.getOrDefault("accountid", ""), query);
                answer.addProperty("ltSaveProfileResult", "true");
                break;
            case "ltSaveScans":
                answer.addProperty("ltSaveScansResult", String.valueOf(saveScans(query)));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Stores every record of the call, or none when the account is unknown or a record is malformed. */
    private boolean saveScans(Map<String, String> query) {
        String account = query.getOrDefault("accountid", "");
        if (!data.getAsJsonObject("accounts").has(account)) return false;
        List<Scan> received = new ArrayList<>();
        for (String record : query.getOrDefault("data", "").split("\u02c6")) {
            String[] fields = record.split("\\|", 5);
            if (fields.length < 5 || fields[0].isEmpty() || !fields[3].matches("[01]+")
                    || !parses("yyyy-MM-dd", fields[1]) || !parses("hh:mm aa", fields[2])) {
                return false;
            }
            received.add(new Scan(account, query.get("venue"), query.get("machineid"),
                    fields[0], fields[1], fields[2], fields[3], fields[4]));
        }
        scans.addAll(received);
        return true;
    }

    private static boolean parses(String pattern, String value) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.format(format.parse(value)).equals(value);
        } catch (ParseException e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
