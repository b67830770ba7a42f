package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A stand-in for the card server the app signs in to: a small working replacement on the JDK's
 * HTTP server, on a loopback port. It keeps users, devices, cards and agreements in memory,
 * seeded from seed.json beside it, and answers as the app expects: HTTP 200 with a JSON object
 * whose RESULT is SUCCESS, or FAILED with DESC Exxx. Mail cannot be sent from here: a reset
 * password is "mailed" by printing it to the log.
 *
 * Error codes: E001 bad request, E002 not registered, E003 wrong id or password, E004 missing
 * value, E005 password rules, E006 same as the previous password, E007 card of another user,
 * E009 app too old, E010 card not found, E011 id taken, E012 agreement link invalid, E013 the
 * device is not the signed-in one, E014 unknown app, E016 server error.
 */
public class CardServer {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private HttpServer http;
    private JSONObject seed;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Cards by their lower-case e-mail, each with its "owner". */
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    /** Agreement records by card e-mail. */
    private final Map<String, JSONArray> agreements = new HashMap<>();
    /** Cards waiting for their owner's agreement, by token. */
    private final Map<String, JSONObject> agreeTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts on the given loopback port (0 for a free one) and returns its base URL. */
    public String start(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "card-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the seed: its users, and no devices, cards or agreements. */
    public synchronized void reset() throws IOException {
        try (InputStream in = CardServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users.clear();
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = new JSONObject(list.getJSONObject(i).toString());
                user.put("pwChangedAt", System.currentTimeMillis() - user.optInt("pwChangedDaysAgo") * DAY);
                user.put("resetFlag", "N");
                users.put(user.getString("userId"), user);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        cards.clear();
        agreements.clear();
        agreeTokens.clear();
    }

    /** Sets a seed value, such as "minAppVersion". */
    public synchronized void setSeed(String key, String value) throws JSONException {
        seed.put(key, value);
    }

    public synchronized JSONObject user(String userId) {
        return users.get(userId);
    }

    public synchronized JSONObject card(String email) {
        return cards.get(email.toLowerCase());
    }

    /** Records the card owner's agreement to its use. */
    public synchronized void agree(String email, String by) throws JSONException {
        JSONArray records = agreements.computeIfAbsent(email.toLowerCase(), key -> new JSONArray());
        records.put(new JSONObject().put("email", email.toLowerCase()).put("agreedBy", by)
                .put("agreedAt", String.valueOf(System.currentTimeMillis())));
    }

    /** The link a card's owner follows to agree, as /API/agreeurl gives it. */
    public synchronized String agreeLink(String userId, JSONObject card) throws JSONException {
        return baseUrl() + "/agree/" + agreeToken(userId, card);
    }

    // ---- requests ----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "{\"RESULT\":\"FAILED\",\"DESC\":\"E016\"}";
        }
        if (reply instanceof byte[]) {
            send(exchange, 200, "application/vnd.android.package-archive", (byte[]) reply);
        } else if (reply instanceof String && !((String) reply).startsWith("{")) {
            send(exchange, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
        } else if (reply == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private Object route(HttpExchange exchange, String path, String body) throws Exception {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/resources/APP/") && path.endsWith(".apk")) return apk();
        if (path.equals("/API/Privacy/userGuide")) return userGuidePage(host);
        if (path.startsWith("/agree/")) return agreePage(host, path.substring("/agree/".length()));
        if (!path.startsWith("/API/")) return null;
        String app = exchange.getRequestHeaders().getFirst("X-Auth");
        if (app != null && !app.equals(seed.getString("packageName"))) return failed("E014");
        if (isTooOld(exchange.getRequestHeaders().getFirst("appVer"))) return failed("E009");
        if (path.equals("/API/reg")) return register(body, exchange.getRequestHeaders().getFirst("Content-Type"), host);
        if (path.equals("/API/guideuserlist")) return success().put("GUIDE_USER_LIST", seed.getJSONArray("guideUsers"));
        if (path.equals("/API/resetpw")) return resetPassword(new JSONObject(body).optString("userId"));

        String userId = exchange.getRequestHeaders().getFirst("userId");
        String password = exchange.getRequestHeaders().getFirst("userPw");
        String device = exchange.getRequestHeaders().getFirst("deviceId");
        if (path.equals("/API/login")) return login(userId, password, device);
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) return failed("E002");
        if (password == null || !hash(password).equals(user.getString("pwHash"))) return failed("E003");
        switch (path) {
            case "/API/changepw": return changePassword(user, new JSONObject(body));
            case "/API/device": return device != null && device.equals(user.optString("deviceId")) ? success() : failed("E013");
            case "/API/subsidiarylist": return subsidiaries(user);
            case "/API/checkcard": return checkCard(userId, new JSONObject(body));
            case "/API/save": return saveCard(host, userId, new JSONObject(body));
            case "/API/update": return updateCard(userId, new JSONObject(body));
            case "/API/delete": return deleteCard(userId, new JSONObject(body));
            case "/API/checkagree": return checkAgree(new JSONObject(body));
            case "/API/agreeurl": return agreeUrl(host, userId, new JSONObject(body));
        }
        if (path.startsWith("/API/productlist/")) {
            String market = path.substring("/API/productlist/".length()).equalsIgnoreCase("y") ? "Y" : "N";
            return success().put("PRODUCT_LIST", seed.getJSONObject("products").getJSONArray(market));
        }
        return null;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("RESULT", "SUCCESS");
    }

    private static JSONObject failed(String code) throws JSONException {
        return new JSONObject().put("RESULT", "FAILED").put("DESC", code);
    }

    private boolean isTooOld(String appVersion) throws JSONException {
        return appVersion != null && compareVersions(appVersion, seed.getString("minAppVersion")) < 0;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String hash(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- accounts ----------------------------------------------------------------------------

    private JSONObject login(String userId, String password, String device) throws Exception {
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            return failed("E002").put("CONTACT", new JSONObject().put("email", seed.getString("contactEmail")));
        }
        if (password == null || !hash(password).equals(user.getString("pwHash"))) return failed("E003");
        user.put("deviceId", device);
        long days = (System.currentTimeMillis() - user.getLong("pwChangedAt")) / DAY;
        JSONObject reply = success()
                .put("USERCODE", user.getString("userCode"))
                .put("USEREMAIL", user.getString("email"))
                .put("BU", user.getString("bu"))
                .put("KR_MKT", user.getString("krMkt"))
                .put("KR_PRODUCT", user.getString("krProduct"))
                .put("COUNTRY_DEFAULT", user.getString("countryDefault"))
                .put("RESET_PW", user.getString("resetFlag"))
                .put("RESET_PW2", days);
        return reply;
    }

    private JSONObject resetPassword(String userId) throws Exception {
        JSONObject user = users.get(userId);
        if (user == null) return failed("E002");
        String oldHash = user.getString("pwHash");
        String temporary = "Tmp" + Integer.toString(100000 + random.nextInt(900000)) + "!";
        user.put("prevPwHash", oldHash);
        user.put("pwHash", hash(temporary));
        user.put("resetFlag", "Y");
        System.out.println("[card server mail] to " + user.getString("email") + ": the temporary password of "
                + userId + " is " + temporary);
        return success().put("OLD_PW", oldHash);
    }

    private JSONObject changePassword(JSONObject user, JSONObject body) throws Exception {
        String password = body.optString("userPw");
        if (password.isEmpty()) return failed("E004");
        if (password.length() < 8 || password.length() > 30) return failed("E005");
        String newHash = hash(password);
        if (newHash.equals(user.getString("pwHash")) || newHash.equals(user.optString("prevPwHash"))) return failed("E006");
        user.put("prevPwHash", user.getString("pwHash"));
        user.put("pwHash", newHash);
        user.put("resetFlag", "N");
        user.put("pwChangedAt", System.currentTimeMillis());
        return success();
    }

    private Object register(String body, String contentType, String host) throws Exception {
        boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
        JSONObject fields = form ? formFields(body) : new JSONObject(body);
        String userId = fields.optString("userId").trim();
        String password = fields.optString("userPw");
        String email = fields.optString("email").trim();
        String userCode = fields.optString("userCode");
        String code = null;
        JSONObject subsidiary = subsidiary(userCode);
        if (userId.isEmpty() || password.isEmpty() || email.isEmpty() || subsidiary == null) {
            code = "E004";
        } else if (!userId.matches("[\\x21-\\x7e]+") || password.length() < 8 || password.length() > 30) {
            code = "E005";
        } else if (users.containsKey(userId)) {
            code = "E011";
        }
        if (code == null) {
            JSONObject user = new JSONObject()
                    .put("userId", userId).put("pwHash", hash(password)).put("email", email)
                    .put("userCode", subsidiary.getString("code")).put("bu", "b2b all")
                    .put("krMkt", subsidiary.getString("code").equals("LGEKR") ? "Y" : "N").put("krProduct", "")
                    .put("countryDefault", subsidiary.getJSONArray("countries").getJSONObject(0).getString("country"))
                    .put("pwChangedAt", System.currentTimeMillis()).put("resetFlag", "N");
            users.put(userId, user);
            System.out.println("[card server] registered " + userId);
        }
        if (!form) return code == null ? success() : failed(code);
        String message = code == null ? "Registration complete. You can now log in as " + userId + "."
                : "Registration failed (" + code + ").";
        return page("Sign up", "<p>" + escape(message) + "</p><p><a href=\"" + host + "/API/Privacy/userGuide\">Back</a></p>"
                + "<script>" + (code == null ? "confirm('" + escape(message) + "');" : "alert('" + escape(message) + "');") + "</script>");
    }

    private JSONObject subsidiary(String code) throws JSONException {
        JSONArray list = seed.getJSONArray("subsidiaries");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("code").equalsIgnoreCase(code)) return list.getJSONObject(i);
        }
        return null;
    }

    private JSONObject subsidiaries(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = seed.getJSONArray("subsidiaries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            list.put(new JSONObject().put("code", item.getString("code")).put("title", item.getString("title")));
        }
        return success().put("SUBSIDIARY_LIST", list)
                .put("COUNTRY_LIST", subsidiary(user.getString("userCode")).getJSONArray("countries"));
    }

    private static JSONObject formFields(String body) throws Exception {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return fields;
    }

    // ---- cards -------------------------------------------------------------------------------

    private static String emailOf(JSONObject card) {
        return card.optString("email").trim().toLowerCase();
    }

    private JSONObject checkCard(String userId, JSONObject card) throws JSONException {
        if (emailOf(card).isEmpty()) return failed("E004");
        JSONObject stored = cards.get(emailOf(card));
        if (stored == null) return success();
        return failed("E007").put("LOG", new JSONArray().put(
                new JSONObject().put("userId", stored.getString("owner")).put("email", emailOf(card))
                        .put("regDate", stored.getString("regDate"))));
    }

    /** Stores the card and "mails" its owner the link to agree to its use. */
    private JSONObject saveCard(String host, String userId, JSONObject card) throws JSONException {
        if (emailOf(card).isEmpty()) return failed("E004");
        JSONObject stored = cards.get(emailOf(card));
        if (stored != null && !stored.getString("owner").equals(userId)) return failed("E007");
        store(userId, card);
        System.out.println("[card server mail] to " + emailOf(card) + ": please agree to the use of your business card at "
                + host + "/agree/" + agreeToken(userId, card));
        return success();
    }

    private void store(String userId, JSONObject card) throws JSONException {
        JSONObject stored = new JSONObject(card.toString());
        stored.put("owner", userId);
        stored.put("regDate", String.valueOf(System.currentTimeMillis()));
        cards.put(emailOf(card), stored);
    }

    private JSONObject updateCard(String userId, JSONObject card) throws JSONException {
        JSONObject stored = cards.get(emailOf(card));
        if (stored == null) return failed("E010");
        if (!stored.getString("owner").equals(userId)) return failed("E007");
        boolean changed = false;
        for (java.util.Iterator<String> keys = card.keys(); keys.hasNext(); ) {
            String key = keys.next();
            changed |= !card.optString(key).equals(stored.optString(key));
        }
        if (!changed) {
            return success().put("DESC", "NOT UPDATE").put("LOG", new JSONObject()
                    .put("email", emailOf(card)).put("reason", "nothing changed"));
        }
        store(userId, card);
        return success().put("DESC", "UPDATED");
    }

    private JSONObject deleteCard(String userId, JSONObject card) throws JSONException {
        JSONObject stored = cards.get(emailOf(card));
        if (stored == null) return failed("E010");
        if (!stored.getString("owner").equals(userId)) return failed("E007");
        cards.remove(emailOf(card));
        agreements.remove(emailOf(card));
        return success();
    }

    /** SUCCESS "NOT EXIST" when the owner has not agreed; FAILED with the records when agreed. */
    private JSONObject checkAgree(JSONObject card) throws JSONException {
        JSONArray records = agreements.get(emailOf(card));
        if (records == null || records.length() == 0) return success().put("DESC", "NOT EXIST");
        return new JSONObject().put("RESULT", "FAILED").put("DESC", "AGREED").put("LOG", records);
    }

    private JSONObject agreeUrl(String host, String userId, JSONObject card) throws JSONException {
        if (emailOf(card).isEmpty()) return failed("E004");
        return success().put("AGREE_URL", host + "/agree/" + agreeToken(userId, card));
    }

    /** A new link for the card's owner to agree with; agreeing stores the card for userId. */
    private String agreeToken(String userId, JSONObject card) throws JSONException {
        byte[] token = new byte[12];
        random.nextBytes(token);
        StringBuilder id = new StringBuilder();
        for (byte b : token) id.append(String.format("%02x", b));
        agreeTokens.put(id.toString(), new JSONObject().put("userId", userId).put("card", card));
        return id.toString();
    }

    // ---- pages -------------------------------------------------------------------------------

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + "<h1>" + escape(title) + "</h1>" + content + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The privacy guide with the sign-up form, which posts to /API/reg. */
    private String userGuidePage(String host) throws JSONException {
        StringBuilder options = new StringBuilder();
        JSONArray list = seed.getJSONArray("subsidiaries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            options.append("<option value=\"").append(escape(item.getString("code"))).append("\">")
                    .append(escape(item.getString("title"))).append("</option>");
        }
        return page("Privacy guide and sign-up",
                "<p>BizCard keeps the business cards you collect, and the contact details on them, to manage customer relations."
                        + " The card owner's consent is asked before a card is used. Contact <a href=\"mailto:"
                        + escape(seed.getString("contactEmail")) + "\">" + escape(seed.getString("contactEmail")) + "</a> with questions.</p>"
                        + "<form method=\"post\" action=\"" + host + "/API/reg\">"
                        + "<p>ID <input name=\"userId\"></p>"
                        + "<p>Password <input name=\"userPw\" type=\"password\"></p>"
                        + "<p>E-mail <input name=\"email\" type=\"email\"></p>"
                        + "<p>Subsidiary <select name=\"userCode\">" + options + "</select></p>"
                        + "<p><input type=\"submit\" value=\"Sign up\"></p></form>");
    }

    /**
     * The agreement page of a card. Agreeing records the agreement and stores the card, then the
     * page's script tells the app through its callJsToNative interface.
     */
    private String agreePage(String host, String rest) throws JSONException {
        boolean accept = rest.endsWith("/accept");
        String token = accept ? rest.substring(0, rest.length() - "/accept".length()) : rest;
        JSONObject pending = agreeTokens.get(token);
        if (pending == null) {
            return page("Consent", "<p>This link is invalid or has expired (E012).</p><script>alert('E012');</script>");
        }
        JSONObject card = pending.getJSONObject("card");
        if (!accept) {
            return page("Consent to the use of your personal information",
                    "<p>" + escape(card.optString("firstName") + " " + card.optString("lastName")) + " (" + escape(emailOf(card))
                            + "), do you agree that your business card is kept and used to contact you?</p>"
                            + "<p><a href=\"" + host + "/agree/" + token + "/accept\" onclick=\"if (window.callJsToNative) callJsToNative.progressShow()\">I agree</a></p>");
        }
        agreeTokens.remove(token);
        store(pending.getString("userId"), card);
        agree(emailOf(card), emailOf(card));
        return page("Consent", "<p>Thank you. Your consent is recorded.</p>"
                + "<script>if (window.callJsToNative) callJsToNative.progressDismiss(); if (window.callJsToNative) callJsToNative.successAgree();</script>");
    }

    /** The app's package for download: a small archive standing in for the APK. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.lge.b2b.businesscard\" android:versionName=\"1.0\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // The archive only looks like an APK. Its manifest is plain-text XML and classes.dex
            // is 64 KiB of zero bytes, with no signature. Android cannot install it, since a real
            // package carries a binary manifest, compiled code and a signature.
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Runs the server alone: java server.CardServer [port]. */
    public static void main(String[] args) throws Exception {
        CardServer server = new CardServer();
        System.out.println("card server at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
