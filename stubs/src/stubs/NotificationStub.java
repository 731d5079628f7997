package stubs;

import static stubs.StubServer.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the notification server (NotificationService): device tokens and each user's
 * notifications, kept in memory. Served by StubServer under /notifs/api/, the notifs_url of the
 * REST stand-in's login reply.
 */
public class NotificationStub implements StubServer.Handler {
    public static class Notification {
        public int id;
        public int idUser;
        public int type;
        public String title;
        public String body;
        public String color;
        public int target;
        public long date;
        public boolean read;
    }

    /** Registered devices: iduser, token, iddevice and lang of each token/register call. */
    public final List<Map<String, String>> tokens = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();

    void reset() {
        tokens.clear();
        notifications.clear();
    }

    void add(final int idUser, final int type, final String title, final String body, final String color, final int target, final long date) {
        final Notification n = new Notification();
        n.id = notifications.size() + 1;
        n.idUser = idUser;
        n.type = type;
        n.title = title;
        n.body = body;
        n.color = color;
        n.target = target;
        n.date = date;
        notifications.add(n);
    }

    @Override
    public Object handle(final String method, final String[] path, final Map<String, String> params) {
        final String call = method + " " + String.join("/", path);
        switch (call) {
            case "POST token/register":
                tokens.add(params);
                return map("status", "ok", "statusCode", 200);
            case "GET notification/all":
                final int idUser = Integer.parseInt(params.get("iduser"));
                return map("status", "ok", "statusCode", 200, "notifications", notifications.stream()
                        .filter(n -> n.idUser == idUser)
                        .sorted((a, b) -> Long.compare(b.date, a.date))
                        .map(n -> map("id", n.id, "type", n.type, "idUser", n.idUser, "title", n.title, "body", n.body,
                                "color", n.color, "target", n.target, "date", n.date))
                        .collect(Collectors.toList()));
            case "POST notification/read":
                final Notification read = notifications.stream()
                        .filter(n -> String.valueOf(n.id).equals(params.get("idnotif"))
                                && String.valueOf(n.idUser).equals(params.get("iduser")))
                        .findFirst().orElseThrow(() -> new StubServer.Failure(404));
                read.read = true;
                return map("status", "ok", "statusCode", 200);
            default:
                throw new StubServer.Failure(404);
        }
    }
}
