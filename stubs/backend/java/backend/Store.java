/*
 * Stands in for the data and rules of the app's REST backend: the in-memory store behind
 * StubBackend (accounts and sessions, kids and their toys, chores, goals, allowances, recurring
 * allowances, notifications, the product catalogue from products.json, and uploaded images).
 * Each method takes the request's form parameters and returns the JSON reply as a map.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Store {

    static final class Parent {
        int id;
        String email, username, password, firstName, lastName, relation, knownAs, image, facebookId;
    }

    static final class Session {
        String token, client;
        Parent parent;
    }

    static final class Kid {
        int id;
        Parent parent;
        String firstName, lastName, nickname, gender, birthday, serial, gcmKey, image;
        double savings;
    }

    static final class Chore {
        int id, status; // 0 assigned, 1 done by the kid, 2 verified
        Kid kid;
        String title, image;
        double amount;
        Instant createdAt = Instant.now();
    }

    static final class Goal {
        int id;
        Kid kid;
        String title, brand, color, image;
        double amount, saving;
        boolean achieved;
    }

    static final class Txn {
        int id;
        Kid kid;
        String reason;
        double amount;
        boolean recurring;
        Instant at;
    }

    static final class Recurring {
        int id;
        Kid kid;
        String reason, days; // days: "0"/"1" mask, Sunday first
        double amount;
        LocalDate paidUpTo;
    }

    static final class Note {
        int id, choreId;
        Kid kid;
        String message, description, type, nature;
        Instant at = Instant.now();
    }

    static final class Product {
        int id, price;
        String name, brand, color, rgb;
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final SecureRandom random = new SecureRandom();
    private final List<Parent> parents = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Kid> kids = new ArrayList<>();
    private final List<Chore> chores = new ArrayList<>();
    private final List<Goal> goals = new ArrayList<>();
    private final List<Txn> txns = new ArrayList<>();
    private final List<Recurring> recurrings = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Product> products;
    private final Map<String, byte[]> images = new HashMap<>();
    private String base;
    private int seq;

    Store() {
        products = new Gson().fromJson(new InputStreamReader(Store.class.getResourceAsStream("/backend/products.json"),
                StandardCharsets.UTF_8), new TypeToken<List<Product>>() { }.getType());
        for (Product product : products) {
            images.put("products/" + product.id + ".png", png(Integer.parseInt(product.rgb, 16)));
        }
        images.put("default.png", png(0xB0BEC5));
    }

    void setBase(String base) {
        this.base = base;
    }

    byte[] image(String name) {
        return images.get(name);
    }

    // ---- accounts ----

    Parent authenticate(String token, String client, String uid) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.client.equals(client) && s.parent.email.equals(uid) ? s.parent : null;
    }

    Map<String, Object> signIn(Map<String, String> p) {
        String fb = p.get("user[facebook_id]");
        String login = trim(p.get("user[username_email]"));
        for (Parent u : parents) {
            if (!empty(fb) ? fb.equals(u.facebookId)
                    : !login.isEmpty() && (login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.username))
                    && u.password != null && u.password.equals(p.get("user[password]"))) {
                return signedIn(u, "Signed in successfully");
            }
        }
        return fail(!empty(fb) ? "Resource not exist" : "Invalid login credentials");
    }

    Map<String, Object> register(Map<String, String> p) {
        String fb = p.get("user[facebook_id]");
        String email = trim(p.get("user[email]"));
        String username = trim(p.get("user[username]"));
        if (!empty(fb) && email.isEmpty()) {
            email = fb + "@facebook.com";
        }
        if (email.isEmpty()) {
            return fail("Email can't be blank");
        }
        if (empty(fb) && empty(p.get("user[password]"))) {
            return fail("Password can't be blank");
        }
        for (Parent u : parents) {
            if (email.equalsIgnoreCase(u.email)) {
                return fail("Email has already been taken");
            }
            if (!username.isEmpty() && username.equalsIgnoreCase(u.username)) {
                return fail("Username has already been taken");
            }
            if (!empty(fb) && fb.equals(u.facebookId)) {
                return fail("This Facebook account is already registered");
            }
        }
        Parent u = new Parent();
        u.id = ++seq;
        u.email = email;
        u.username = username;
        u.password = empty(fb) ? p.get("user[password]") : null;
        u.facebookId = empty(fb) ? null : fb;
        u.firstName = trim(p.get("user[first_name]"));
        u.lastName = trim(p.get("user[last_name]"));
        u.relation = trim(p.get("user[relation_to_child]"));
        u.knownAs = trim(p.get("user[known_to_child_as]"));
        u.image = saveImage(p.get("user[image]"), base + "/images/default.png");
        parents.add(u);
        return signedIn(u, "Account created successfully");
    }

    private Map<String, Object> signedIn(Parent u, String message) {
        Session s = new Session();
        s.token = randomToken();
        s.client = randomToken();
        s.parent = u;
        sessions.put(s.token, s);
        Map<String, Object> reply = ok(message);
        reply.put("user", userJson(u));
        reply.put("_session", s);
        return reply;
    }

    Map<String, Object> forgotPassword(String email) {
        for (Parent u : parents) {
            if (trim(email).equalsIgnoreCase(u.email)) {
                return ok("Instructions to reset your password have been sent to " + u.email);
            }
        }
        return fail("Email not found");
    }

    Map<String, Object> changePassword(Parent me, String current, String next) {
        if (me.password == null || !me.password.equals(current)) {
            return fail("Current password is incorrect");
        }
        if (empty(next)) {
            return fail("New password can't be blank");
        }
        me.password = next;
        return ok("Password changed successfully");
    }

    Map<String, Object> updateProfile(Parent me, Map<String, String> p) {
        if (!empty(p.get("user[username]"))) {
            me.username = trim(p.get("user[username]"));
        }
        me.firstName = or(p.get("user[first_name]"), me.firstName);
        me.lastName = or(p.get("user[last_name]"), me.lastName);
        me.relation = or(p.get("user[relation_to_child]"), me.relation);
        me.knownAs = or(p.get("user[known_to_child_as]"), me.knownAs);
        me.image = saveImage(p.get("user[image]"), me.image);
        Map<String, Object> reply = ok("Profile updated successfully");
        reply.put("user", userJson(me));
        return reply;
    }

    Map<String, Object> profile(Parent me) {
        List<Object> list = new ArrayList<>();
        for (Kid k : kids) {
            if (k.parent == me) {
                list.add(kidJson(k));
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("user", userJson(me));
        reply.put("kids", list);
        return reply;
    }

    Map<String, Object> logOut(String token) {
        sessions.remove(token);
        return ok("Logged out successfully");
    }

    // ---- kids ----

    Map<String, Object> createKid(Parent me, Map<String, String> p) {
        String serial = trim(p.get("kid[toy_serial_number]"));
        if (serial.isEmpty()) {
            return fail("Toy serial number can't be blank");
        }
        for (Kid k : kids) {
            if (serial.equals(k.serial)) {
                return fail("This toy is already linked to a kid");
            }
        }
        Kid k = new Kid();
        k.id = ++seq;
        k.parent = me;
        k.serial = serial;
        k.gcmKey = trim(p.get("kid[gcm_key]"));
        k.firstName = trim(p.get("kid[first_name]"));
        k.lastName = trim(p.get("kid[last_name]"));
        k.nickname = trim(p.get("kid[nickname]"));
        k.gender = trim(p.get("kid[gender]"));
        k.birthday = trim(p.get("kid[birthday]"));
        k.image = saveImage(p.get("kid[image]"), base + "/images/default.png");
        kids.add(k);
        Map<String, Object> reply = ok("Kid created and toy linked");
        reply.put("kid", kidJson(k));
        return reply;
    }

    Map<String, Object> updateKid(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("kid[id]"));
        if (k == null) {
            return fail("Kid not found");
        }
        k.firstName = or(p.get("kid[first_name]"), k.firstName);
        k.lastName = or(p.get("kid[last_name]"), k.lastName);
        k.nickname = or(p.get("kid[nickname]"), k.nickname);
        k.gender = or(p.get("kid[gender]"), k.gender);
        k.image = saveImage(p.get("kid[image]"), k.image);
        Map<String, Object> reply = ok("Kid updated successfully");
        reply.put("kid", kidJson(k));
        return reply;
    }

    Map<String, Object> deleteKid(Parent me, String id) {
        Kid k = kid(me, id);
        if (k == null) {
            return fail("Kid not found");
        }
        kids.remove(k);
        chores.removeIf(each -> each.kid == k);
        goals.removeIf(each -> each.kid == k);
        txns.removeIf(each -> each.kid == k);
        recurrings.removeIf(each -> each.kid == k);
        notes.removeIf(each -> each.kid == k);
        return ok("Kid deleted successfully");
    }

    Map<String, Object> dashboard(Parent me, String kidId) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        List<Object> current = new ArrayList<>();
        int done = 0;
        for (Chore c : chores) {
            if (c.kid == k && c.status == 0) {
                current.add(choreJson(c));
            } else if (c.kid == k) {
                done++;
            }
        }
        int achieved = 0;
        for (Goal g : goals) {
            if (g.kid == k && g.achieved) {
                achieved++;
            }
        }
        Map<String, Object> total = new LinkedHashMap<>();
        total.put("total_savings", k.savings);
        total.put("total_chores_done", done);
        total.put("total_goals_completed", achieved);
        Goal g = currentGoal(k);
        Map<String, Object> reply = ok("");
        reply.put("kid", kidJson(k));
        reply.put("chores", current);
        reply.put("goal", g == null ? null : goalJson(g));
        reply.put("total", total);
        return reply;
    }

    // ---- chores ----

    Map<String, Object> choreListing(Parent me, String kidId, String status) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        Map<String, Object> reply = ok("");
        if ("all".equals(status)) {
            reply.put("chores", choresOf(k, 0));
            reply.put("completed_chores", choresOf(k, 1));
        } else {
            reply.put("chores", choresOf(k, toInt(status)));
        }
        return reply;
    }

    private List<Object> choresOf(Kid k, int status) {
        List<Object> list = new ArrayList<>();
        for (Chore c : chores) {
            if (c.kid == k && c.status == status) {
                list.add(choreJson(c));
            }
        }
        return list;
    }

    /** The most assigned chore titles across all stored chores, with the latest amount and image. */
    Map<String, Object> trending() {
        final Map<String, Integer> counts = new HashMap<>();
        Map<String, Chore> latest = new LinkedHashMap<>();
        for (int i = chores.size() - 1; i >= 0; i--) {
            Chore c = chores.get(i);
            String key = c.title.toLowerCase(Locale.ROOT);
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            if (!latest.containsKey(key)) {
                latest.put(key, c);
            }
        }
        List<String> keys = new ArrayList<>(latest.keySet());
        Collections.sort(keys, (x, y) -> counts.get(y) - counts.get(x));
        List<Object> list = new ArrayList<>();
        for (String key : keys.subList(0, Math.min(10, keys.size()))) {
            Map<String, Object> item = choreJson(latest.get(key));
            item.put("times_assigned", counts.get(key));
            list.add(item);
        }
        Map<String, Object> reply = ok("");
        reply.put("chores", list);
        return reply;
    }

    /** The kid's earlier chores (status at least the one asked for), one per title, newest first. */
    Map<String, Object> previousChores(Parent me, String kidId, String status) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        int min = Math.max(0, toInt(status));
        List<Object> list = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (int i = chores.size() - 1; i >= 0; i--) {
            Chore c = chores.get(i);
            if (c.kid == k && c.status >= min && !seen.contains(c.title.toLowerCase(Locale.ROOT))) {
                seen.add(c.title.toLowerCase(Locale.ROOT));
                list.add(choreJson(c));
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("chores", list);
        return reply;
    }

    Map<String, Object> assignChore(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("chore[kid_id]"));
        if (k == null) {
            return fail("Kid not found");
        }
        double amount = amount(p.get("chore[amount]"));
        if (trim(p.get("chore[title]")).isEmpty()) {
            return fail("Title can't be blank");
        }
        if (!(amount >= 0)) {
            return fail("Amount is not valid");
        }
        Chore c = new Chore();
        c.id = ++seq;
        c.kid = k;
        c.title = trim(p.get("chore[title]"));
        c.amount = amount;
        c.image = saveImage(p.get("chore[image]"), base + "/images/default.png");
        chores.add(c);
        Map<String, Object> reply = ok("Chore assigned successfully");
        reply.put("chore", choreJson(c));
        return reply;
    }

    Map<String, Object> verifyChore(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("kid_id"));
        Chore c = chore(k, p.get("chore_id"));
        if (c == null) {
            return fail("Chore not found");
        }
        if (c.status == 0) {
            return fail("Chore is not done yet");
        }
        if (c.status == 2) {
            return fail("Chore already verified");
        }
        boolean toGoal = "1".equals(p.get("added_to_goal"));
        if (toGoal && currentGoal(k) == null) {
            return fail("Kid has no current goal");
        }
        c.status = 2;
        for (Note n : notes) {
            if (n.choreId == c.id && "chore".equals(n.type)) {
                n.nature = "verified";
            }
        }
        return ok(credit(k, c.amount, toGoal, toGoal ? "Chore verified and amount added to goal"
                : "Chore verified and amount added to savings"));
    }

    Map<String, Object> deleteChore(Parent me, Map<String, String> p) {
        Chore c = chore(kid(me, p.get("kid_id")), p.get("chore_id"));
        if (c == null) {
            return fail("Chore not found");
        }
        chores.remove(c);
        notes.removeIf(each -> each.choreId == c.id);
        return ok("Chore deleted successfully");
    }

    /** The toy's request: the kid marks an assigned chore done. */
    Map<String, Object> toyChoreDone(Map<String, String> p) {
        Kid k = null;
        for (Kid each : kids) {
            if (each.serial.equals(trim(p.get("toy_serial_number")))) {
                k = each;
            }
        }
        if (k == null) {
            return fail("This toy is not linked to a kid");
        }
        Chore c = chore(k, p.get("chore_id"));
        if (c == null) {
            return fail("Chore not found");
        }
        if (c.status != 0) {
            return fail("Chore is already done");
        }
        c.status = 1;
        note(k, c.id, name(k) + " completed a chore", c.title + " - " + money(c.amount), "chore", "completed");
        return ok("Chore marked as done");
    }

    // ---- goals and products ----

    Map<String, Object> goals(Parent me, String kidId) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        Goal current = currentGoal(k);
        List<Object> achieved = new ArrayList<>();
        List<Object> all = new ArrayList<>();
        if (current != null) {
            all.add(goalJson(current));
        }
        for (int i = goals.size() - 1; i >= 0; i--) {
            if (goals.get(i).kid == k && goals.get(i).achieved) {
                achieved.add(goalJson(goals.get(i)));
                all.add(goalJson(goals.get(i)));
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("current_goal", current == null ? null : goalJson(current));
        reply.put("achieved_goals", achieved);
        reply.put("goals", all);
        return reply;
    }

    Map<String, Object> currentGoal(Parent me, String kidId) {
        Kid k = kid(me, kidId);
        Goal g = k == null ? null : currentGoal(k);
        if (g == null) {
            return fail(k == null ? "Kid not found" : "No current goal");
        }
        Map<String, Object> reply = ok("");
        reply.put("goal", goalJson(g));
        return reply;
    }

    Map<String, Object> assignGoal(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("goal[kid_id]"));
        if (k == null) {
            return fail("Kid not found");
        }
        double price = amount(p.get("product[price]"));
        if (currentGoal(k) != null) {
            return fail("Kid already has a current goal");
        }
        if (trim(p.get("product[title]")).isEmpty()) {
            return fail("Title can't be blank");
        }
        if (!(price > 0)) {
            return fail("Price is not valid");
        }
        Goal g = new Goal();
        g.id = ++seq;
        g.kid = k;
        g.title = trim(p.get("product[title]"));
        g.amount = price;
        g.brand = trim(p.get("product[brand]"));
        g.color = trim(p.get("product[color]"));
        g.image = saveImage(p.get("product[image]"), base + "/images/default.png");
        goals.add(g);
        Map<String, Object> reply = ok("Goal set successfully");
        reply.put("goal", goalJson(g));
        return reply;
    }

    /** Deletes the kid's goal; what the current goal had saved goes back to savings. */
    Map<String, Object> deleteGoal(Parent me, String kidId, String goalId) {
        Goal g = goal(kid(me, kidId), goalId);
        if (g == null) {
            return fail("Goal not found");
        }
        if (!g.achieved) {
            g.kid.savings = round(g.kid.savings + g.saving);
        }
        goals.remove(g);
        return ok("Goal deleted successfully");
    }

    Map<String, Object> verifyGoal(Parent me, String kidId, String goalId) {
        return goal(kid(me, kidId), goalId) == null ? fail("Goal not found") : ok("Goal verified");
    }

    Map<String, Object> products() {
        List<Object> list = new ArrayList<>();
        for (Product product : products) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", product.id);
            item.put("name", product.name);
            item.put("brand", product.brand);
            item.put("color", product.color);
            item.put("price", product.price);
            item.put("image", base + "/images/products/" + product.id + ".png");
            list.add(item);
        }
        Map<String, Object> reply = ok("");
        reply.put("products", list);
        return reply;
    }

    // ---- allowances ----

    Map<String, Object> oneOff(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("kid_id"));
        if (k == null) {
            return fail("Kid not found");
        }
        double amount = amount(p.get("amount"));
        boolean toGoal = "1".equals(p.get("added_to_goal"));
        if (trim(p.get("title")).isEmpty()) {
            return fail("Title can't be blank");
        }
        if (!(amount > 0)) {
            return fail("Amount is not valid");
        }
        if (toGoal && currentGoal(k) == null) {
            return fail("Kid has no current goal");
        }
        txn(k, trim(p.get("title")), amount, false, Instant.now());
        return ok(credit(k, amount, toGoal, toGoal ? "Allowance added to goal" : "Allowance sent to savings"));
    }

    Map<String, Object> recurring(Parent me, Map<String, String> p) {
        Kid k = kid(me, p.get("kid_id"));
        if (k == null) {
            return fail("Kid not found");
        }
        double amount = amount(p.get("amount"));
        String days = trim(p.get("schedule"));
        if (trim(p.get("title")).isEmpty()) {
            return fail("Title can't be blank");
        }
        if (!(amount > 0)) {
            return fail("Amount is not valid");
        }
        if (!days.matches("[01]{7}") || !days.contains("1")) {
            return fail("Schedule is not valid");
        }
        Recurring r = new Recurring();
        r.id = ++seq;
        r.kid = k;
        r.reason = trim(p.get("title"));
        r.amount = amount;
        r.days = days;
        r.paidUpTo = LocalDate.now().minusDays(1);
        recurrings.add(r);
        runRecurring();
        return ok("Recurring allowance set successfully");
    }

    /** Pays every recurring allowance into savings for each scheduled day up to today. */
    void runRecurring() {
        LocalDate today = LocalDate.now();
        for (Recurring r : recurrings) {
            while (r.paidUpTo.isBefore(today)) {
                r.paidUpTo = r.paidUpTo.plusDays(1);
                if (r.days.charAt(r.paidUpTo.getDayOfWeek().getValue() % 7) == '1') {
                    r.kid.savings = round(r.kid.savings + r.amount);
                    txn(r.kid, r.reason, r.amount, true, r.paidUpTo.equals(today) ? Instant.now()
                            : r.paidUpTo.atStartOfDay(ZoneId.systemDefault()).toInstant());
                }
            }
        }
    }

    Map<String, Object> recurringList(Parent me, String kidId, String title) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        List<Object> list = new ArrayList<>();
        for (int i = recurrings.size() - 1; i >= 0; i--) {
            Recurring r = recurrings.get(i);
            if (r.kid == k && matches(r.reason, title)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", r.id);
                item.put("reason", r.reason);
                item.put("amount", r.amount);
                item.put("selected_day", r.days);
                item.put("is_daily", "1111111".equals(r.days) ? 1 : 0);
                list.add(item);
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("allowance", list);
        return reply;
    }

    Map<String, Object> transactions(Parent me, String kidId, String title) {
        Kid k = kid(me, kidId);
        if (k == null) {
            return fail("Kid not found");
        }
        List<Txn> found = new ArrayList<>();
        for (Txn t : txns) {
            if (t.kid == k && matches(t.reason, title)) {
                found.add(t);
            }
        }
        Collections.sort(found, (x, y) -> x.at.equals(y.at) ? y.id - x.id : y.at.compareTo(x.at));
        List<Object> list = new ArrayList<>();
        for (Txn t : found) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", t.id);
            item.put("reason", t.reason);
            item.put("amount", t.amount);
            item.put("is_recurring", t.recurring);
            item.put("created_at", ISO.format(t.at));
            list.add(item);
        }
        Map<String, Object> reply = ok("");
        reply.put("allowance", list);
        return reply;
    }

    /** Titles and amounts from the kids' chores and one-off allowances, one per title, newest first. */
    Map<String, Object> suggestions(Parent me, String kidId) {
        Kid only = kidId == null ? null : kid(me, kidId);
        Map<Integer, Object[]> byId = new HashMap<>();
        for (Chore c : chores) {
            byId.put(c.id, new Object[] {c.kid, c.title, c.amount});
        }
        for (Txn t : txns) {
            if (!t.recurring) {
                byId.put(t.id, new Object[] {t.kid, t.reason, t.amount});
            }
        }
        List<Integer> ids = new ArrayList<>(byId.keySet());
        Collections.sort(ids, Collections.reverseOrder());
        List<Object> list = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Integer id : ids) {
            Object[] s = byId.get(id);
            Kid k = (Kid) s[0];
            String title = (String) s[1];
            if (k.parent == me && (only == null || only == k) && !seen.contains(title.toLowerCase(Locale.ROOT))) {
                seen.add(title.toLowerCase(Locale.ROOT));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", id);
                item.put("title", title);
                item.put("amount", s[2]);
                list.add(item);
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("suggestions", list);
        return reply;
    }

    // ---- notifications ----

    Map<String, Object> notifications(Parent me) {
        List<Object> list = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.kid.parent == me) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", n.id);
                item.put("message", n.message);
                item.put("description", n.description);
                item.put("type", n.type);
                item.put("nature", n.nature);
                item.put("created_at", ISO.format(n.at));
                item.put("chore_id", n.choreId);
                item.put("user_id", n.kid.id);
                list.add(item);
            }
        }
        Map<String, Object> reply = ok("");
        reply.put("notifications", list);
        return reply;
    }

    private void note(Kid k, int choreId, String message, String description, String type, String nature) {
        Note n = new Note();
        n.id = ++seq;
        n.kid = k;
        n.choreId = choreId;
        n.message = message;
        n.description = description;
        n.type = type;
        n.nature = nature;
        notes.add(n);
    }

    // ---- money ----

    /**
     * Pays an amount into the kid's savings, or into the current goal. A goal whose saving reaches
     * its amount becomes achieved (with a notification); what goes beyond it goes to savings.
     */
    private String credit(Kid k, double amount, boolean toGoal, String message) {
        Goal g = toGoal ? currentGoal(k) : null;
        if (g == null) {
            k.savings = round(k.savings + amount);
            return message;
        }
        g.saving = round(g.saving + amount);
        if (g.saving < g.amount) {
            return message;
        }
        double rest = round(g.saving - g.amount);
        g.saving = g.amount;
        g.achieved = true;
        k.savings = round(k.savings + rest);
        note(k, 0, name(k) + " achieved a goal", g.title + " - " + money(g.amount), "Goal", "completed");
        return rest > 0 ? "Goal Completed and Allowance transferred to Kid savings" : "Goal Completed";
    }

    private void txn(Kid k, String reason, double amount, boolean recurring, Instant at) {
        Txn t = new Txn();
        t.id = ++seq;
        t.kid = k;
        t.reason = reason;
        t.amount = amount;
        t.recurring = recurring;
        t.at = at;
        txns.add(t);
    }

    // ---- lookups and JSON ----

    private Kid kid(Parent me, String id) {
        for (Kid k : kids) {
            if (k.parent == me && k.id == toInt(id)) {
                return k;
            }
        }
        return null;
    }

    private Chore chore(Kid k, String id) {
        for (Chore c : chores) {
            if (k != null && c.kid == k && c.id == toInt(id)) {
                return c;
            }
        }
        return null;
    }

    private Goal goal(Kid k, String id) {
        for (Goal g : goals) {
            if (k != null && g.kid == k && g.id == toInt(id)) {
                return g;
            }
        }
        return null;
    }

    private Goal currentGoal(Kid k) {
        for (Goal g : goals) {
            if (g.kid == k && !g.achieved) {
                return g;
            }
        }
        return null;
    }

    private Map<String, Object> userJson(Parent u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("uid", u.email);
        m.put("provider", u.facebookId == null ? "email" : "facebook");
        m.put("email", u.email);
        m.put("username", u.username);
        m.put("first_name", u.firstName);
        m.put("last_name", u.lastName);
        m.put("relation_to_child", u.relation);
        m.put("known_to_child_as", u.knownAs);
        m.put("image", u.image);
        m.put("facebook_id", u.facebookId);
        return m;
    }

    private Map<String, Object> kidJson(Kid k) {
        Goal g = currentGoal(k);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.id);
        m.put("first_name", k.firstName);
        m.put("last_name", k.lastName);
        m.put("nickname", k.nickname);
        m.put("gender", k.gender);
        m.put("birthday", k.birthday);
        m.put("toy_serial_number", k.serial);
        m.put("image", k.image);
        m.put("savings", k.savings);
        m.put("goal", g == null ? null : goalJson(g));
        return m;
    }

    private Map<String, Object> goalJson(Goal g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.id);
        m.put("kid_id", g.kid.id);
        m.put("title", g.title);
        m.put("amount", g.amount);
        m.put("saving", g.saving);
        m.put("brand", g.brand);
        m.put("color", g.color);
        m.put("image", g.image);
        m.put("status", g.achieved ? "achieved" : "current");
        m.put("statusString", g.achieved ? "Achieved" : "In progress");
        return m;
    }

    private Map<String, Object> choreJson(Chore c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("kid_id", c.kid.id);
        m.put("title", c.title);
        m.put("amount", c.amount);
        m.put("image", c.image);
        m.put("status", c.status);
        m.put("created_at", ISO.format(c.createdAt));
        return m;
    }

    static Map<String, Object> ok(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("message", message);
        return m;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("message", message);
        return m;
    }

    // ---- small helpers ----

    /** Stores a "data:image/...;base64," upload and returns its URL; "" or anything else keeps the old one. */
    private String saveImage(String data, String current) {
        int comma = data == null ? -1 : data.indexOf(',');
        if (comma < 0 || !data.startsWith("data:image/") || !data.substring(0, comma).endsWith(";base64")) {
            return current;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data.substring(comma + 1).replace(' ', '+'));
            String name = "uploads/" + (++seq) + (data.startsWith("data:image/png") ? ".png" : ".jpg");
            images.put(name, bytes);
            return base + "/images/" + name;
        } catch (IllegalArgumentException e) {
            return current;
        }
    }

    /** A 96x96 PNG of one colour (product pictures and the default picture). */
    private static byte[] png(int rgb) {
        int size = 96;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        out.write(head);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private String randomToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String name(Kid k) {
        return k.firstName.isEmpty() ? "Your kid" : k.firstName;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    /** Parses an amount the app sends ("12.50", "12,50", "12.5", "120"); NaN when it is not one. */
    private static double amount(String text) {
        try {
            double value = Double.parseDouble(trim(text).replace(',', '.'));
            return Double.isNaN(value) || Double.isInfinite(value) ? Double.NaN : round(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(trim(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean matches(String text, String query) {
        return empty(query) || text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private static String or(String text, String fallback) {
        return text == null ? fallback : text.trim();
    }
}
