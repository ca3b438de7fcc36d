/*
 * Contacts part of the local stand-in server (standin.StandInServer), written from the calls of
 * com.cyrovio.mailapp.mailcontact.agent.ContactAgent; it is not the service. It answers the
 * address book calls under /mailApi/api/ (contacts, groups and their members, recent and frequent
 * contacts) from in-memory state kept per accountName: what a call stores, a later call returns.
 * Every call is logged in received. Register it with registerWith(server).
 *
 * Calls are form POSTs carrying accountName and an AccessToken header (the token itself is MailAPI's
 * and is issued by MailApiHandler). Answers are JSON with status 200; errorCode 0 is success, a
 * positive errorCode comes with a message (10: no access token).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class ContactsHandler implements StandInServer.Handler {
    /** The app's virtual groups: all contacts, with a mail address, with a mobile, in no group. */
    static final long ALL = -1L, MAIL = Integer.MAX_VALUE - 2L, PHONE = Integer.MAX_VALUE - 1L,
            UNGROUPED = Integer.MAX_VALUE - 3L;

    static final String[] CALLS = {"searchContact", "getContactDetail", "addContact", "modifyContact",
            "addContactBatch", "deleteContact", "listGroup", "createGroup", "modifyGroup", "deleteGroup",
            "setGroup", "getRecentContact", "getTimesContact", "updateTimesContact"};

    /** An account's address book. */
    static final class Book {
        final Map<Long, JsonObject> contacts = new LinkedHashMap<>();
        final Map<Long, String> groups = new LinkedHashMap<>();
        /** Address -> {linkManName, mailAddress, lastContactTime, sendTimes}. */
        final Map<String, JsonObject> recent = new LinkedHashMap<>();
    }

    private final Map<String, Book> books = new HashMap<>();
    /** "path accountName params" of every call, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private long lastId = 1000;

    public void registerWith(StandInServer server) {
        for (String call : CALLS) {
            server.register("/mailApi/api/" + call + ".do", this);
        }
    }

    /** The stored contacts of an account (copies). */
    public synchronized List<JsonObject> contacts(String account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : book(account).contacts.values()) {
            list.add(c.deepCopy());
        }
        return list;
    }

    /** The groups of an account, id -> name. */
    public synchronized Map<Long, String> groups(String account) {
        return new LinkedHashMap<>(book(account).groups);
    }

    /** Records a mail to address, as the service does when the account sends one. */
    public synchronized void addRecent(String account, String name, String address, long time) {
        JsonObject r = book(account).recent.computeIfAbsent(address, a -> new JsonObject());
        r.addProperty("linkManName", name);
        r.addProperty("mailAddress", address);
        r.addProperty("lastContactTime", time);
        r.addProperty("sendTimes", r.has("sendTimes") ? r.get("sendTimes").getAsInt() + 1 : 1);
    }

    @Override
    public synchronized Response handle(Request r) {
        String call = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".do", "");
        String account = r.param("accountName");
        received.add(r.path + " " + account + " " + r.params);
        if (r.header("AccessToken") == null || r.header("AccessToken").isEmpty()) {
            return fail(10, "access token is required");
        }
        if (account == null || account.isEmpty()) {
            return fail(1, "accountName is required");
        }
        try {
            return Response.json(200, answer(call, r, book(StandInServer.decode(account))));
        } catch (Failure f) {
            return fail(f.code, f.getMessage());
        } catch (RuntimeException e) {
            return fail(1, "bad parameters: " + e);
        }
    }

    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JsonObject answer(String call, Request r, Book b) throws Failure {
        JsonObject out = new JsonObject();
        out.addProperty("errorCode", 0);
        out.addProperty("message", "");
        switch (call) {
            case "searchContact": {
                List<JsonObject> found = search(b, r);
                out.addProperty("count", found.size());
                int page = (int) num(r.param("page"), 0), size = (int) num(r.param("count"), 100);
                if (page > 0) {
                    found = found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()));
                }
                out.add("linkManList", toArray(found));
                break;
            }
            case "getContactDetail": {
                JsonObject c = contact(b, num(r.param("linkManId"), 0));
                for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                    out.add(e.getKey(), e.getValue().deepCopy());
                }
                break;
            }
            case "addContact": {
                JsonObject c = parse(r.param("linkMan")).getAsJsonObject();
                checkMailFree(b, c, null);
                out.addProperty("linkManId", store(b, c, ++lastId));
                break;
            }
            case "modifyContact": {
                JsonObject c = parse(r.param("linkMan")).getAsJsonObject();
                long id = c.has("linkManId") ? c.get("linkManId").getAsLong() : 0;
                contact(b, id);
                checkMailFree(b, c, id);
                out.addProperty("linkManId", store(b, c, id));
                break;
            }
            case "addContactBatch": {
                boolean cover = Boolean.parseBoolean(r.param("cover"));
                JsonArray ids = new JsonArray();
                JsonElement list = parse(r.param("linkManList"));
                for (JsonElement e : list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
                    JsonObject c = e.getAsJsonObject();
                    Long same = cover ? byName(b, str(c, "linkManName")) : null;
                    ids.add(store(b, c, same != null ? same : ++lastId));
                }
                out.addProperty("count", ids.size());
                out.add("linkManIdList", ids);
                break;
            }
            case "deleteContact": {
                JsonArray ids = new JsonArray();
                for (JsonElement e : parse(r.param("linkManIdList")).getAsJsonArray()) {
                    if (b.contacts.remove(e.getAsLong()) != null) {
                        ids.add(e.getAsLong());
                    }
                }
                out.addProperty("count", ids.size());
                out.add("linkManIdList", ids);
                break;
            }
            case "listGroup": {
                JsonArray list = new JsonArray();
                String id = r.param("linkManGroupId"), name = r.param("groupName");
                for (Map.Entry<Long, String> g : b.groups.entrySet()) {
                    if ((id == null || g.getKey() == num(id, 0)) && (name == null || g.getValue().equals(name))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("linkManGroupId", g.getKey());
                        o.addProperty("groupName", g.getValue());
                        o.addProperty("linkManCount", members(b, g.getKey()).size());
                        list.add(o);
                    }
                }
                out.addProperty("count", list.size());
                out.add("linkManGroupList", list);
                break;
            }
            case "createGroup": {
                String name = need(r, "groupName");
                if (b.groups.containsValue(name)) {
                    throw new Failure(5, "the group name exist");
                }
                b.groups.put(++lastId, name);
                out.addProperty("linkManGroupId", lastId);
                break;
            }
            case "modifyGroup": {
                long id = num(r.param("linkManGroupId"), 0);
                if (!b.groups.containsKey(id)) {
                    throw new Failure(6, "the group dose not exist");
                }
                b.groups.put(id, need(r, "groupName"));
                out.addProperty("linkManGroupId", id);
                break;
            }
            case "deleteGroup": {
                JsonArray ids = new JsonArray();
                for (JsonElement e : parse(r.param("LinkManGroupIdList")).getAsJsonArray()) {
                    if (b.groups.remove(e.getAsLong()) != null) {
                        ids.add(e.getAsLong());
                        for (JsonObject c : b.contacts.values()) {
                            groupIds(c).remove(e);
                        }
                    }
                }
                out.addProperty("count", ids.size());
                out.add("linkManGroupIdList", ids);
                break;
            }
            case "setGroup": {
                long group = num(r.param("linkManGroupId"), 0);
                if (!b.groups.containsKey(group)) {
                    throw new Failure(6, "the group with id " + group + " dose not exist");
                }
                JsonArray ids = new JsonArray();
                for (JsonElement e : parse(r.param("linkManIdList")).getAsJsonArray()) {
                    JsonObject c = b.contacts.get(e.getAsLong());
                    if (c != null) {
                        if (!groupIds(c).contains(parse(String.valueOf(group)))) {
                            groupIds(c).add(group);
                        }
                        ids.add(e.getAsLong());
                    }
                }
                out.addProperty("count", ids.size());
                out.addProperty("linkManGroupId", group);
                out.add("linkManIdList", ids);
                break;
            }
            case "getRecentContact": {
                List<JsonObject> list = new ArrayList<>(b.recent.values());
                list.sort((x, y) -> Long.compare(y.get("lastContactTime").getAsLong(), x.get("lastContactTime").getAsLong()));
                out.addProperty("count", list.size());
                out.add("recentLinkManList", toArray(list));
                break;
            }
            case "getTimesContact": {
                List<JsonObject> list = new ArrayList<>(b.recent.values());
                list.sort((x, y) -> Integer.compare(y.get("sendTimes").getAsInt(), x.get("sendTimes").getAsInt()));
                JsonArray contacts = new JsonArray();
                for (JsonObject rc : list.subList(0, Math.min(list.size(), (int) num(r.param("count"), 5)))) {
                    String address = rc.get("mailAddress").getAsString();
                    Long id = byMail(b, address);
                    JsonObject tc = new JsonObject();
                    tc.addProperty("address", address);
                    tc.addProperty("personal", id != null ? str(b.contacts.get(id), "linkManName") : str(rc, "linkManName"));
                    contacts.add(tc);
                }
                out.add("contacts", contacts);
                out.addProperty("refreshTime", System.currentTimeMillis());
                break;
            }
            case "updateTimesContact": {
                String list = need(r, "addresses").trim();
                for (String a : list.replaceAll("^\\[|\\]$", "").split(",")) {
                    if (!a.trim().isEmpty()) {
                        Long id = byMail(b, a.trim());
                        addRecent(b, id != null ? str(b.contacts.get(id), "linkManName") : null, a.trim());
                    }
                }
                break;
            }
            default:
                throw new Failure(1, "unknown call " + call);
        }
        return out;
    }

    private void addRecent(Book b, String name, String address) {
        JsonObject r = b.recent.computeIfAbsent(address, a -> new JsonObject());
        if (name != null || !r.has("linkManName")) {
            r.addProperty("linkManName", name);
        }
        r.addProperty("mailAddress", address);
        r.addProperty("lastContactTime", System.currentTimeMillis());
        r.addProperty("sendTimes", r.has("sendTimes") ? r.get("sendTimes").getAsInt() + 1 : 1);
    }

    /** searchContact's filters: linkManGroupId (a group or a virtual one) and keyword; by name. */
    private List<JsonObject> search(Book b, Request r) {
        long group = num(r.param("linkManGroupId"), ALL);
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : b.contacts.values()) {
            boolean inGroup = group == ALL || (group == MAIL && !first(c, "mailAddresses", "mailCommon").isEmpty())
                    || (group == PHONE && !first(c, "telNumbers", "mobileCommon").isEmpty())
                    || (group == UNGROUPED && groupIds(c).size() == 0)
                    || groupIds(c).contains(parse(String.valueOf(group)));
            if (inGroup && (keyword.isEmpty() || c.toString().toLowerCase(Locale.ROOT).contains(keyword))) {
                found.add(c.deepCopy());
            }
        }
        boolean descending = "false".equals(r.param("sWay"));
        found.sort((x, y) -> (descending ? -1 : 1) * str(x, "linkManName").compareTo(str(y, "linkManName")));
        return found;
    }

    private List<Long> members(Book b, long group) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> c : b.contacts.entrySet()) {
            if (groupIds(c.getValue()).contains(parse(String.valueOf(group)))) {
                ids.add(c.getKey());
            }
        }
        return ids;
    }

    private long store(Book b, JsonObject c, long id) {
        JsonObject stored = c.deepCopy();
        stored.addProperty("linkManId", id);
        JsonArray groups = groupIds(stored);
        for (Iterator<JsonElement> it = groups.iterator(); it.hasNext(); ) {
            if (!b.groups.containsKey(it.next().getAsLong())) {
                it.remove();
            }
        }
        b.contacts.put(id, stored);
        return id;
    }

    private void checkMailFree(Book b, JsonObject c, Long self) throws Failure {
        for (String mail : list(c, "mailAddresses", "mailCommon")) {
            Long owner = byMail(b, mail);
            if (owner != null && !owner.equals(self)) {
                throw new Failure(2, "the mail address exist: " + mail);
            }
        }
    }

    private JsonObject contact(Book b, long id) throws Failure {
        JsonObject c = b.contacts.get(id);
        if (c == null) {
            throw new Failure(4, "the linkman with id " + id + " dose not exist");
        }
        return c;
    }

    private static Long byName(Book b, String name) {
        for (Map.Entry<Long, JsonObject> c : b.contacts.entrySet()) {
            if (str(c.getValue(), "linkManName").equals(name)) {
                return c.getKey();
            }
        }
        return null;
    }

    private static Long byMail(Book b, String mail) {
        for (Map.Entry<Long, JsonObject> c : b.contacts.entrySet()) {
            for (String m : list(c.getValue(), "mailAddresses", "mailCommon")) {
                if (m.equalsIgnoreCase(mail)) {
                    return c.getKey();
                }
            }
        }
        return null;
    }

    private static JsonArray groupIds(JsonObject c) {
        if (!c.has("linkManGroupIds") || !c.get("linkManGroupIds").isJsonArray()) {
            c.add("linkManGroupIds", new JsonArray());
        }
        return c.getAsJsonArray("linkManGroupIds");
    }

    private static List<String> list(JsonObject c, String holder, String field) {
        List<String> values = new ArrayList<>();
        if (c.has(holder) && c.get(holder).isJsonObject() && c.getAsJsonObject(holder).has(field)
                && c.getAsJsonObject(holder).get(field).isJsonArray()) {
            for (JsonElement e : c.getAsJsonObject(holder).getAsJsonArray(field)) {
                if (!e.isJsonNull() && !e.getAsString().isEmpty()) {
                    values.add(e.getAsString());
                }
            }
        }
        return values;
    }

    private static String first(JsonObject c, String holder, String field) {
        List<String> values = list(c, holder, field);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String need(Request r, String name) throws Failure {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Failure(1, name + " is required");
        }
        return v.trim();
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json == null ? "null" : json);
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private Book book(String account) {
        return books.computeIfAbsent(account, a -> new Book());
    }

    private static Response fail(int code, String message) {
        return Response.json(200, StandInServer.error(code, message));
    }
}
