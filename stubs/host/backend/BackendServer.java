// Stand-in for the app's server, which can't be had: it does the work described in
// shared/BACKEND.md for real, in memory (accounts and tokens, weddings loaded from a data file,
// guests, photos, loves, comments, notifications, profiles), and answers Twitter's status API
// (statuses/update.json and statuses/update_with_media.json) the way twitter4j expects.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** A status posted through the Twitter API; media is null when none was attached. */
    public record Tweet(long id, String status, byte[] media) {
    }

    private record Wedding(int id, String code, String bride, String groom, long date) {
    }

    private static final class User {
        final int id;
        final String email;
        final String password; // SHA-1 hex; null for an account made by a Facebook login
        String name = "";
        String description = "";
        String picture = ""; // file name, "" for none
        String privateId = "";
        int lastWedding; // 0 for none
        final Map<Integer, Long> joined = new LinkedHashMap<>(); // wedding id -> time joined
        final Set<Integer> fetchedNotifications = new HashSet<>();

        User(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    private record Photo(int id, int weddingId, int userId, String file, String caption, long date) {
    }

    /** A love or a comment on a photo; its id is also the id of the notification it makes. */
    private record Action(int id, int type, int userId, int photoId, String text, long date) {
    }

    private static final int COMMENT = 1;
    private static final int LOVE = 2;
    private static final int DEFAULT_PAGE = 10;

    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final String host;
    private final Map<Integer, Wedding> weddings = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final TreeMap<Integer, Photo> photos = new TreeMap<>();
    private final TreeMap<Integer, Action> actions = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Tweet> tweets = new ArrayList<>();
    private int lastId;

    private BackendServer(String host, int port) throws IOException, JSONException {
        this.host = host;
        loadWeddings(Path.of(System.getProperty("photoshare.weddings", "stubs/weddings.json")));
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/mobileapp/", this::handleApi);
        server.createContext("/twitter/", this::handleTwitter);
    }

    public static BackendServer start(String host, int port) {
        try {
            BackendServer backend = new BackendServer(host, port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable weddings file: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        BackendServer backend = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API:     " + backend.apiUrl());
        System.out.println("Twitter: " + backend.twitterUrl());
    }

    public String apiUrl() {
        return "http://" + host + ":" + server.getAddress().getPort() + "/mobileapp/";
    }

    public String twitterUrl() {
        return "http://" + host + ":" + server.getAddress().getPort() + "/twitter/";
    }

    public synchronized List<Tweet> tweets() {
        return List.copyOf(tweets);
    }

    public void stop() {
        server.stop(0);
    }

    private void loadWeddings(Path file) throws IOException, JSONException {
        JSONArray array = new JSONArray(Files.readString(file, StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject w = array.getJSONObject(i);
            int id = nextId();
            weddings.put(id, new Wedding(id, w.getString("code"), w.getString("bride"),
                    w.getString("groom"), w.getLong("date")));
        }
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mobileapp/".length());
        if (path.startsWith("files/")) {
            byte[] file = file(path.substring("files/".length()));
            if (file == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/jpeg", file);
            }
            return;
        }
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = call(path, new JSONObject(formField(body, "data")));
        } catch (Refusal e) {
            answer = json("success", 0, "message", e.getMessage());
        } catch (JSONException | RuntimeException e) {
            answer = json("success", 0, "message", "The server could not read this request.");
        }
        send(exchange, 200, "application/json; charset=UTF-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Posts without checking any OAuth signature, unlike Twitter, which refuses an unauthenticated
     * status update. It also takes any status text with no length or duplicate check, unlike
     * Twitter, which rejects overlong and repeated statuses.
     */
    private void handleTwitter(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String status;
        byte[] media = null;
        if (path.equals("statuses/update.json")) {
            status = formField(new String(body, StandardCharsets.UTF_8), "status");
        } else if (path.equals("statuses/update_with_media.json")) {
            Map<String, byte[]> parts = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            status = new String(parts.getOrDefault("status", new byte[0]), StandardCharsets.UTF_8);
            media = parts.get("media[]");
        } else {
            send(exchange, 404, "application/json; charset=UTF-8",
                    "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}"
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        Tweet tweet = recordTweet(status, media);
        // The user in the answer is fixed for every post, unlike Twitter, which returns the
        // account that posted.
        JSONObject answer = json(
                "id", tweet.id(),
                "id_str", Long.toString(tweet.id()),
                "text", tweet.status(),
                "created_at", DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                        .format(ZonedDateTime.now(ZoneOffset.UTC)),
                "user", json("id", 1, "id_str", "1", "name", "Wedding guest", "screen_name", "weddingguest"));
        send(exchange, 200, "application/json; charset=UTF-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The value of one field of an application/x-www-form-urlencoded body, "" when absent. */
    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8).equals(name)) {
                return keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return "";
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length())
                .split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so the bytes survive the round trip.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf(" name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 7, part.indexOf('"', nameStart + 7));
            String content = part.substring(headersEnd + 4, part.length() - 2); // drop the closing CRLF
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private synchronized byte[] file(String name) {
        return files.get(name);
    }

    private synchronized Tweet recordTweet(String status, byte[] media) {
        Tweet tweet = new Tweet(nextId(), status, media);
        tweets.add(tweet);
        return tweet;
    }

    // ---- The API calls ----

    private synchronized JSONObject call(String path, JSONObject d) {
        switch (path) {
            case "registerWedding":
                return register(d);
            case "loginWedding":
                return login(d);
            case "photoshare/forgotPassword":
                return forgotPassword(d);
            default:
                break;
        }
        User user = user(d);
        switch (path) {
            case "photoshare/weddingLogout":
                tokens.remove(d.optString("token"));
                return json("success", 1);
            case "photoshare/setProfile":
                return setProfile(user, d);
            case "photoshare/setPrivateProfile":
                wedding(d);
                user.privateId = d.optString("privateid");
                return json("success", 1);
            case "joinWedding":
                return joinWedding(user, d);
            case "photoshare/joinExistingWedding":
                return joinExistingWedding(user, d);
            case "photoshare/myWeddings":
                return myWeddings(user);
            case "photoshare/getGuestList":
                return guestList(d);
            case "photoshare/getProfileByID":
                return profile(d);
            case "photoshare/postPhoto":
                return postPhoto(user, d);
            case "photoshare/getTimeline":
                return timeline(user, d);
            case "photoshare/getPhotos":
                return photos(user, d);
            case "photoshare/getPhotoInfo":
                return photoInfo(user, d);
            case "photoshare/setLoveStatus":
                return setLove(user, d);
            case "photoshare/deletePhoto":
                return deletePhoto(user, d);
            case "photoshare/getPhotoComments":
                return comments(d);
            case "photoshare/postComments":
                return postComment(user, d);
            case "photoshare/getNotifications":
                return notifications(user, d);
            case "photoshare/getNotificationNumber":
                return notificationNumber(user, d);
            default:
                throw new Refusal("Unknown request: " + path);
        }
    }

    private JSONObject register(JSONObject d) {
        String email = d.optString("email");
        if (userByEmail(email) != null) {
            throw new Refusal("This email is already registered.");
        }
        User user = new User(nextId(), email, d.optString("password"));
        users.put(user.id, user);
        return ok(json("token", newToken(user), "userid", user.id));
    }

    private JSONObject login(JSONObject d) {
        String email = d.optString("email");
        User user = userByEmail(email);
        if (d.optString("logintype").equals("0")) {
            if (user == null) {
                user = new User(nextId(), email, null);
                users.put(user.id, user);
            } else if (user.password != null) {
                throw new Refusal("This account signs in with its email and password.");
            }
        } else if (user == null || !d.optString("password").equals(user.password)) {
            throw new Refusal("Wrong email or password.");
        }
        JSONObject response = json("token", newToken(user), "userid", user.id);
        if (user.lastWedding != 0) {
            put(response, "lastaccessedwedding", weddingJson(weddings.get(user.lastWedding)));
        }
        return ok(response);
    }

    private JSONObject forgotPassword(JSONObject d) {
        String email = d.optString("email");
        if (userByEmail(email) == null) {
            throw new Refusal("No account is registered with this email.");
        }
        return json("success", 1, "message", "Instructions to reset your password were sent to " + email + ".");
    }

    private JSONObject setProfile(User user, JSONObject d) {
        user.name = d.optString("username");
        user.description = d.optString("description");
        String data = d.optString("userphotodata");
        files.remove(user.picture);
        user.picture = data.isEmpty() ? "" : storeJpeg(data);
        return json("success", 1);
    }

    private JSONObject joinWedding(User user, JSONObject d) {
        String code = d.optString("weddingcode");
        Wedding wedding = weddings.values().stream()
                .filter(w -> w.code().equals(code))
                .findFirst()
                .orElseThrow(() -> new Refusal("There is no wedding with the code " + code + "."));
        user.name = d.optString("name");
        user.joined.putIfAbsent(wedding.id(), now());
        user.lastWedding = wedding.id();
        return ok(weddingJson(wedding));
    }

    private JSONObject joinExistingWedding(User user, JSONObject d) {
        Wedding wedding = wedding(d);
        if (!user.joined.containsKey(wedding.id())) {
            throw new Refusal("Join this wedding with its code first.");
        }
        user.lastWedding = wedding.id();
        return ok(weddingJson(wedding));
    }

    private JSONObject myWeddings(User user) {
        JSONArray array = new JSONArray();
        user.joined.keySet().forEach(id -> array.put(weddingJson(weddings.get(id))));
        return ok(array);
    }

    private JSONObject guestList(JSONObject d) {
        int weddingId = wedding(d).id();
        JSONArray guests = new JSONArray();
        users.values().stream()
                .filter(u -> u.joined.containsKey(weddingId))
                .sorted(Comparator.comparingLong(u -> u.joined.get(weddingId)))
                .forEach(u -> guests.put(json("attendeeid", u.id, "attendeename", u.name,
                        "attendeeurl", fileUrl(u.picture), "attendeetime", u.joined.get(weddingId))));
        return ok(json("guests", guests));
    }

    private JSONObject profile(JSONObject d) {
        Wedding wedding = wedding(d);
        User user = users.get(number(d, "userid", 0));
        if (user == null) {
            throw new Refusal("Unknown user.");
        }
        JSONArray photoUrls = new JSONArray();
        List<Photo> own = weddingPhotos(wedding).stream().filter(p -> p.userId() == user.id).toList();
        own.forEach(p -> photoUrls.put(json("photoid", p.id(), "photo", fileUrl(p.file()))));
        return ok(json("username", user.name, "description", user.description,
                "userprofilephoto", fileUrl(user.picture), "totalphotos", own.size(), "photourl", photoUrls));
    }

    private JSONObject postPhoto(User user, JSONObject d) {
        Wedding wedding = wedding(d);
        String file = storeJpeg(d.optString("photodata"));
        Photo photo = new Photo(nextId(), wedding.id(), user.id, file, d.optString("caption"), now());
        photos.put(photo.id(), photo);
        return json("success", 1);
    }

    private JSONObject timeline(User user, JSONObject d) {
        List<Photo> all = weddingPhotos(wedding(d));
        int lastId = number(d, "lastphotoid", 0);
        List<Photo> page = page(all, Photo::id, lastId, false, number(d, "numberofphotos", DEFAULT_PAGE));
        JSONArray array = new JSONArray();
        for (Photo photo : page) {
            JSONObject o = photoJson(photo, user);
            put(o, "photoid", photo.id());
            put(o, "shareurl", fileUrl(photo.file()));
            List<Action> comments = actionsOn(photo, COMMENT);
            if (!comments.isEmpty()) {
                put(o, "comment", commentSummary(comments.get(0)));
            }
            array.put(o);
        }
        return ok(json("lastphotoid", page.isEmpty() ? lastId : page.get(page.size() - 1).id(),
                "nrofphotos", all.size(), "photos", array));
    }

    private JSONObject photos(User user, JSONObject d) {
        List<Photo> all = weddingPhotos(wedding(d));
        if (d.optString("myphotos").equals("1")) {
            all = all.stream().filter(p -> p.userId() == user.id).toList();
        }
        JSONArray array = new JSONArray();
        page(all, Photo::id, number(d, "photossretrievelastid", 0), false, number(d, "totalphotoscount", DEFAULT_PAGE))
                .forEach(p -> array.put(json("photoid", p.id(), "photourl", fileUrl(p.file()))));
        return ok(json("totalphotos", all.size(), "photos", array));
    }

    private JSONObject photoInfo(User user, JSONObject d) {
        Photo photo = photo(d, wedding(d));
        JSONObject o = photoJson(photo, user);
        JSONArray comments = new JSONArray();
        actionsOn(photo, COMMENT).stream()
                .limit(number(d, "numbercomments", DEFAULT_PAGE))
                .forEach(c -> comments.put(commentSummary(c)));
        put(o, "comments", comments);
        return ok(o);
    }

    private JSONObject setLove(User user, JSONObject d) {
        Photo photo = photo(d, wedding(d));
        Action love = actionsOn(photo, LOVE).stream().filter(a -> a.userId() == user.id).findFirst().orElse(null);
        if (d.optString("love").equals("1")) {
            if (love == null) {
                addAction(LOVE, user, photo, "");
            }
        } else if (love != null) {
            actions.remove(love.id());
        }
        return json("success", 1);
    }

    private JSONObject deletePhoto(User user, JSONObject d) {
        Photo photo = photo(d, wedding(d));
        if (photo.userId() != user.id) {
            throw new Refusal("You can only delete your own photos.");
        }
        photos.remove(photo.id());
        files.remove(photo.file());
        actions.values().removeIf(a -> a.photoId() == photo.id());
        return json("success", 1);
    }

    private JSONObject comments(JSONObject d) {
        Photo photo = photo(d, wedding(d));
        List<Action> all = actionsOn(photo, COMMENT);
        int lastId = number(d, "commentsretrievelastid", 0);
        List<Action> page = page(all, Action::id, lastId, true, number(d, "totalcommentscount", DEFAULT_PAGE));
        JSONArray array = new JSONArray();
        for (Action c : page) {
            User author = users.get(c.userId());
            array.put(json("commentid", c.id(), "username", author.name, "comment", c.text(),
                    "commentposteddate", c.date(), "addedbyphoto", fileUrl(author.picture)));
        }
        return ok(json("lastcommentid", page.isEmpty() ? lastId : page.get(page.size() - 1).id(),
                "totalcomments", all.size(), "comments", array));
    }

    private JSONObject postComment(User user, JSONObject d) {
        addAction(COMMENT, user, photo(d, wedding(d)), d.optString("comment"));
        return json("success", 1);
    }

    private JSONObject notifications(User user, JSONObject d) {
        List<Action> all = notificationsFor(user, wedding(d));
        List<Action> page = page(all, Action::id, number(d, "notificationsretrievelastid", 0), false,
                number(d, "totalnotificationscount", DEFAULT_PAGE));
        JSONArray array = new JSONArray();
        for (Action a : page) {
            user.fetchedNotifications.add(a.id());
            Photo photo = photos.get(a.photoId());
            array.put(json("notificationid", a.id(), "username", users.get(a.userId()).name,
                    "photoid", photo.id(), "notificationdate", a.date(), "actiontype", a.type(),
                    "devicephotoid", photo.userId() == user.id ? 1 : 0));
        }
        return ok(json("totalnotifications", all.size(), "notifications", array));
    }

    private JSONObject notificationNumber(User user, JSONObject d) {
        long unseen = notificationsFor(user, wedding(d)).stream()
                .filter(a -> !user.fetchedNotifications.contains(a.id()))
                .count();
        return ok(json("nrofnotifications", unseen));
    }

    // ---- Helpers ----

    private User user(JSONObject d) {
        User user = tokens.get(d.optString("token"));
        if (user == null) {
            throw new Refusal("Your session has expired. Please log in again.");
        }
        return user;
    }

    private Wedding wedding(JSONObject d) {
        Wedding wedding = weddings.get(number(d, "weddingid", 0));
        if (wedding == null) {
            throw new Refusal("Unknown wedding.");
        }
        return wedding;
    }

    private Photo photo(JSONObject d, Wedding wedding) {
        Photo photo = photos.get(number(d, "photoid", 0));
        if (photo == null || photo.weddingId() != wedding.id()) {
            throw new Refusal("This photo no longer exists.");
        }
        return photo;
    }

    private User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equals(email)).findFirst().orElse(null);
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** The wedding's photos, newest first. */
    private List<Photo> weddingPhotos(Wedding wedding) {
        return photos.descendingMap().values().stream().filter(p -> p.weddingId() == wedding.id()).toList();
    }

    /** The loves or comments on a photo, oldest first. */
    private List<Action> actionsOn(Photo photo, int type) {
        return actions.values().stream().filter(a -> a.photoId() == photo.id() && a.type() == type).toList();
    }

    /** Other guests' loves and comments on the wedding's photos, newest first. */
    private List<Action> notificationsFor(User user, Wedding wedding) {
        return actions.descendingMap().values().stream()
                .filter(a -> a.userId() != user.id && photos.get(a.photoId()).weddingId() == wedding.id())
                .toList();
    }

    private void addAction(int type, User user, Photo photo, String text) {
        int id = nextId();
        actions.put(id, new Action(id, type, user.id, photo.id(), text, now()));
    }

    /** Up to size items after lastId (0: from the start), in the list's own order. */
    private static <T> List<T> page(List<T> items, ToIntFunction<T> id, int lastId, boolean newer, int size) {
        return items.stream()
                .filter(item -> lastId == 0 || (newer ? id.applyAsInt(item) > lastId : id.applyAsInt(item) < lastId))
                .limit(Math.max(size, 0))
                .toList();
    }

    private JSONObject photoJson(Photo photo, User reader) {
        User owner = users.get(photo.userId());
        List<Action> loves = actionsOn(photo, LOVE);
        return json("addedby", owner.name, "addedbyuserid", owner.id, "addedbyphoto", fileUrl(owner.picture),
                "photourl", fileUrl(photo.file()), "date", photo.date(), "totalloves", loves.size(),
                "loved", loves.stream().anyMatch(a -> a.userId() == reader.id) ? 1 : 0,
                "totalcomments", actionsOn(photo, COMMENT).size());
    }

    private JSONObject commentSummary(Action comment) {
        return json("comment", comment.text(), "username", users.get(comment.userId()).name);
    }

    private static JSONObject weddingJson(Wedding wedding) {
        return json("weddingid", wedding.id(), "bridename", wedding.bride(), "groomname", wedding.groom(),
                "weddingdate", wedding.date());
    }

    private String storeJpeg(String base64) {
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            jpeg = new byte[0];
        }
        if (jpeg.length == 0) {
            throw new Refusal("The picture could not be read.");
        }
        String name = nextId() + ".jpg";
        files.put(name, jpeg);
        return name;
    }

    private String fileUrl(String file) {
        return file.isEmpty() ? "" : apiUrl() + "files/" + file;
    }

    private int nextId() {
        return ++lastId;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A number sent as a string; fallback when absent or empty. */
    private static int number(JSONObject d, String key, int fallback) {
        String value = d.optString(key).trim();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal("Invalid " + key + ": " + value);
        }
    }

    private static JSONObject ok(Object response) {
        return json("success", 1, "response", response);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
