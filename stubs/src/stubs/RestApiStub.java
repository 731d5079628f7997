package stubs;

import static stubs.StubServer.base64;
import static stubs.StubServer.map;
import static stubs.StubServer.unbase64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the REST API (AlmevoService): users, teams and videos kept in memory, with the mail,
 * password, keyword, label, name and URL values in Base64 where the client encodes or decodes them.
 * Served by StubServer under /api/v1/.
 */
public class RestApiStub implements StubServer.Handler {
    /** The password rule that the app checks too (User.isValidPassword). */
    static final Pattern PASSWORD_RULE = Pattern.compile("^(?=.*[A-Z])(?=.*[0-9])(?=.*[a-z])(?=.*[!@#$&*%+=]).{8,20}$");
    static final Pattern MAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static class User {
        public int id;
        public String mail;
        public String password;
        /** Set by first connection and recovery: the user must choose a new password. */
        public boolean mustChange;
        /** A disabled account may not log in (403). */
        public boolean disabled;
        public List<Integer> teams;
    }

    public static class Team {
        int id;
        String name;
        String directory;
        long creationDate;
    }

    public static class Video {
        public int id;
        public int owner;
        public String label = "";
        public String creator;
        public String token;
        public boolean live;
        public boolean started;
        public long dateStart;
        public long lastHeartbeat;
        public int views;
        public List<Integer> teams = new ArrayList<>();
    }

    private final String baseUrl;
    private final NotificationStub notifications;
    private final Random random = new Random();
    /** The server's major version. */
    public int versionMajor;
    /** Only mails of this domain may create an account. */
    public String allowedDomain;
    public List<User> users;
    public List<Team> teams;
    public List<Video> videos;

    RestApiStub(final String baseUrl, final NotificationStub notifications) {
        this.baseUrl = baseUrl;
        this.notifications = notifications;
    }

    /**
     * A user who can log in, one who must choose a new password, one whose password breaks the
     * rule, a disabled one; two lives and eleven replays in two teams; notifications, one of them
     * pointing at a video that no longer exists.
     */
    void reset() {
        versionMajor = 1;
        allowedDomain = "example.com";
        users = new ArrayList<>();
        teams = new ArrayList<>();
        videos = new ArrayList<>();
        final long now = System.currentTimeMillis() / 1000;
        addUser("user@example.com", "Passw0rd!", false, 1, 2);
        addUser("newbie@example.com", "Welcome1!", true, 1);
        addUser("weak@example.com", "weakpass", false, 1);
        addUser("locked@example.com", "Locked0ut!", false, 1).disabled = true;
        for (String name : Arrays.asList("Team A", "Team B")) {
            final Team team = new Team();
            team.id = teams.size() + 1;
            team.name = name;
            team.directory = name.toLowerCase().replace(' ', '-');
            team.creationDate = now - 86400 * 365;
            teams.add(team);
        }
        addVideo("Morning live", "Alice", true, now - 600, 1);
        addVideo("Team B live", "Bob", true, now - 1200, 2);
        for (int i = 1; i <= 11; i++) {
            addVideo(i == 11 ? "" : "Replay " + i, i % 2 == 0 ? "Bob" : "Alice", false, now - 86400L * i, 1 + i % 2);
        }
        notifications.add(1, 1, "Alice is live", "Morning live", "#E53935", 1, now - 300);
        notifications.add(1, 4, "New replay", "Replay 1", "#1E88E5", 3, now - 3 * 86400);
        notifications.add(1, 4, "New replay", "A replay that was deleted", "#43A047", 999, now - 4 * 86400);
        notifications.add(1, 2, "Welcome", "Welcome to the app", "#FF7900", 0, now - 5 * 86400);
    }

    private User addUser(final String mail, final String password, final boolean mustChange, final Integer... teams) {
        final User user = new User();
        user.id = users.size() + 1;
        user.mail = mail;
        user.password = password;
        user.mustChange = mustChange;
        user.teams = new ArrayList<>(Arrays.asList(teams));
        users.add(user);
        return user;
    }

    private Video addVideo(final String label, final String creator, final boolean live, final long date, final int team) {
        final Video video = new Video();
        video.id = videos.isEmpty() ? 1 : videos.get(videos.size() - 1).id + 1;
        video.owner = 1;
        video.label = label;
        video.creator = creator;
        video.token = Long.toHexString(random.nextLong());
        video.live = live;
        video.started = true;
        video.dateStart = date;
        video.views = video.id * 3;
        video.teams.add(team);
        videos.add(video);
        return video;
    }

    public User user(final String mail) {
        return users.stream().filter(u -> u.mail.equalsIgnoreCase(mail)).findFirst().orElse(null);
    }

    private Optional<User> user(final int id) {
        return users.stream().filter(u -> u.id == id).findFirst();
    }

    private Video video(final String id) {
        return videos.stream().filter(v -> String.valueOf(v.id).equals(id)).findFirst()
                .orElseThrow(() -> new StubServer.Failure(404));
    }

    private static Map<String, Object> ok(final Object data) {
        return map("statusCode", 200, "data", data);
    }

    @Override
    public Object handle(final String method, final String[] path, final Map<String, String> params) {
        final boolean post = method.equals("POST");
        switch (path[0]) {
            case "version":
                return ok(map("major", versionMajor, "minor", "0"));
            case "user":
                return post ? userChange(params) : login(params);
            case "team":
                return ok(team(Integer.parseInt(params.get("iduser"))));
            case "video":
                if (path.length == 1) {
                    return post ? ok(created(newVideo(Integer.parseInt(params.get("idUser"))))) : videos(params);
                }
                return post ? videoChange(video(path[1]), params) : videoInfo(video(path[1]), params);
            default:
                throw new StubServer.Failure(404);
        }
    }

    private Object login(final Map<String, String> params) {
        final User user = user(unbase64(params.get("mail")));
        final String password = unbase64(params.get("password"));
        if (user == null || !user.password.equals(password)) {
            throw new StubServer.Failure(400);
        }
        if (params.containsKey("newPassword")) {
            final String newPassword = unbase64(params.get("newPassword"));
            if (!PASSWORD_RULE.matcher(newPassword).matches()) {
                throw new StubServer.Failure(412);
            }
            user.password = newPassword;
            user.mustChange = false;
            return ok(null);
        }
        if (user.disabled) {
            throw new StubServer.Failure(403);
        }
        if (user.mustChange) {
            throw new StubServer.Failure(409);
        }
        if (!PASSWORD_RULE.matcher(password).matches()) {
            throw new StubServer.Failure(412);
        }
        return ok(map("idUser", user.id, "notifs_url", baseUrl + "/notifs"));
    }

    /** Recovery and first connection: a temporary password, sent by mail (here, to the log). */
    private Object userChange(final Map<String, String> params) {
        final String mail = unbase64(params.get("mail"));
        User user = user(mail);
        if ("1".equals(params.get("create"))) {
            if (!MAIL.matcher(mail).matches()) {
                throw new StubServer.Failure(400);
            }
            if (!mail.toLowerCase().endsWith("@" + allowedDomain)) {
                throw new StubServer.Failure(403);
            }
            if (user != null) {
                throw new StubServer.Failure(409);
            }
            user = addUser(mail, "", true, 1);
        } else if (!"1".equals(params.get("recover")) || user == null) {
            throw new StubServer.Failure(404);
        }
        user.password = "Tmp" + (100000 + random.nextInt(900000)) + "!x";
        user.mustChange = true;
        System.out.println("stubs: mail to " + mail + ": your temporary password is " + user.password);
        return ok(null);
    }

    private List<Map<String, Object>> team(final int idUser) {
        final List<Integer> ids = user(idUser).orElseThrow(() -> new StubServer.Failure(404)).teams;
        return teams.stream().filter(t -> ids.contains(t.id))
                .map(t -> map("name", t.name, "creation_date", t.creationDate, "banned", 0, "directory", t.directory, "id", t.id))
                .collect(Collectors.toList());
    }

    /** The count (qteMax) or a page (begin, qte) of the user's videos, filtered by live and keyword. */
    private Object videos(final Map<String, String> params) {
        final int idUser = Integer.parseInt(params.get("idUser"));
        final List<Integer> userTeams = user(idUser).map(u -> u.teams).orElse(new ArrayList<>());
        final boolean live = "1".equals(params.get("live"));
        final String keyword = params.containsKey("keyword") ? unbase64(params.get("keyword")).toLowerCase() : "";
        Comparator<Video> byDate = Comparator.comparingLong(v -> v.dateStart);
        if (!"1".equals(params.get("order"))) {
            byDate = byDate.reversed();
        }
        final List<Video> found = videos.stream()
                .filter(v -> v.started && v.live == live && v.label.toLowerCase().contains(keyword))
                .filter(v -> v.owner == idUser || v.teams.stream().anyMatch(userTeams::contains))
                .sorted(byDate)
                .collect(Collectors.toList());
        if (params.containsKey("qteMax")) {
            return ok(map("qteMax", found.size()));
        }
        final int begin = Math.min(Integer.parseInt(params.get("begin")), found.size());
        final List<Map<String, Object>> page = found
                .subList(begin, Math.min(found.size(), begin + Integer.parseInt(params.get("qte"))))
                .stream().map(this::descriptor).collect(Collectors.toList());
        return ok(map("videos", page, "qte", page.size(), "qteMax", found.size(), "begin", begin, "token", ""));
    }

    private Map<String, Object> descriptor(final Video v) {
        return map("label", base64(v.label), "id", v.id, "live", v.live ? 1 : 0, "date_start", v.dateStart,
                "creator", base64(v.creator), "token", base64(v.token), "url", base64(url(v)), "views", v.views,
                "thumbnails", map("640_360", baseUrl + "/media/" + v.id + ".png"),
                "teams", teams.stream().filter(t -> v.teams.contains(t.id))
                        .map(t -> map("name", base64(t.name))).collect(Collectors.toList()));
    }

    private String url(final Video v) {
        return baseUrl + "/media/" + v.id + ".mp4";
    }

    private Object videoInfo(final Video video, final Map<String, String> params) {
        if ("1".equals(params.get("view"))) {
            video.views++;
            return ok(map("views", video.views));
        }
        return ok(map("id", video.id, "url", base64(url(video)), "live", video.live ? 1 : 0));
    }

    private Video newVideo(final int idUser) {
        final User user = user(idUser).orElseThrow(() -> new StubServer.Failure(404));
        final Video video = addVideo("", user.mail, false, System.currentTimeMillis() / 1000, user.teams.get(0));
        video.owner = idUser;
        video.started = false;
        return video;
    }

    private Map<String, Object> created(final Video v) {
        return map("id", v.id, "token", v.token, "url_share", baseUrl + "/share/" + v.token, "stream_server", baseUrl + "/live/" + v.token);
    }

    /** Start live, send a notification, share to teams, heartbeat, or end the live. */
    private Object videoChange(final Video video, final Map<String, String> params) {
        final long now = System.currentTimeMillis() / 1000;
        if ("1".equals(params.get("start"))) {
            final String directory = unbase64(params.get("path"));
            final Team team = teams.stream().filter(t -> t.directory.equals(directory)).findFirst()
                    .orElseThrow(() -> new StubServer.Failure(404));
            video.label = unbase64(params.get("label"));
            video.teams = new ArrayList<>(Arrays.asList(team.id));
            video.live = true;
            video.started = true;
            video.dateStart = now;
            video.lastHeartbeat = now;
            return ok(map("delay", 5));
        }
        if ("1".equals(params.get("sendnotif"))) {
            final int sender = Integer.parseInt(params.get("idUser"));
            final List<Integer> to = ids(params.get("teams"));
            for (User user : users) {
                if (user.id != sender && user.teams.stream().anyMatch(to::contains)) {
                    notifications.add(user.id, video.live ? 1 : 4, video.creator + (video.live ? " is live" : " shared a replay"),
                            video.label, "#E53935", video.id, now);
                }
            }
            return ok(null);
        }
        if ("1".equals(params.get("heartbeat"))) {
            video.lastHeartbeat = now;
            return ok(null);
        }
        if ("1".equals(params.get("end"))) {
            video.live = false;
            return ok(null);
        }
        if (params.containsKey("teams") && params.containsKey("diff")) {
            video.teams = ids(params.get("teams"));
            video.started = true;
            final int toDelete = Integer.parseInt(params.get("diff"));
            videos.removeIf(v -> v.id == toDelete && v.id != video.id);
            return ok(created(video));
        }
        throw new StubServer.Failure(400);
    }

    /** "[1, 2]", as the client sends a list. */
    private static List<Integer> ids(final String list) {
        return Arrays.stream(list.replaceAll("[\\[\\] ]", "").split(",")).filter(s -> !s.isEmpty())
                .map(Integer::valueOf).collect(Collectors.toList());
    }
}
