/*
 * Stands in for the app's REST backend (Constants.URLS): a small working server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, keeping its data in memory (Store). The app's base
 * URL is http://127.0.0.1:<port>; paths are /auth/sign_in, /auth and /api/v1/... as the app's
 * Constants.URLS name them, including the loads HomeActivity makes:
 *   GET /api/v1/parents/profile          -> user and kids
 *   GET /api/v1/kids?kid_id=<id>          -> the kid's dashboard (KidProfileMain: kid, chores, goal, total)
 *   GET|POST|DELETE /api/v1/parents/log_out -> the access-token sent stops working
 * Form parameters are read from the query and, whatever the method, from a body declared as
 * application/x-www-form-urlencoded (or undeclared); a body of another declared type is not read.
 * Every reply is a JSON object with success and message (HTTP 200).
 * Images (uploads, product pictures, the default picture) are served under /images/.
 *
 * One extra request stands in for the kid's toy (the app never sends it; no auth headers):
 *   POST /api/v1/toy/chore_done   body: toy_serial_number=<serial>&chore_id=<id>
 * It marks that kid's assigned chore done (status 1) and makes the parent's notification
 * (type "chore", nature "completed"), so the chore can then be verified.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StubBackend {

    private final HttpServer server;
    private final Store store = new Store();
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    private StubBackend(HttpServer server) {
        this.server = server;
    }

    public static StubBackend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final StubBackend backend = new StubBackend(server);
        backend.store.setBase("http://127.0.0.1:" + backend.port());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        try {
            StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
            System.out.println("Stub backend listening at http://127.0.0.1:" + backend.port());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/images/")) {
                byte[] image;
                synchronized (store) {
                    image = store.image(path.substring("/images/".length()));
                }
                if (image != null) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image, false);
                    return;
                }
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Map<String, Object> reply;
            synchronized (store) {
                reply = route(method, path, params, ex.getRequestHeaders());
            }
            Store.Session session = (Store.Session) reply.remove("_session");
            if (session != null) {
                ex.getResponseHeaders().set("access-token", session.token);
                ex.getResponseHeaders().set("client", session.client);
                ex.getResponseHeaders().set("uid", session.parent.email);
                ex.getResponseHeaders().set("token-type", "Bearer");
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8), true);
        } catch (RuntimeException e) {
            Map<String, Object> reply = Store.fail("Server error: " + e);
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8), true);
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> route(String method, String path, Map<String, String> p, Headers h) {
        String r = method + " " + (path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        switch (r) {
            case "POST /auth/sign_in":
                return store.signIn(p);
            case "POST /auth":
            case "POST /api/v1/parents/sign_up":
                return store.register(p);
            case "POST /api/v1/parents/forgot_password":
                return store.forgotPassword(p.get("user[email]"));
            case "POST /api/v1/toy/chore_done":
                return store.toyChoreDone(p);
            default:
                break;
        }
        if (!r.contains(" /api/v1/")) {
            return Store.fail("No such endpoint: " + r);
        }
        Store.Parent me = store.authenticate(h.getFirst("access-token"), h.getFirst("client"), h.getFirst("uid"));
        if (me == null) {
            return Store.fail("You need to sign in or sign up before continuing.");
        }
        store.runRecurring();
        String kidHeader = h.getFirst("kid-id");
        String kidId = kidHeader != null && !kidHeader.isEmpty() ? kidHeader : p.get("kid_id");
        String a = r.replace(" /api/v1/", " ");
        switch (a) {
            case "POST parents/change_password":
                return store.changePassword(me, p.get("current_password"), p.get("new_password"));
            case "PUT parents/update":
                return store.updateProfile(me, p);
            case "GET parents/profile":
                return store.profile(me);
            case "GET parents/log_out":
            case "POST parents/log_out":
            case "DELETE parents/log_out":
                return store.logOut(h.getFirst("access-token"));
            case "POST kids":
                return store.createKid(me, p);
            case "GET kids":
                return store.dashboard(me, p.get("kid_id"));
            case "PUT kids/update":
                return store.updateKid(me, p);
            case "DELETE kids/delete":
                return store.deleteKid(me, p.get("kid[id]"));
            case "GET chores/listing":
                return store.choreListing(me, p.get("kid_id"), p.get("status"));
            case "GET chores/trending":
                return store.trending();
            case "GET chores/previous_chores":
                return store.previousChores(me, p.get("kid_id"), p.get("status"));
            case "POST chores/assign":
                return store.assignChore(me, p);
            case "POST chores/verify":
                return store.verifyChore(me, p);
            case "DELETE chores/verify":
                return store.deleteChore(me, p);
            case "GET goals/current_goal":
                return store.currentGoal(me, p.get("kid_id"));
            case "POST goals/assign":
                return store.assignGoal(me, p);
            case "DELETE goals/delete":
                return store.deleteGoal(me, p.get("kid_id"), p.get("goal_id"));
            case "POST goals/verify":
                return store.verifyGoal(me, p.get("kid_id"), p.get("goal_id"));
            case "GET products/listing":
                return store.products();
            case "POST allowances/one_off":
                return store.oneOff(me, p);
            case "POST allowances/recurring":
                return store.recurring(me, p);
            case "GET allowances/recurring_transactions":
                return store.recurringList(me, kidId, p.get("title"));
            case "GET allowances/transactions":
                return store.transactions(me, kidId, p.get("title"));
            case "GET allowances/suggestions":
                return store.suggestions(me, kidId);
            case "GET notifications":
                return store.notifications(me);
            default:
                if (a.matches("GET goals/\\d+")) {
                    return store.goals(me, a.substring("GET goals/".length()));
                }
                return Store.fail("No such endpoint: " + r);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        try {
            for (String pair : text.trim().split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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

    private static void send(HttpExchange ex, int status, String type, byte[] bytes, boolean noStore) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (noStore) {
            ex.getResponseHeaders().set("Cache-Control", "no-store");
        }
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
