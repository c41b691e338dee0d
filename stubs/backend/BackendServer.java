// Replacement of the app's backend service (the REST/JSON service HMConnection.BASE_URL points at):
// a small HTTP server on 127.0.0.1 that answers every request of com.evtevio.core.api.services,
// and PlacesUtils's geocoding requests through the stand-in Geocoder.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class : BackendServer
 * <p>
 * Description : Serves the app's REST/JSON requests from the in-memory Store. Every request but
 * sign-up, login and geocoding needs "Authorization: Bearer token". Errors are HTTP 200 with
 * {"status": code, "message": text}, the form HMConnection's async handler reports to the app;
 * only the two upload paths, which the app sends synchronously and judges by the HTTP status
 * alone, answer errors with that status as the HTTP status too.
 */
public class BackendServer {

    private static final int PAGE_SIZE = 20;
    private static final int STATISTIC_PAGE_SIZE = 7;

    private final Store store = new Store();
    private final HttpServer server;
    private final ExecutorService executor;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /*
     * Public methods
     */

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port to listen at, 0 for any free port
     * @return the running server
     */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening at " + backend.getBaseUrl());
    }

    /*
     * Private methods
     */

    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Request {
        String method;
        String[] path;
        String query;
        String body;
        Store.User user;

        String at(int i) {
            return i < path.length ? path[i] : null;
        }

        long number(int i) {
            try {
                return Long.parseLong(path[i]);
            } catch (Exception e) {
                throw new ApiError(404, "Not found");
            }
        }

        boolean is(String method, String... parts) {
            if (!this.method.equals(method) || parts.length != path.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("*") && !parts[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        JSONObject json() {
            try {
                return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                throw new ApiError(400, "The body is not a JSON object");
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        request.path = path.split("/");
        request.query = exchange.getRequestURI().getQuery();
        request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

        boolean upload = request.is("POST", "v1", "moods-generic") || request.is("POST", "v2", "sensors");
        int httpStatus = 200;
        JSONObject response;
        try {
            synchronized (store) {
                if (!request.is("POST", "v1", "auth") && !request.is("POST", "v1", "users")
                        && !request.is("GET", "maps", "api", "geocode", "json")) {
                    request.user = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
                }
                response = route(request);
            }
        } catch (ApiError e) {
            response = error(e.status, e.getMessage());
            httpStatus = upload ? e.status : 200;
        } catch (Exception e) {
            response = error(400, "Bad request: " + e.getMessage());
            httpStatus = upload ? 400 : 200;
        }

        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Store.User authorize(String header) {
        if (header != null && header.startsWith("Bearer ")) {
            Long id = store.tokens.get(header.substring(7).trim());
            if (id != null) {
                return store.users.get(id);
            }
        }
        throw new ApiError(401, "Not logged in: the token is missing or invalid");
    }

    private JSONObject route(Request r) throws JSONException {
        String first = r.at(0) + "/" + r.at(1);
        switch (first) {
            case "v1/auth":
            case "v1/users":
            case "v1/me":
                return account(r);
            case "v1/activities":
                return activities(r);
            case "v1/classifier":
                return classifier(r);
            case "v1/friends":
                return friends(r);
            case "v1/moods":
            case "v1/moods-generic":
            case "v2/sensors":
                return moods(r);
            case "v1/in_app_statistics":
                return statistics(r);
            case "v1/team_meetings":
                return meetings(r);
            case "v1/teams":
            case "v1/teamList":
                return teams(r);
            case "v1/user_tree":
            case "v1/user_medals":
                return tree(r);
            case "v1/user_places":
                return places(r);
            case "maps/api":
                return Geocoder.reverse(r.query);
        }
        throw new ApiError(404, "Not found");
    }

    /* Sign-up, login, profile, push token, welcome data */
    private JSONObject account(Request r) throws JSONException {
        if (r.is("POST", "v1", "auth") || r.is("POST", "v1", "users")) {
            JSONObject body = r.json();
            String mail = body.optString("mail", "").trim();
            String password = body.optString("password", "");
            if (mail.isEmpty() || password.isEmpty()) {
                throw new ApiError(400, "Mail and password are required");
            }
            Store.User user = store.userByMail(mail);
            if (r.is("POST", "v1", "users")) {
                if (user != null) {
                    throw new ApiError(409, "This mail is already registered");
                }
                user = new Store.User();
                user.id = store.newId();
                user.mail = mail;
                user.password = password;
                user.signupAt = System.currentTimeMillis();
                store.users.put(user.id, user);
            } else if (user == null || !user.password.equals(password)) {
                throw new ApiError(401, "Wrong mail or password");
            }
            user.lastLogin = System.currentTimeMillis();
            return new JSONObject().put("token", store.newToken(user));
        }
        Store.User user = r.user;
        if (r.is("GET", "v1", "me")) {
            return new JSONObject().put("id", user.id).put("mail", user.mail).put("name", user.name)
                    .put("gender", user.gender).put("sportiness", user.sportiness)
                    .put("age", user.age).put("weight", user.weight).put("height", user.height)
                    .put("lastlogin", Store.formatDate(user.lastLogin))
                    .put("signupat", Store.formatDate(user.signupAt));
        }
        if (r.is("PUT", "v1", "users")) {
            JSONObject body = r.json();
            if (body.has("name")) {
                user.name = body.isNull("name") ? "" : body.getString("name").trim();
            }
            if (body.has("age")) {
                user.age = parseNumber(body.opt("age"));
            }
            if (body.has("weight")) {
                user.weight = parseNumber(body.opt("weight"));
            }
            if (body.has("height")) {
                user.height = parseNumber(body.opt("height"));
            }
            if (body.has("gender")) {
                user.gender = body.getInt("gender");
            }
            if (body.has("sportiness")) {
                user.sportiness = body.getInt("sportiness");
            }
            return message("Profile saved");
        }
        if (r.is("PUT", "v1", "users", "update_push_token")) {
            JSONObject body = r.json();
            user.pushToken = body.optString("token", null);
            if (body.has("timezone")) {
                user.timezone = body.getString("timezone");
            }
            return message("Push token updated");
        }
        if (r.is("GET", "v1", "me", "welcome_data")) {
            int pendingPlaces = 0;
            for (Store.Place p : store.places.values()) {
                if (p.owner == user.id && !p.removed && p.label == null) {
                    pendingPlaces++;
                }
            }
            int today = 0;
            LocalDate now = store.day(user, System.currentTimeMillis());
            for (Store.Mood m : user.moods) {
                if (store.day(user, m.time).equals(now)) {
                    today++;
                }
            }
            String welcome;
            if (user.moods.isEmpty()) {
                welcome = "Welcome! Tell us how you feel to start growing your tree.";
            } else if (today == 0) {
                welcome = "You have not told us how you feel today yet.";
            } else {
                welcome = "You told us how you feel " + today + (today == 1 ? " time" : " times") + " today.";
            }
            return new JSONObject().put("pendentPlaces", pendingPlaces)
                    .put("pendentFriendRequests", store.friendRequests.getOrDefault(user.id, new LinkedHashSet<>()).size())
                    .put("welcomeMessage", welcome)
                    .put("predictions", predictions(user));
        }
        throw new ApiError(404, "Not found");
    }

    /* Custom activities */
    private JSONObject activities(Request r) throws JSONException {
        Store.User user = r.user;
        if (r.is("GET", "v1", "activities")) {
            JSONArray list = new JSONArray();
            for (Store.Activity a : store.activities.values()) {
                if (a.owner == user.id) {
                    list.put(activityJson(a));
                }
            }
            return new JSONObject().put("activities", list);
        }
        if (r.is("POST", "v1", "activities")) {
            JSONObject body = r.json();
            Store.Activity a = new Store.Activity();
            a.id = store.newId();
            a.owner = user.id;
            a.name = body.getString("name");
            a.icon = body.getString("icon");
            store.activities.put(a.id, a);
            return message("Activity created");
        }
        Store.Activity a = store.activities.get(r.number(2));
        if (r.path.length != 3 || a == null || a.owner != user.id) {
            throw new ApiError(404, "Activity not found");
        }
        if (r.method.equals("PUT")) {
            JSONObject body = r.json();
            a.name = body.optString("name", a.name);
            a.icon = body.optString("icon", a.icon);
            if (body.has("enabled")) {
                a.enabled = body.getInt("enabled") == 1;
            }
            return message("Activity saved");
        }
        if (r.method.equals("DELETE")) {
            a.enabled = false;
            return message("Activity disabled");
        }
        throw new ApiError(404, "Not found");
    }

    /* Mood predictions */
    private JSONObject classifier(Request r) throws JSONException {
        if (r.is("GET", "v1", "classifier", "prediction_generic")) {
            return new JSONObject().put("predictions", predictions(r.user));
        }
        if (r.is("GET", "v1", "classifier", "predictionByInterval", "*", "to", "*")) {
            long hour = 3600 * 1000L;
            long start = r.number(3) * 1000 / hour * hour;
            long end = r.number(5) * 1000;
            JSONArray list = new JSONArray();
            for (long t = start; t <= end && list.length() < 24 * 62; t += hour) {
                int activation = store.predict(r.user, Store.ACTIVATION, t);
                int pleasance = store.predict(r.user, Store.PLEASANCE, t);
                if (activation >= 0 || pleasance >= 0) {
                    list.put(new JSONObject().put("timestamp", Store.formatDate(t))
                            .put("activation", activation >= 0 ? activation : null)
                            .put("pleasance", pleasance >= 0 ? pleasance : null));
                }
            }
            return new JSONObject().put("predictions", list);
        }
        throw new ApiError(404, "Not found");
    }

    /* Friends and friend requests */
    private JSONObject friends(Request r) throws JSONException {
        Store.User user = r.user;
        if (r.is("GET", "v1", "friends", "search", "*")) {
            String query = r.at(3).trim().toLowerCase();
            JSONArray results = new JSONArray();
            for (Store.User u : store.users.values()) {
                if (u.id != user.id && (u.name.toLowerCase().contains(query) || u.mail.toLowerCase().contains(query))) {
                    results.put(new JSONObject().put("user", userJson(u)));
                }
            }
            return new JSONObject().put("results", results);
        }
        if (r.is("GET", "v1", "friends", "requests")) {
            JSONArray list = new JSONArray();
            for (long id : store.friendRequests.getOrDefault(user.id, new LinkedHashSet<>())) {
                list.put(new JSONObject().put("user", userJson(store.users.get(id))));
            }
            return new JSONObject().put("friend_requests", list);
        }
        if (r.is("GET", "v1", "friends")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, boolean[]> e : store.friendsOf(user.id).entrySet()) {
                list.put(new JSONObject().put("user", friendJson(user, store.users.get(e.getKey()), e.getValue())));
            }
            return new JSONObject().put("friends", list);
        }
        if (r.path.length != 3) {
            throw new ApiError(404, "Not found");
        }
        long other = r.number(2);
        if (!store.users.containsKey(other) || other == user.id) {
            throw new ApiError(404, "User not found");
        }
        LinkedHashSet<Long> mine = store.friendRequests.computeIfAbsent(user.id, k -> new LinkedHashSet<>());
        LinkedHashSet<Long> theirs = store.friendRequests.computeIfAbsent(other, k -> new LinkedHashSet<>());
        if (r.method.equals("POST")) {
            if (store.areFriends(user.id, other)) {
                throw new ApiError(409, "You are already friends");
            }
            if (mine.remove(other)) {
                store.makeFriends(user.id, other);
                return message("Friend request accepted");
            }
            theirs.add(user.id);
            return message("Friend request sent");
        }
        if (r.method.equals("DELETE")) {
            if (mine.remove(other)) {
                return message("Friend request denied");
            }
            if (store.areFriends(user.id, other)) {
                store.friends.get(user.id).remove(other);
                store.friends.get(other).remove(user.id);
                return message("Friend removed");
            }
            if (theirs.remove(user.id)) {
                return message("Friend request withdrawn");
            }
            throw new ApiError(404, "Not a friend");
        }
        if (r.method.equals("PUT")) {
            if (!store.areFriends(user.id, other)) {
                throw new ApiError(404, "Not a friend");
            }
            boolean[] share = store.friends.get(user.id).get(other);
            JSONObject body = r.json();
            if (body.has("share_mood")) {
                share[0] = body.getInt("share_mood") == 1;
            }
            if (body.has("share_location")) {
                share[1] = body.getInt("share_location") == 1;
            }
            return message("Sharing updated");
        }
        throw new ApiError(404, "Not found");
    }

    /* Survey questions, mood upload and history, sensor upload */
    private JSONObject moods(Request r) throws JSONException {
        Store.User user = r.user;
        if (r.is("GET", "v1", "moods", "genericquestions")) {
            JSONArray questions = new JSONArray();
            for (Store.Question q : store.questions) {
                questions.put(questionJson(q).put("dayturn", -1));
            }
            JSONArray activities = new JSONArray();
            for (Store.Activity a : store.activities.values()) {
                if ((a.owner == 0 || a.owner == user.id) && a.enabled) {
                    activities.put(activityJson(a));
                }
            }
            return new JSONObject().put("questions", questions).put("activities", activities);
        }
        if (r.is("GET", "v1", "moods", "workshopquestion")) {
            return new JSONObject().put("question", questionJson(store.workshopQuestion));
        }
        if (r.is("POST", "v1", "moods-generic")) {
            JSONObject body = r.json();
            Store.Mood mood = new Store.Mood();
            mood.time = body.has("timestamp") ? body.getLong("timestamp") * 1000 : System.currentTimeMillis();
            JSONObject answers = body.optJSONObject("mood_answers");
            if (answers != null) {
                for (Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    mood.answers.put(Long.parseLong(key), answers.getJSONObject(key).getInt("answer"));
                }
            }
            if (body.has("activation") && !mood.answers.containsKey(Store.ACTIVATION)) {
                mood.answers.put(Store.ACTIVATION, body.getInt("activation"));
            }
            if (body.has("pleasance") && !mood.answers.containsKey(Store.PLEASANCE)) {
                mood.answers.put(Store.PLEASANCE, body.getInt("pleasance"));
            }
            JSONObject position = body.optJSONObject("position");
            if (position != null) {
                mood.latitude = position.getDouble("lat");
                mood.longitude = position.getDouble("lon");
            }
            mood.activity = body.optLong("activity", -1);
            store.addMood(user, mood);
            return message("Mood saved");
        }
        if (r.is("GET", "v1", "moods", "from", "*", "to", "*")) {
            long start = r.number(3) * 1000;
            long end = r.number(5) * 1000 + 999;
            JSONArray list = new JSONArray();
            for (Store.Mood m : user.moods) {
                if (m.time >= start && m.time <= end) {
                    list.put(moodJson(m));
                }
            }
            return new JSONObject().put("moods", list);
        }
        if (r.is("POST", "v2", "sensors")) {
            JSONArray uploads;
            try {
                uploads = new JSONArray(r.body);
            } catch (JSONException e) {
                throw new ApiError(400, "The body is not a JSON array");
            }
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject upload = uploads.getJSONObject(i);
                user.sensorUploads.add(upload.toString());
                long time = Store.parseFullTimestamp(upload.optString("Timestamp"));
                user.lastSensorInput = Math.max(user.lastSensorInput, time < 0 ? System.currentTimeMillis() : time);
            }
            return message("Sensor data saved");
        }
        throw new ApiError(404, "Not found");
    }

    /* In-app statistics */
    private JSONObject statistics(Request r) throws JSONException {
        Store.User user = r.user;
        JSONArray data = new JSONArray();
        if (r.is("GET", "v1", "in_app_statistics", "pleasancebyday", "*")) {
            long page = Math.max(1, r.number(3));
            Map<LocalDate, List<Integer>> days = new LinkedHashMap<>();
            for (Store.Mood m : user.moods) {
                if (m.answers.containsKey(Store.PLEASANCE)) {
                    days.computeIfAbsent(store.day(user, m.time), k -> new ArrayList<>()).add(m.answers.get(Store.PLEASANCE));
                }
            }
            List<LocalDate> order = new ArrayList<>(days.keySet());
            order.sort(Comparator.reverseOrder());
            for (int i = (int) ((page - 1) * STATISTIC_PAGE_SIZE); i < order.size() && i < page * STATISTIC_PAGE_SIZE; i++) {
                data.put(new JSONObject().put("avg", average(days.get(order.get(i))))
                        .put("date", Store.formatDate(store.startOfDay(user, order.get(i)))));
            }
        } else if (r.is("GET", "v1", "in_app_statistics", "activitylog", "*")) {
            LocalDate day = parseDay(r.at(3));
            long start = store.startOfDay(user, day.minusDays(7));
            long end = store.startOfDay(user, day.plusDays(1));
            // Newest first, as the app's activity log view reads it.
            List<Store.Mood> newestFirst = new ArrayList<>(user.moods);
            newestFirst.sort((a, b) -> Long.compare(b.time, a.time));
            for (Store.Mood m : newestFirst) {
                Store.Activity a = store.activity(user, m.activity);
                if (a != null && m.time >= start && m.time < end) {
                    data.put(new JSONObject().put("id", a.id).put("name", a.name).put("icon", a.icon)
                            .put("date", store.formatLocalDate(user, m.time)));
                }
            }
        } else if (r.is("GET", "v1", "in_app_statistics", "toppleasanceactivities")
                || r.is("GET", "v1", "in_app_statistics", "topactivationactivities")) {
            long question = r.at(2).startsWith("toppleasance") ? Store.PLEASANCE : Store.ACTIVATION;
            Map<Store.Activity, List<Integer>> answers = new LinkedHashMap<>();
            for (Store.Mood m : user.moods) {
                Store.Activity a = store.activity(user, m.activity);
                if (a != null && m.answers.containsKey(question)) {
                    answers.computeIfAbsent(a, k -> new ArrayList<>()).add(m.answers.get(question));
                }
            }
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<Store.Activity, List<Integer>> e : answers.entrySet()) {
                rows.add(activityJson(e.getKey()).put("avg", average(e.getValue())));
            }
            rows.sort((a, b) -> Double.compare(b.optDouble("avg"), a.optDouble("avg")));
            for (JSONObject row : rows) {
                row.remove("enabled");
                data.put(row);
            }
        } else {
            throw new ApiError(404, "Not found");
        }
        return new JSONObject().put("data", data);
    }

    /* Teams */
    private JSONObject teams(Request r) throws JSONException {
        Store.User user = r.user;
        if (r.is("GET", "v1", "teamList") || r.is("GET", "v1", "teams")) {
            JSONArray list = new JSONArray();
            for (Store.Team t : store.teams.values()) {
                if (t.members.contains(user.id)) {
                    list.put(teamJson(user, t));
                }
            }
            return new JSONObject().put("teams", list);
        }
        if (r.is("POST", "v1", "teams")) {
            JSONObject body = r.json();
            Store.Team team = new Store.Team();
            team.id = store.newId();
            team.name = body.getString("name");
            team.password = body.optString("password", "");
            team.admin = user.id;
            team.members.add(user.id);
            store.teams.put(team.id, team);
            return new JSONObject().put("team", teamJson(user, team));
        }
        Store.Team team = store.teams.get(r.number(2));
        if (team == null || !team.members.contains(user.id)) {
            throw new ApiError(404, "Team not found");
        }
        if (r.is("GET", "v1", "teams", "*", "members")) {
            JSONArray list = new JSONArray();
            for (long id : team.members) {
                Store.User member = store.users.get(id);
                Store.Mood last = store.lastMood(member);
                list.put(userJson(member)
                        .put("last_mood_input", last == null ? JSONObject.NULL : Store.formatIsoDate(last.time))
                        .put("last_sensor_input", member.lastSensorInput < 0 ? JSONObject.NULL : Store.formatIsoDate(member.lastSensorInput)));
            }
            return new JSONObject().put("members", list);
        }
        boolean invite = r.is("POST", "v1", "teams", "*", "invite", "*");
        if (invite || r.is("DELETE", "v1", "teams", "*", "members", "*")) {
            long other = r.number(4);
            if (!store.users.containsKey(other)) {
                throw new ApiError(404, "User not found");
            }
            if (team.admin != user.id && !(other == user.id && !invite)) {
                throw new ApiError(403, "Only the team's admin can do this");
            }
            if (invite) {
                team.members.add(other);
                return message("Member added");
            }
            if (other == team.admin) {
                throw new ApiError(400, "The admin cannot leave the team");
            }
            team.members.remove(other);
            return message("Member removed");
        }
        throw new ApiError(404, "Not found");
    }

    /* Team meetings */
    private JSONObject meetings(Request r) throws JSONException {
        Store.User user = r.user;
        if (r.is("POST", "v1", "team_meetings", "*")) {
            Store.Team team = store.teams.get(r.number(2));
            if (team == null || !team.members.contains(user.id)) {
                throw new ApiError(404, "Team not found");
            }
            Store.Meeting meeting = new Store.Meeting();
            meeting.id = store.newId();
            meeting.teamId = team.id;
            meeting.master = user.id;
            meeting.startedAt = System.currentTimeMillis();
            store.meetings.put(meeting.id, meeting);
            return new JSONObject().put("meeting", meeting.id);
        }
        if (r.is("GET", "v1", "team_meetings", "*")) {
            long page = Math.max(1, r.number(2));
            List<Store.Meeting> mine = new ArrayList<>();
            for (Store.Meeting m : store.meetings.values()) {
                if (takesPart(user, m)) {
                    mine.add(0, m);
                }
            }
            JSONArray list = new JSONArray();
            for (int i = (int) ((page - 1) * PAGE_SIZE); i < mine.size() && i < page * PAGE_SIZE; i++) {
                Store.Meeting m = mine.get(i);
                Store.Team team = store.teams.get(m.teamId);
                list.put(new JSONObject().put("id", m.id).put("team_name", team.name)
                        .put("started_at", Store.formatDate(m.startedAt))
                        .put("finished_at", Store.formatDate(m.finishedAt < 0 ? m.startedAt : m.finishedAt))
                        .put("is_master", m.master == user.id)
                        .put("member_count", team.members.size()));
            }
            return new JSONObject().put("meetings", list);
        }
        Store.Meeting meeting = store.meetings.get(r.number(2));
        if (meeting == null || !takesPart(user, meeting)) {
            throw new ApiError(404, "Meeting not found");
        }
        if (r.is("POST", "v1", "team_meetings", "*", "save_data")) {
            JSONObject body = r.json();
            meeting.data.put(user.id, new long[]{body.optLong("speech_count", 0), body.optInt("rating", 0)});
            return message("Meeting data saved");
        }
        if (r.is("POST", "v1", "team_meetings", "*", "end_meeting")) {
            if (meeting.master != user.id) {
                throw new ApiError(403, "Only the meeting's master can end it");
            }
            if (meeting.finishedAt < 0) {
                meeting.finishedAt = System.currentTimeMillis();
            }
            return message("Meeting ended");
        }
        if (r.is("GET", "v1", "team_meetings", "*", "detail")) {
            LinkedHashSet<Long> ids = new LinkedHashSet<>(store.teams.get(meeting.teamId).members);
            ids.addAll(meeting.data.keySet());
            JSONArray list = new JSONArray();
            for (long id : ids) {
                Store.User member = store.users.get(id);
                long[] data = meeting.data.getOrDefault(id, new long[]{0, 0});
                list.put(new JSONObject().put("name", member.name).put("mail", member.mail)
                        .put("speech_count", data[0]).put("rating", data[1]));
            }
            return new JSONObject().put("members", list);
        }
        throw new ApiError(404, "Not found");
    }

    /* Growth tree and medals, derived from the stored moods */
    private JSONObject tree(Request r) throws JSONException {
        Store.User user = r.user;
        Map<LocalDate, List<Store.Mood>> days = new LinkedHashMap<>();
        for (Store.Mood m : user.moods) {
            days.computeIfAbsent(store.day(user, m.time), k -> new ArrayList<>()).add(m);
        }
        if (r.is("GET", "v1", "user_tree")) {
            // One node per day with moods, as a binary heap: node i has children 2i+1 and 2i+2.
            List<List<Store.Mood>> list = new ArrayList<>(days.values());
            JSONArray nodes = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                List<Store.Mood> moods = list.get(i);
                List<Integer> pleasance = new ArrayList<>();
                for (Store.Mood m : moods) {
                    if (m.answers.containsKey(Store.PLEASANCE)) {
                        pleasance.add(m.answers.get(Store.PLEASANCE));
                    }
                }
                String icon = pleasance.isEmpty() ? "default"
                        : new String[]{"sad", "normal", "happy"}[(int) Math.max(0, Math.min(2, Math.round(average(pleasance))))];
                int n = moods.size();
                JSONObject branch = new JSONObject().put("icon", icon)
                        .put("title", "Day " + (i + 1))
                        .put("text", n + (n == 1 ? " mood" : " moods") + " recorded on this day")
                        .put("created_at", Store.formatDate(moods.get(0).time));
                nodes.put(new JSONObject().put("id", i + 1)
                        .put("level", 32 - Integer.numberOfLeadingZeros(i + 1) - 1)
                        .put("left_size", (n + 1) / 2).put("right_size", n / 2)
                        .put("left_id", 2 * i + 1 < list.size() ? 2 * i + 2 : JSONObject.NULL)
                        .put("right_id", 2 * i + 2 < list.size() ? 2 * i + 3 : JSONObject.NULL)
                        .put("branch", branch));
            }
            return new JSONObject().put("nodes", nodes);
        }
        if (r.is("GET", "v1", "user_medals")) {
            JSONArray medals = new JSONArray();
            if (user.moods.size() >= 5) {
                medals.put(new JSONObject().put("title", "Mood collector").put("icon", "moods")
                        .put("text", "One medal for every 5 moods you record").put("count", user.moods.size() / 5));
            }
            if (!days.isEmpty()) {
                medals.put(new JSONObject().put("title", "Tree grower").put("icon", "days")
                        .put("text", "One medal for every day with a mood").put("count", days.size()));
            }
            return new JSONObject().put("medals", medals);
        }
        throw new ApiError(404, "Not found");
    }

    /* Places: one per cluster of the user's mood locations */
    private JSONObject places(Request r) throws JSONException {
        Store.User user = r.user;
        boolean removed = r.is("GET", "v1", "user_places", "*", "removed");
        if (removed || r.is("GET", "v1", "user_places", "*")) {
            long page = Math.max(1, r.number(2));
            List<Store.Place> mine = new ArrayList<>();
            for (Store.Place p : store.places.values()) {
                if (p.owner == user.id && p.removed == removed) {
                    mine.add(p);
                }
            }
            mine.sort((a, b) -> Integer.compare(b.count, a.count));
            JSONArray list = new JSONArray();
            for (int i = (int) ((page - 1) * PAGE_SIZE); i < mine.size() && i < page * PAGE_SIZE; i++) {
                Store.Place p = mine.get(i);
                list.put(new JSONObject().put("id", p.id).put("latitude", p.latitude).put("longitude", p.longitude)
                        .put("label", p.label == null ? JSONObject.NULL : p.label).put("count", p.count));
            }
            return new JSONObject().put("places", list);
        }
        Store.Place place = store.places.get(r.number(2));
        if (place == null || place.owner != user.id) {
            throw new ApiError(404, "Place not found");
        }
        if (r.is("GET", "v1", "user_places", "*", "statistics")) {
            Map<Long, int[]> answers = new LinkedHashMap<>();
            Map<Store.Activity, Integer> activities = new LinkedHashMap<>();
            for (Store.Mood m : user.moods) {
                if (m.placeId != place.id) {
                    continue;
                }
                for (Map.Entry<Long, Integer> e : m.answers.entrySet()) {
                    int answer = e.getValue();
                    if (answer >= 0 && answer <= 2) {
                        answers.computeIfAbsent(e.getKey(), k -> new int[3])[answer]++;
                    }
                }
                Store.Activity a = store.activity(user, m.activity);
                if (a != null) {
                    activities.merge(a, 1, Integer::sum);
                }
            }
            JSONArray questions = new JSONArray();
            for (Store.Question q : store.questions) {
                int[] counts = answers.get(q.id);
                if (counts == null) {
                    continue;
                }
                JSONArray list = new JSONArray();
                for (int answer = 0; answer < 3; answer++) {
                    list.put(new JSONObject().put("answer", answer).put("count", counts[answer]));
                }
                questions.put(new JSONObject().put("question", q.question).put("watchface", q.watchface)
                        .put("inverse_colors", q.inverseColors).put("answers", list));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<Store.Activity, Integer> e : activities.entrySet()) {
                Store.Activity a = e.getKey();
                list.put(new JSONObject().put("id", a.id).put("name", a.name).put("icon", a.icon).put("count", e.getValue()));
            }
            return new JSONObject().put("statistics", new JSONObject().put("questions", questions)).put("activities", list);
        }
        if (r.is("PUT", "v1", "user_places", "*")) {
            JSONObject body = r.json();
            place.label = body.isNull("label") ? null : body.getString("label");
            return message("Place saved");
        }
        if (r.is("POST", "v1", "user_places", "*", "remove")) {
            place.removed = true;
            return message("Place removed");
        }
        if (r.is("POST", "v1", "user_places", "*", "activate")) {
            place.removed = false;
            return message("Place activated");
        }
        throw new ApiError(404, "Not found");
    }

    /** The user is in the meeting's team or has taken part in it. */
    private boolean takesPart(Store.User user, Store.Meeting meeting) {
        return store.teams.get(meeting.teamId).members.contains(user.id) || meeting.data.containsKey(user.id)
                || meeting.master == user.id;
    }

    /* JSON of the models */

    private JSONArray predictions(Store.User user) throws JSONException {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (Store.Question q : store.questions) {
            int prediction = store.predict(user, q.id, now);
            if (prediction >= 0) {
                list.put(new JSONObject().put("question_id", q.id).put("name", q.questionShort).put("prediction", prediction));
            }
        }
        return list;
    }

    private JSONObject moodJson(Store.Mood m) throws JSONException {
        JSONArray answers = new JSONArray();
        for (Map.Entry<Long, Integer> e : m.answers.entrySet()) {
            Store.Question q = store.question(e.getKey());
            answers.put(new JSONObject().put("answer", e.getValue()).put("question_id", e.getKey())
                    .put("question", q == null ? "" : q.question).put("watchface", q == null ? "" : q.watchface));
        }
        JSONObject position = new JSONObject();
        if (m.latitude != null) {
            position.put("latitude", m.latitude).put("longitude", m.longitude);
        }
        return new JSONObject().put("id", m.id).put("timestamp", Store.formatDate(m.time))
                .put("mood_answers", answers)
                .put("weather", new JSONObject().put("name", "").put("temperature", ""))
                .put("position", position).put("is_prediction", 0);
    }

    private JSONObject friendJson(Store.User me, Store.User friend, boolean[] myShare) throws JSONException {
        boolean[] theirShare = store.friendsOf(friend.id).get(me.id);
        Store.Mood last = store.lastMood(friend);
        JSONObject mood = new JSONObject().put("pleasance", -1).put("activation", -1);
        if (theirShare[0] && last != null) {
            mood.put("pleasance", last.answers.getOrDefault(Store.PLEASANCE, -1))
                    .put("activation", last.answers.getOrDefault(Store.ACTIVATION, -1));
        }
        JSONArray shared = new JSONArray();
        for (long id : store.friendsOf(friend.id).keySet()) {
            if (store.areFriends(me.id, id)) {
                shared.put(id);
            }
        }
        JSONObject json = userJson(friend).put("share_mood", myShare[0]).put("share_location", myShare[1])
                .put("mood", mood).put("shared_friend_ids", shared);
        if (theirShare[1]) {
            for (int i = friend.moods.size() - 1; i >= 0; i--) {
                Store.Mood m = friend.moods.get(i);
                if (m.latitude != null) {
                    json.put("friends_location", new JSONObject().put("latitude", m.latitude).put("longitude", m.longitude));
                    break;
                }
            }
        }
        return json;
    }

    private JSONObject teamJson(Store.User user, Store.Team team) throws JSONException {
        List<Integer> activation = new ArrayList<>();
        List<Integer> pleasance = new ArrayList<>();
        for (long id : team.members) {
            Store.Mood last = store.lastMood(store.users.get(id));
            if (last != null && last.answers.containsKey(Store.ACTIVATION)) {
                activation.add(last.answers.get(Store.ACTIVATION));
            }
            if (last != null && last.answers.containsKey(Store.PLEASANCE)) {
                pleasance.add(last.answers.get(Store.PLEASANCE));
            }
        }
        JSONObject mood = new JSONObject()
                .put("activation", activation.isEmpty() ? JSONObject.NULL : Math.round(average(activation)))
                .put("happiness", pleasance.isEmpty() ? JSONObject.NULL : Math.round(average(pleasance)));
        return new JSONObject().put("id", team.id).put("name", team.name)
                .put("is_admin", team.admin == user.id).put("mood", mood);
    }

    private static JSONObject userJson(Store.User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("mail", u.mail);
    }

    private static JSONObject questionJson(Store.Question q) throws JSONException {
        return new JSONObject().put("id", q.id).put("question_short", q.questionShort)
                .put("question", q.question).put("watchface", q.watchface);
    }

    private static JSONObject activityJson(Store.Activity a) throws JSONException {
        return new JSONObject().put("id", a.id).put("name", a.name).put("icon", a.icon).put("enabled", a.enabled ? 1 : 0);
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static JSONObject error(int status, String text) {
        try {
            return new JSONObject().put("status", status).put("message", text == null ? "Error" : text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double average(List<Integer> values) {
        double sum = 0;
        for (int v : values) {
            sum += v;
        }
        return values.isEmpty() ? 0 : sum / values.size();
    }

    private static Integer parseNumber(Object value) {
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The day of the activity log path. */
    private static LocalDate parseDay(String text) {
        try {
            return LocalDate.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            throw new ApiError(400, "Bad day: " + text);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
