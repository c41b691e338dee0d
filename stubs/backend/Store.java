// Replacement of the app's backend service (the REST/JSON service HMConnection.BASE_URL points at):
// the in-memory data of that replacement, kept for the life of the process.
package backend;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Class : Store
 * <p>
 * Description : Users, tokens, moods, places, friends, teams, meetings and activities of the
 * backend replacement, with the computations derived from the stored moods. Not thread safe: the
 * server calls it under one lock.
 */
public class Store {

    /** Places: a mood within this distance of a place's centre belongs to that place. */
    public static final double PLACE_RADIUS_METERS = 200;

    public static final long ACTIVATION = 1;
    public static final long PLEASANCE = 2;
    public static final long STRESS = 5;

    public static class User {
        public long id;
        public String mail;
        public String password;
        public String name = "";
        public Integer age;
        public Integer weight;
        public Integer height;
        public int gender;
        public int sportiness;
        public long signupAt;
        public long lastLogin;
        public String pushToken;
        public String timezone;
        public long lastSensorInput = -1;
        public final List<Mood> moods = new ArrayList<>();
        public final List<String> sensorUploads = new ArrayList<>();
    }

    public static class Mood {
        public long id;
        public long time;
        public Double latitude;
        public Double longitude;
        /** question id -> normalized answer (0-2) */
        public final Map<Long, Integer> answers = new LinkedHashMap<>();
        public long activity = -1;
        public long placeId = -1;
    }

    public static class Question {
        public final long id;
        public final String questionShort;
        public final String question;
        public final String watchface;
        public final int inverseColors;

        Question(long id, String questionShort, String question, String watchface, int inverseColors) {
            this.id = id;
            this.questionShort = questionShort;
            this.question = question;
            this.watchface = watchface;
            this.inverseColors = inverseColors;
        }
    }

    public static class Activity {
        public long id;
        /** 0 for the server's default activities */
        public long owner;
        public String name;
        public String icon;
        public boolean enabled = true;
    }

    public static class Place {
        public long id;
        public long owner;
        public double latitude;
        public double longitude;
        public String label;
        public boolean removed;
        public int count;
    }

    public static class Team {
        public long id;
        public String name;
        public String password;
        public long admin;
        public final LinkedHashSet<Long> members = new LinkedHashSet<>();
    }

    public static class Meeting {
        public long id;
        public long teamId;
        public long master;
        public long startedAt;
        public long finishedAt = -1;
        /** user id -> {speech_count, rating} */
        public final Map<Long, long[]> data = new LinkedHashMap<>();
    }

    /** The survey questions held by the server. */
    public final List<Question> questions = List.of(
            new Question(ACTIVATION, "activity", "How active do you feel?", "activation", 0),
            new Question(PLEASANCE, "happiness", "How pleasent do you feel?", "pleasance", 0),
            new Question(STRESS, "stress", "Are you stressed?", "stress", 1));

    /** The question served on v1/moods/workshopquestion (MOOD_QUESTION.WORKSHOP in the app). */
    public final Question workshopQuestion = new Question(27, "workshop", "How productive is this workshop?", "workshop", 0);

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> tokens = new LinkedHashMap<>();
    /** default activities (owner 0) and every user's custom ones */
    public final Map<Long, Activity> activities = new LinkedHashMap<>();
    public final Map<Long, Place> places = new LinkedHashMap<>();
    /** receiver id -> ids of the users who asked, in order */
    public final Map<Long, LinkedHashSet<Long>> friendRequests = new LinkedHashMap<>();
    /** user id -> friend id -> {share mood, share location} of that user towards that friend */
    public final Map<Long, Map<Long, boolean[]>> friends = new LinkedHashMap<>();
    public final Map<Long, Team> teams = new LinkedHashMap<>();
    public final Map<Long, Meeting> meetings = new LinkedHashMap<>();

    private long nextId = 1;

    public Store() {
        String[][] defaults = {
                {"Sports", "act_run"}, {"Friends", "act_chat"}, {"Music", "act_guitar"},
                {"Games", "act_joystick"}, {"Movies", "act_movies"}, {"Shopping", "act_shop"},
                {"Travel", "act_plane"}, {"Pets", "act_dog"}};
        for (String[] d : defaults) {
            Activity a = new Activity();
            a.id = newId();
            a.owner = 0;
            a.name = d[0];
            a.icon = d[1];
            activities.put(a.id, a);
        }
    }

    /*
     * Public methods
     */

    public long newId() {
        return nextId++;
    }

    /** The date format written by the server: "yyyy-MM-dd HH:mm:ss" in UTC (DateUtils.dateFromTimestamp). */
    public static String formatDate(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", "UTC", millis);
    }

    /** The same form in the user's time zone, for the dates the app reads as local (dateFromTimestampLocal). */
    public String formatLocalDate(User user, long millis) {
        return format("yyyy-MM-dd HH:mm:ss", zone(user).getId(), millis);
    }

    /** The ISO form with "T" in UTC, for the dates the app reads with DateUtils.dateFromTTimestamp. */
    public static String formatIsoDate(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss", "UTC", millis);
    }

    /** Reads DateUtils.fullTimestamp's "yyyy-MM-dd HH:mm:ss.SSS" in UTC; -1 when it does not parse. */
    public static long parseFullTimestamp(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    public User userByMail(String mail) {
        for (User u : users.values()) {
            if (u.mail.equalsIgnoreCase(mail)) {
                return u;
            }
        }
        return null;
    }

    public String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    public ZoneId zone(User user) {
        try {
            return user.timezone == null ? ZoneId.of("UTC") : ZoneId.of(user.timezone);
        } catch (Exception e) {
            return ZoneId.of("UTC");
        }
    }

    public LocalDate day(User user, long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone(user)).toLocalDate();
    }

    public long startOfDay(User user, LocalDate day) {
        return day.atStartOfDay(zone(user)).toInstant().toEpochMilli();
    }

    public Question question(long id) {
        for (Question q : questions) {
            if (q.id == id) {
                return q;
            }
        }
        return id == workshopQuestion.id ? workshopQuestion : null;
    }

    /** An activity the user may use: a default one or one of their own. */
    public Activity activity(User user, long id) {
        Activity a = activities.get(id);
        return a != null && (a.owner == 0 || a.owner == user.id) ? a : null;
    }

    /** Stores the mood and puts it into the place whose centre lies within 200 m, or a new place. */
    public void addMood(User user, Mood mood) {
        mood.id = newId();
        user.moods.add(mood);
        user.moods.sort((a, b) -> Long.compare(a.time, b.time));
        if (mood.latitude == null || mood.longitude == null) {
            return;
        }
        Place place = null;
        for (Place p : places.values()) {
            if (p.owner == user.id && distance(p.latitude, p.longitude, mood.latitude, mood.longitude) <= PLACE_RADIUS_METERS) {
                place = p;
                break;
            }
        }
        if (place == null) {
            place = new Place();
            place.id = newId();
            place.owner = user.id;
            place.latitude = mood.latitude;
            place.longitude = mood.longitude;
            places.put(place.id, place);
        }
        place.count++;
        mood.placeId = place.id;
    }

    public Mood lastMood(User user) {
        return user.moods.isEmpty() ? null : user.moods.get(user.moods.size() - 1);
    }

    public boolean areFriends(long a, long b) {
        return friends.containsKey(a) && friends.get(a).containsKey(b);
    }

    /** Friendship both ways; each side starts sharing mood and location. */
    public void makeFriends(long a, long b) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(b, new boolean[]{true, true});
        friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).put(a, new boolean[]{true, true});
    }

    public Map<Long, boolean[]> friendsOf(long user) {
        return friends.getOrDefault(user, new LinkedHashMap<>());
    }

    /**
     * Predicted normalized answer (0-2) of a question at a time: the mean of the user's answers
     * given before that time within an hour of the same time of day, or, when there are none, of
     * the last ten answers. -1 when the user never answered the question before.
     */
    public int predict(User user, long questionId, long at) {
        int hour = Instant.ofEpochMilli(at).atZone(zone(user)).getHour();
        List<Integer> sameHour = new ArrayList<>();
        List<Integer> recent = new ArrayList<>();
        for (Mood m : user.moods) {
            Integer answer = m.answers.get(questionId);
            if (answer == null || m.time > at) {
                continue;
            }
            recent.add(answer);
            int h = Instant.ofEpochMilli(m.time).atZone(zone(user)).getHour();
            int diff = Math.abs(h - hour);
            if (Math.min(diff, 24 - diff) <= 1) {
                sameHour.add(answer);
            }
        }
        List<Integer> used = sameHour.isEmpty() ? recent.subList(Math.max(0, recent.size() - 10), recent.size()) : sameHour;
        if (used.isEmpty()) {
            return -1;
        }
        double sum = 0;
        for (int v : used) {
            sum += v;
        }
        return (int) Math.round(sum / used.size());
    }

    /*
     * Private methods
     */

    private static String format(String pattern, String zone, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(millis));
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
