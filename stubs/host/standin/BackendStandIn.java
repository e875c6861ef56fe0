/*
 * Stand-in for the company's REST backend, which can't be had here: a small HTTP server on this
 * machine doing the backend's work for the app's four calls. It holds companies (token, whether a
 * test's value is shown, display unit) and phone/password accounts, stores each result as it
 * arrives, and confirms an upload with the HMAC-SHA256 over MAC + Lat + Long under the key that the
 * app's alco_enterprise BackendHTTPService checks. An unknown token or a wrong password gets 401.
 *
 * Run it with the README's command: port and data file (stubs/backend.json) as arguments.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStandIn {

    /** The key the app checks replies with. */
    public static final String APP_HMAC_KEY = "HMAC_KEY_PLACEHOLDER";

    private final Map<String, JsonObject> mCompanies = new HashMap<String, JsonObject>();
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final HttpServer mServer;

    /** Every result stored, as the app sent it, with the company token added. */
    public final List<JsonObject> results = Collections.synchronizedList(new ArrayList<JsonObject>());

    /** The key replies are signed with; another one than the app's makes every upload fail. */
    public volatile String hmacKey = APP_HMAC_KEY;

    public BackendStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/token", new Handler() {
            JsonObject answer(JsonObject company, JsonObject body) {
                return new JsonObject();
            }
        });
        mServer.createContext("/api/configuration", new Handler() {
            JsonObject answer(JsonObject company, JsonObject body) {
                JsonObject configuration = new JsonObject();
                configuration.add("ShowAlcoTestResults", company.get("showResults"));
                configuration.add("AlcoholicUnit", company.get("displayUnit"));
                return configuration;
            }
        });
        mServer.createContext("/api/results", new Handler() {
            JsonObject answer(JsonObject company, JsonObject body) {
                body.addProperty("companyToken", company.get("token").getAsString());
                results.add(body);
                System.out.println("stored result " + body.get("AlcoholResult") + " from "
                        + body.get("MACAddress").getAsString() + " at " + body.get("Lat").getAsString()
                        + "," + body.get("Long").getAsString() + " with a photo of "
                        + body.get("Photo").getAsString().length() + " Base64 characters");
                JsonObject answer = new JsonObject();
                answer.addProperty("responseCode", hmac(hmacKey, body.get("MACAddress").getAsString()
                        + body.get("Lat").getAsString() + body.get("Long").getAsString()));
                return answer;
            }
        });
        mServer.createContext("/api/login", new Handler() {
            JsonObject answer(JsonObject company, JsonObject body) {
                String password = mPasswords.get(body.get("phoneNumber").getAsString());
                return password != null && password.equals(body.get("password").getAsString())
                        ? new JsonObject() : null;
            }
        });
    }

    public void addCompany(String token, boolean showResults, int displayUnit) {
        JsonObject company = new JsonObject();
        company.addProperty("token", token);
        company.addProperty("showResults", showResults);
        company.addProperty("displayUnit", displayUnit);
        mCompanies.put(token, company);
    }

    public void addAccount(String phoneNumber, String password) {
        mPasswords.put(phoneNumber, password);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the company token, reads the JSON body and writes the answer, or 401 for none. */
    private abstract class Handler implements HttpHandler {
        abstract JsonObject answer(JsonObject company, JsonObject body);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonObject company = mCompanies.get(exchange.getRequestHeaders().getFirst("CompanyToken"));
            JsonObject answer = null;
            if (company != null) {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                answer = answer(company, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            }
            byte[] reply = (answer != null ? answer.toString() : "{\"error\":\"unauthorized\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer != null ? 200 : 401, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    /** Arguments: port, data file with "companies" and "accounts". */
    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(Integer.parseInt(args[0]));
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("companies")) {
            JsonObject company = element.getAsJsonObject();
            backend.addCompany(company.get("token").getAsString(), company.get("showResults").getAsBoolean(),
                    company.get("displayUnit").getAsInt());
        }
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            backend.addAccount(account.get("phoneNumber").getAsString(), account.get("password").getAsString());
        }
        backend.start();
        System.out.println("backend stand-in listening on http://localhost:" + backend.port());
    }
}
